package com.dalvatra.iyuesai.helper;

/**
 * Values shared across screens.
 */
public class Constant {
	/** Longest side, in pixels, of images shown in the viewer and editor. */
	public static final int IMAGE_SLIDER_MAX_WIDTH = 960;

	/** Result codes: the friend list changed and must be reloaded, or nothing changed. */
	public static final Integer REFRESH_IS = 1;
	public static final Integer REFRESH_NO = 0;

	/** Label of each game state. */
	public static final String[] GAME_STATE = {"报名未开始", "报名中", "报名结束", "比赛中", "比赛结束", "成绩已公布"};

	/** Label of each sign-up status (-1, not passed, is shown apart). */
	public static final String[] REGISTER_STATE = {"待审核", "审核通过", "待支付", "已报名", "已检录"};
}
