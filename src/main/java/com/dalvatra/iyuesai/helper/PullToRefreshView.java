package com.dalvatra.iyuesai.helper;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Vertical layout around one scrolling content view (list, grid or scroll view). Pulling down while
 * the content is at its top shows a header and, released past a threshold, calls
 * OnHeaderRefreshListener; pulling up at its bottom does the same with a footer and
 * OnFooterRefreshListener. The header or footer stays until the matching ...RefreshComplete().
 * Mode bits: 1 = pull-down, 2 = pull-up.
 */
public class PullToRefreshView extends LinearLayout {
	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	private TextView mHeader;
	private TextView mFooter;
	private View mContent;
	private OnHeaderRefreshListener mHeaderListener;
	private OnFooterRefreshListener mFooterListener;
	private int mMode = 3;
	private boolean mFooterEnabled = true;
	private boolean mHeaderRefreshing;
	private boolean mFooterRefreshing;
	private int mPull = PULL_NONE;
	private float mDownY;
	private int mDistance;
	private int mTouchSlop;
	private int mThreshold;
	private String mUpdateKey;

	public PullToRefreshView(Context context) {
		this(context, null);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mThreshold = (int) (60 * context.getResources().getDisplayMetrics().density);
		mHeader = __makeBar(context);
		mFooter = __makeBar(context);
		addView(mHeader, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	private TextView __makeBar(Context context) {
		TextView bar = new TextView(context);
		bar.setGravity(Gravity.CENTER);
		bar.setTextColor(Color.GRAY);
		return bar;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if(getChildCount() > 1) {
			// The content takes the room the header and footer leave.
			mContent = getChildAt(1);
			LayoutParams lp = (LayoutParams) mContent.getLayoutParams();
			lp.height = 0;
			lp.weight = 1;
		}
		addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mHeaderListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mFooterListener = listener;
	}

	/** 1 enables pull-down refresh, 2 pull-up loading, 3 both, 0 neither. */
	public void setMode(int mode) {
		mMode = mode;
	}

	public void enableFooterView() {
		mFooterEnabled = true;
	}

	public void disableFooterView() {
		mFooterEnabled = false;
	}

	/** Shows in the header the time last stored under key by Setting.setUpdateTime. */
	public void setUpdateTime(int pullMode, String key) {
		mUpdateKey = key;
		__showBar(mHeader, mHeaderRefreshing ? mThreshold : 0, mHeaderRefreshing ? "正在刷新..." : "下拉刷新");
	}

	public void onHeaderRefreshComplete() {
		mHeaderRefreshing = false;
		__showBar(mHeader, 0, "下拉刷新");
	}

	public void onFooterRefreshComplete() {
		mFooterRefreshing = false;
		__showBar(mFooter, 0, "上拉加载更多");
	}

	private void __showBar(TextView bar, int height, String text) {
		if(bar == mHeader && mUpdateKey != null) {
			long time = Setting.getUpdateTime(mUpdateKey);
			if(time > 0)
				text += "\n最后更新：" + new SimpleDateFormat("MM-dd HH:mm").format(new Date(time));
		}
		bar.setText(text);
		ViewGroup.LayoutParams lp = bar.getLayoutParams();
		if(lp != null && lp.height != height) {
			lp.height = height;
			bar.setLayoutParams(lp);
		}
	}

	private boolean __canPullDown() {
		return (mMode & 1) != 0 && mHeaderListener != null && !mHeaderRefreshing && !mFooterRefreshing
				&& __atEdge(-1);
	}

	private boolean __canPullUp() {
		return (mMode & 2) != 0 && mFooterEnabled && mFooterListener != null && !mHeaderRefreshing
				&& !mFooterRefreshing && __atEdge(1);
	}

	/** The view that scrolls: the content itself or the first list or scroll view inside it. */
	private static View __scroller(View v) {
		if(v instanceof AdapterView || v instanceof ScrollView || !(v instanceof ViewGroup))
			return v;
		ViewGroup group = (ViewGroup) v;
		for(int i=0; i<group.getChildCount(); i++) {
			View found = __scroller(group.getChildAt(i));
			if(found instanceof AdapterView || found instanceof ScrollView)
				return found;
		}
		return v;
	}

	/** direction -1: the content is at its top; 1: at its bottom. */
	private boolean __atEdge(int direction) {
		View v = mContent == null ? null : __scroller(mContent);
		if(v == null)
			return true;
		if(v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			int n = list.getChildCount();
			if(n == 0)
				return true;
			if(direction < 0)
				return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
			return list.getLastVisiblePosition() >= list.getCount() - 1
					&& list.getChildAt(n - 1).getBottom() <= list.getHeight() - list.getPaddingBottom();
		}
		return !v.canScrollVertically(direction);
	}

	/** Starts a pull once the finger has moved past the touch slop towards a free edge. */
	private boolean __startPull(float y) {
		float dy = y - mDownY;
		if(dy > mTouchSlop && __canPullDown())
			mPull = PULL_DOWN;
		else if(dy < -mTouchSlop && __canPullUp())
			mPull = PULL_UP;
		if(mPull == PULL_NONE)
			return false;
		__track(y);
		return true;
	}

	private void __track(float y) {
		// Half the finger's travel, so the bar follows with some resistance.
		float travel = mPull == PULL_DOWN ? y - mDownY : mDownY - y;
		mDistance = (int) (Math.max(0, travel) / 2);
		boolean ready = mDistance >= mThreshold;
		if(mPull == PULL_DOWN)
			__showBar(mHeader, mDistance, ready ? "松开刷新" : "下拉刷新");
		else
			__showBar(mFooter, mDistance, ready ? "松开加载" : "上拉加载更多");
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch(event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			mPull = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			return mPull != PULL_NONE || __startPull(event.getY());
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached only when no child took the touch (an empty list, say).
			mDownY = event.getY();
			mPull = PULL_NONE;
			return mHeaderListener != null || mFooterListener != null;
		case MotionEvent.ACTION_MOVE:
			if(mPull != PULL_NONE)
				__track(event.getY());
			else
				__startPull(event.getY());
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean fire = event.getActionMasked() == MotionEvent.ACTION_UP && mDistance >= mThreshold;
			int pull = mPull;
			mPull = PULL_NONE;
			mDistance = 0;
			if(pull == PULL_DOWN) {
				if(fire) {
					mHeaderRefreshing = true;
					__showBar(mHeader, mThreshold, "正在刷新...");
					mHeaderListener.onHeaderRefresh(this);
				} else {
					onHeaderRefreshComplete();
				}
			} else if(pull == PULL_UP) {
				if(fire) {
					mFooterRefreshing = true;
					__showBar(mFooter, mThreshold, "正在加载...");
					mFooterListener.onFooterRefresh(this);
				} else {
					onFooterRefreshComplete();
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
