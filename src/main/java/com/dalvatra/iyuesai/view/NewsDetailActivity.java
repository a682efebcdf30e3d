/*
 * Shows one news item fetched from the server: the HTML body goes into a WebView, the title and
 * formatted time into text views, and up to three images into a swipeable ViewPager with one dot
 * indicator per image. onCreate reads the "noticeId" extra and calls __getNoticeDetail, which
 * sends the GamePage request. All views are filled inside its callback, and only when the return
 * code is 200. The dot list built there is shared with the page-change listener, which repaints
 * the dots whenever the user swipes.
 */
package com.dalvatra.iyuesai.view;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.MyViewPagerAdapter;
import com.dalvatra.iyuesai.helper.RegexUtils;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.GamePage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailActivity extends BaseActivity {
	/**
	 * Request helper, used only in __getNoticeDetail to load the news item.
	 */
	private GamePage mGame = new GamePage();

	private String mNoticeId;

	private int mType;

	private String mMsgId;

	private ViewPager mImgNews;

	private ViewGroup mPointerPoster;
	/**
	 * One dot per image page, in page order. The page-change listener indexes it by ViewPager
	 * position, so its size must match the pager's page count.
	 */
	private List<ImageView> mListPosterPointer;
	private List<ImageView> mListTopicPointer;

	public static final String TAG = "NewsDetailActivity";
	public static final int LOGLEVEL = 4;

	public static final int NOTICE = 1;
	public static final int MESSAGE = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_detail);
		mType = this.getIntent().getIntExtra("type", 0);
		this.__initView();
		this.__initEvent();

		mNoticeId = this.getIntent().getStringExtra("noticeId");
		// If the launching Intent has no "noticeId" extra, this is null and is passed to the
		// request unchanged.
		__getNoticeDetail(mNoticeId);
		setTopBarBack("详情");
	}

	private void __initView() {
		mImgNews = (ViewPager) this.findViewById(R.id.vpGDNews);

	}

	private void __initEvent() {
	}

	private void __getNoticeDetail(String mId) {
		mGame.getGameNewsInfo(this.getNetcallTag(),
				this.prepareCallBack(new ICallback() {

					@Override
					public void handle(int retCode, boolean error, JSONObject jo)
							throws JSONException {
						if (retCode == 200) {

							LayoutInflater layoutInflater = LayoutInflater
									.from(MyApplication.getInstance());

							// A fresh list here and removeAllViews below mean a second successful
							// response replaces the dots instead of adding to them.
							mListPosterPointer = new ArrayList<ImageView>();
							mPointerPoster = (ViewGroup) findViewById(R.id.layPointerContainer);
							String menuContent;
							mPointerPoster.removeAllViews();
							menuContent = jo.getString("content");
							// The anonymous Runnable can only capture a final local, hence this
							// copy.
							final String menuContent1 = menuContent;
							NewsDetailActivity.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									WebView web = (WebView) findViewById(R.id.webView);
									// With a null base URL, the content is loaded as a standalone
									// HTML string in UTF-8.
									web.loadDataWithBaseURL(null, menuContent1,
											"text/html", "utf-8", null);

								}
							});

							((TextView) NewsDetailActivity.this
									.findViewById(R.id.txtNewsTitle)).setText(jo
									.getString("title"));
							((TextView) NewsDetailActivity.this
									.findViewById(R.id.txtNewsTime)).setText(RegexUtils
									.getTime2(jo.getString("time")));
							List<View> listPager = new ArrayList<View>();// 建立数组
							List<String> listImg = new ArrayList<String>();// 建立新数组
							// All three path keys must exist, since getString throws JSONException
							// for a missing key. Blank or whitespace-only paths are skipped: paths
							// "a.jpg", "" and "c.jpg" give two pages and two dots.
							String s = jo.getString("image1Path");
							if (!s.trim().equals("")) {
								listImg.add(s);
							}
							String src = jo.getString("image2Path");
							if (!src.trim().equals("")) {
								listImg.add(src);
							}

							src = jo.getString("image3Path");
							if (!src.trim().equals("")) {
								listImg.add(src);
							}
							for (int i = 0; i < listImg.size(); i++) {

								View homepagePoster = layoutInflater.inflate(
										R.layout.poster_in_homepage, null);

								// The stored path is appended directly to the image server address
								// from Setting, so it must be relative to that server.
								MyApplication.getImageLoader().displayImage(Setting
										.getServer(Setting.IMAGE_SERVER_KEY)
										+ listImg.get(i),
										(ImageView) homepagePoster
												.findViewById(R.id.imgPoster));

								listPager.add(homepagePoster);
								// Each dot is a 10x10 pixel view with a 10-pixel right margin.
								// Only the first starts focused, matching page 0, which the pager
								// shows first.
								ImageView imgView = new ImageView(
										NewsDetailActivity.this);
								// 设置布局属性
								LinearLayout.LayoutParams lP = new LinearLayout.LayoutParams(
										10, 10);
								lP.setMargins(0, 0, 10, 0);
								imgView.setLayoutParams(lP);
								mListPosterPointer.add(imgView);
								mPointerPoster.addView(imgView);
								if (i == 0) {
									mListPosterPointer.get(i)
											.setBackgroundResource(R.drawable.point_focused);
								} else {
									mListPosterPointer.get(i)
											.setBackgroundResource(R.drawable.point_unfocused);
								}
							}
							// 设置一个viewPager的数据适配器

							mImgNews.setAdapter(new MyViewPagerAdapter(listPager));

							// On each selection every dot is repainted, so exactly one shows as
							// focused: the one at the new position.
							mImgNews.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

								@Override
								public void onPageSelected(int position) {

									for (int i = 0; i < mListPosterPointer
											.size(); i++) {
										// 判断焦点和非焦点的图片显示
										if (i == position) {
											mListPosterPointer
													.get(i)
													.setBackgroundResource(R.drawable.point_focused);
										} else {
											mListPosterPointer
													.get(i)
													.setBackgroundResource(R.drawable.point_unfocused);
										}

									}
								}
							});
							
						}

					}
				}), mId, true);
	}

}
