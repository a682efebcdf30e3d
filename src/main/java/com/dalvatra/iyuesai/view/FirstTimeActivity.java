/*
 * Runs the first-launch introduction: a ViewPager of four pages, each inflated from the same item
 * layout, whose bitmaps are set only when a page is shown. The first bitmap is decoded on the
 * calling thread and the rest on the app thread pool, so mBmpList fills in page order and is
 * guarded by its own lock. The last page reveals three actions, and each first runs Version.check
 * and continues only when it returns 2. One action enters the app through WelcomeActivity; the
 * others open login or registration, and WelcomeActivity is started after their result too.
 */
package com.dalvatra.iyuesai.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.IHttpCallback;
import com.dalvatra.iyuesai.helper.ImageSliderAdapter;
import com.dalvatra.iyuesai.helper.ImageUtil;
import com.dalvatra.iyuesai.helper.Version;

import java.util.ArrayList;

public class FirstTimeActivity extends BaseActivity {
	public static final String TAG = "FirstTimeActivity";
	public static final int LOGLEVEL = 4;

	private ViewPager mImgvp;
	/**
	 * Four entries, matching the page count passed to ImageSliderAdapter. The last index is the
	 * page that shows the actions.
	 */
	int[] mImgList = { R.drawable.login_navigation,
			R.drawable.login_navigation, R.drawable.login_navigation,
			R.drawable.login_navigation };
	ArrayList<Bitmap> mBmpList = new ArrayList<Bitmap>();
	private ImageSliderAdapter.IViewMaker mMaker;
	private ImageSliderAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firsttimeviewpage);
		__initView();
		__initEvent();
	}

	private void __initView() {
		mImgvp = (ViewPager) findViewById(R.id.vpFirstTime);
		mMaker = new ImageSliderAdapter.IViewMaker() {
			LayoutInflater layoutInflater = LayoutInflater
					.from(MyApplication.getInstance());

			@Override
			public View create() {
				View view = layoutInflater.inflate(
						R.layout.firsttimeviewpage_item, null);
				return view;
			}
		};

		// Decoding page 0 here means its bitmap is ready before the first focus event shows it.
		mBmpList.add(ImageUtil.decodeResource(mImgList[0], 0, 0));

		MyApplication.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				// This single task appends bitmaps in index order after page 0 is already in the
				// list, so list position i always holds the image for page i.
				for (int i = 1; i < mImgList.length; ++i) {
					Bitmap bmp = ImageUtil.decodeResource(mImgList[i], 0, 0);
					synchronized (mBmpList) {
						mBmpList.add(bmp);
					}
				}
			}
		});

		mAdapter = new ImageSliderAdapter(mMaker, 4);
		mImgvp.setAdapter(mAdapter);
	}

	private void __initEvent() {
		mImgvp.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				__showImage(position);
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// The initial page gets no onPageSelected call, so page 0 is filled in when the window
			// first gains focus, and again on each later focus gain.
			__showImage(0);
		}
	}

	private void __showImage(final int position) {
		View view = mAdapter.getView(position);
		// Pages the adapter has not created yet are skipped.
		if (view == null)
			return;
		boolean ready;
		Bitmap bmp = null;
		synchronized (mBmpList) {
			// A page whose bitmap is still being decoded is left blank. For example, swiping to
			// page 2 while the list holds two bitmaps fails this test, and the image appears only
			// when that page is selected again.
			ready = mBmpList.size() >= position + 1;
			if (ready)
				bmp = mBmpList.get(position);
		}
		if (ready) {
			ImageView iv = (ImageView) view.findViewById(R.id.imgWelcomeShow);
			iv.setImageBitmap(bmp);
			// Only the last page (position 3) shows the action area. Its listeners are set again
			// each time it is shown.
			if (position + 1 == mImgList.length) {
				view.findViewById(R.id.layActiveshow).setVisibility(
						View.VISIBLE);

				TextView txtGoLogin = (TextView) view
						.findViewById(R.id.txtGoTOMain);
				txtGoLogin.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Version.check(FirstTimeActivity.this,
								new IHttpCallback() {
									@Override
									public void handle(int retCode, Object response) {
										// Any result other than 2 closes the intro without opening
										// the next screen.
										if (retCode == 2) {
											__normalLaunch();
										} else {
											finish();
										}
									}
								});
					}
				});

				TextView txtGoBegin = (TextView) view
						.findViewById(R.id.txtGoTOLogin);
				txtGoBegin.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						__login(true);
					}
				});

				TextView txtGoRegist = (TextView) view
						.findViewById(R.id.txtGoTORegist);
				txtGoRegist.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						__login(false);
					}
				});
			}
		}
	}

	private static final int LOGIN_REG = 100;

	private void __login(final boolean isLogin) {
		Version.check(this, new IHttpCallback() {
			@Override
			public void handle(int retCode, Object response) {
				if (retCode == 2) {
					Intent intent;
					if (isLogin) {
						intent = new Intent(FirstTimeActivity.this,
								LoginActivity.class);
						// mode is always true here, since this branch runs only for login.
						intent.putExtra("mode", isLogin);
						startActivityForResult(intent, LOGIN_REG);
					} else {
						intent = new Intent(FirstTimeActivity.this,
								RegisterActivity.class);
						intent.putExtra("type", RegisterActivity.REGISTER);
						startActivityForResult(intent, LOGIN_REG);
					}
				} else {
					finish();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									android.content.Intent data) {
		switch (requestCode) {
			case LOGIN_REG:
				// back from login or registration; launch whatever the result code
				__normalLaunch();
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Hands off to WelcomeActivity and finishes the intro so it is not returned to.
	 */
	private void __normalLaunch() {
		Intent intent = new Intent(this, WelcomeActivity.class);
		FirstTimeActivity.this.startActivity(intent);
		FirstTimeActivity.this.finish();
	}
}
