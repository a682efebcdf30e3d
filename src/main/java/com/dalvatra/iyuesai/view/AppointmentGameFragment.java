/*
 * A fragment that shows a paged, filterable list of appointment games, with an auto-rotating
 * poster banner as the list header. onActivityCreated sets the default filters, binds views and
 * listeners, then requests the posters, the first page of games and the sport-type filter grid.
 * Filter choices are held in fields (mStatus1, mGame_type, gameMap_sport) and sent by searchGames
 * only when a search is run, together with the site id and coordinates. Row views built by
 * AllGameAdapter carry data in view tags and send their clicks back to onClick, which dispatches
 * on view id. A Timer drives the banner; it is cancelled while a search runs, restarted after each
 * response and in onStart, and cancelled in onStop.
 */
package com.dalvatra.iyuesai.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.AllGameAdapter;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.MyViewPagerAdapter;
import com.dalvatra.iyuesai.helper.PullToRefreshView;
import com.dalvatra.iyuesai.helper.RegexUtils;
import com.dalvatra.iyuesai.helper.SHAUtil;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.GamePage;
import com.dalvatra.iyuesai.logic.MyPage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own views, the adapter's row views, the banner images and
 * the sport cells built at runtime, and as the pull-to-refresh listener for both header and
 * footer.
 */
public class AppointmentGameFragment extends BaseFragment implements
		View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {
	private static final String TAG = "AppointmentGameFragment";

	/**
	 * Level passed to Logger.error for every exception caught in this class.
	 */
	private static final int LOGLEVEL = 4;
	/**
	 * myPage runs the game search; mGamePage loads the sport types and the posters.
	 */
	private MyPage myPage = new MyPage();
	private GamePage mGamePage = new GamePage();
	private ViewPager mVpSlideShow;
	private ViewGroup mPointerPoster;
	private View mLayBarMsg;
	private View mLayBarCity;
	private TextView mTxtBarCity;
	private ImageView mImgBarSelectIcon, mImgGameQuery, mImgSearch, mImgGameSubmit;
	private View mLayAppGameScreen, mSharpViewbgGame, mLayAppGameContent;
	private ListView mListAppointGame;
	private ImageView mImgActivityCreate;
	private ImageView mTmgBarSelectIcon1;
	private TextView mTxtGameType1, mTxtGameType2, mTxtGameType3, mTxtStatus1, mTxtStatus2;
	private ViewGroup mLayShowSportItem;
	private View mFrameGameSearch;
	private EditText mEditGameQuery;

	/**
	 * The current page number starts at 1 and the page size is 10; a response with fewer rows than
	 * mPageSize_game marks the last page.
	 */
	private int mPageNum_game;
	private int mPageSize_game;

	/**
	 * Game type filter, taken from the key tag of the tapped type tab: "", "game" or "activity".
	 */
	private String mGame_type;
	/**
	 * Filled by getLB from the "site_geo" setting; both stay null when that value has no comma,
	 * and are sent to the search as they are.
	 */
	private Double mLatitude;
	private Double mLongitude;
	/**
	 * Status filter: 0 after tapping txtStatus1, 1 after tapping txtStatus2.
	 */
	private int mStatus1;

	/**
	 * Cached so that onActivityResult reloads only when the chosen site really changed.
	 */
	private int mSiteId;
	/**
	 * 活动列表数据
	 */
	private JSONArray mAppointmentGames = null;
	/**
	 * Built with a null array and filled through initData after each search; it receives this
	 * fragment so row clicks reach onClick.
	 */
	private AllGameAdapter mAdapter;
	/**
	 * Selected sport type ids; each id is both key and value, so toggling a cell off removes it by
	 * the same id.
	 */
	private Map<String, String> gameMap_sport = new HashMap<String, String>();
	/**
	 * Read by onFooterRefresh to decide whether to load the next page.
	 */
	private boolean hasNextPage_game = true;

	/**
	 * Request code for the detail screen; that screen is started through the activity, so the
	 * result goes to the activity.
	 */
	private static final int ISDETIAL = 1;

	private PullToRefreshView mPullToRefreshView_game;

	/**
	 * 请求码
	 */

	public static final int REQUEST_CITYRE = 0;

	public static final int APPGAME = 1;
	/**
	 * Request code for the create screen; its result reaches the default branch of
	 * onActivityResult, which refreshes the adapter.
	 */
	private static final int CREATEGAME = 2;

	/**
	 * Loading dialog shown by searchGames and dismissed when any of the three requests fails or a
	 * search finishes.
	 */
	Dialog MyDialog = null;

	/**
	 * The layout id is passed under the "layout" argument key, not inflated here.
	 */
	public static AppointmentGameFragment newInstance() {
		AppointmentGameFragment myFragment = new AppointmentGameFragment();
		Bundle args = new Bundle();
		args.putInt("layout", R.layout.appointmentgame_list);
		myFragment.setArguments(args);
		return myFragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Order matters: the dialog must exist before searchGames shows it, getLB must run before
		// the first search so coordinates are sent, and views must be found before __initEvent
		// attaches listeners to them.
		super.onActivityCreated(savedInstanceState);
		mPageNum_game = 1;
		mPageSize_game = 10;
		mStatus1 = 0;
		mGame_type = "";
		// 初始化提示对话框
		MyDialog = DialogUtil.createLoadingDialog(mActivity, "数据载入中...");
		// The site id is read once here; later changes are detected by comparing against it in
		// onActivityResult.
		mSiteId = Setting.getSiteId();
		getLB();
		__initView();
		__initEvent();
		// This first banner load is not forced; the first successful search then calls
		// __getSlideShow(true) once, because mSlideUpdate is still false.
		__getSlideShow(false);
		searchGames(mPageNum_game, 1, false);
		__getGameListSports();

	}

	public void __initView() {

		mLayBarMsg = mLayout
				.findViewById(R.id.layBarMsg);
		mLayBarCity = mLayout
				.findViewById(R.id.layBarCity);
		mTxtBarCity = (TextView) mLayout.findViewById(R.id.txtBarCity);
		// A saved city name replaces the default bar text only when it is non-empty.
		String _cityName = Setting.getItem("game_site");
		if (!_cityName.equals("")) {
			mTxtBarCity.setText(_cityName);
		}
		mImgBarSelectIcon = (ImageView) mLayout
				.findViewById(R.id.imgBarSelectIcon);
		mFrameGameSearch = mLayout.findViewById(R.id.frameGameSearch);
		mEditGameQuery = (EditText) mLayout.findViewById(R.id.editGameQuery);
		mImgGameQuery = (ImageView) mLayout.findViewById(R.id.imgGameQuery);
		mImgGameSubmit = (ImageView) mLayout.findViewById(R.id.imgGameSubmit);
		mLayAppGameScreen = mLayout.findViewById(R.id.layAppGameScreen);
		mSharpViewbgGame = mLayout.findViewById(R.id.sharpViewbgGame);
		mLayAppGameContent = mLayout.findViewById(R.id.layAppGameContent);
		mLayShowSportItem = (ViewGroup) mLayout
				.findViewById(R.id.layShowSportItem);
		mTxtStatus1 = (TextView) mLayout.findViewById(R.id.txtStatus1);
		mTxtStatus2 = (TextView) mLayout.findViewById(R.id.txtStatus2);
		mTxtGameType1 = (TextView) mLayout.findViewById(R.id.txtGameType1);
		// Each type tab carries a "false" status tag and a key tag; setGameScreenSort copies the
		// key into mGame_type.
		mTxtGameType1.setTag(R.id.status, "false");
		mTxtGameType1.setTag(R.id.key, "");
		mTxtGameType2 = (TextView) mLayout.findViewById(R.id.txtGameType2);
		mTxtGameType2.setTag(R.id.status, "false");
		mTxtGameType2.setTag(R.id.key, "game");
		mTxtGameType3 = (TextView) mLayout.findViewById(R.id.txtGameType3);
		mTxtGameType3.setTag(R.id.status, "false");
		mTxtGameType3.setTag(R.id.key, "activity");
		// The banner lives in a separate header view so it scrolls with the list; it is added
		// here, before __initEvent sets the adapter.
		View _viewHead = View.inflate(mActivity,
				R.layout.appointmentgame_list_head, null);
		mVpSlideShow = (ViewPager) _viewHead.findViewById(R.id.vpSlideShow);
		mPointerPoster = (ViewGroup) _viewHead
				.findViewById(R.id.layPointerContainer);
		mListAppointGame = (ListView) mLayout
				.findViewById(R.id.listAppointGame);
		mListAppointGame.addHeaderView(_viewHead);
		mImgActivityCreate = (ImageView) mLayout
				.findViewById(R.id.imgActivityCreate);
		mImgSearch = (ImageView) mLayout.findViewById(R.id.imgSearch);
		mPullToRefreshView_game = (PullToRefreshView) mLayout
				.findViewById(R.id.main_pull_refresh_view_game);
		mPullToRefreshView_game.setMode(3);
	}

	public void __initEvent() {
		mImgGameQuery.setOnClickListener(this);
		mLayBarMsg.setOnClickListener(this);
		mLayBarCity.setOnClickListener(this);
		mImgActivityCreate.setOnClickListener(this);
		mImgSearch.setOnClickListener(this);
		mFrameGameSearch.setOnClickListener(this);
		mPullToRefreshView_game.setOnHeaderRefreshListener(this);
		mPullToRefreshView_game.setOnFooterRefreshListener(this);
		mLayBarMsg.setOnClickListener(this);
		mLayAppGameScreen.setOnClickListener(this);
		mSharpViewbgGame.setOnClickListener(this);
		mLayAppGameContent.setOnClickListener(this);
		mTxtStatus1.setOnClickListener(this);
		mTxtStatus2.setOnClickListener(this);
		mTxtGameType1.setOnClickListener(this);
		mTxtGameType2.setOnClickListener(this);
		mTxtGameType3.setOnClickListener(this);
		mImgGameSubmit.setOnClickListener(this);
		// mAppointmentGames is still null at this point; rows appear only after searchGames calls
		// initData.
		mAdapter = new AllGameAdapter(mAppointmentGames, mActivity, this);
		mListAppointGame.setAdapter(mAdapter);
		mEditGameQuery.setOnEditorActionListener(onEditorActionListener);
	}

	/**
	 * Only the keyboard's search action starts a search; returning true consumes every editor
	 * action, including the ones ignored.
	 */
	private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			switch (actionId) {
			case EditorInfo.IME_ACTION_SEARCH:
				showSearchActivity(v.getText().toString().trim());
				break;
			default:
				break;
			}
			return true;
		}
	};

	/**
	 * Builds the sport filter grid from the "childs" of each top-level sport type, flattened into
	 * rows of four cells. A new row is inflated whenever the running count reaches a multiple of
	 * four, and the full previous row is attached at that moment. For example, 3 children under
	 * one type and 2 under the next give counts 0 to 3 for the first four cells, then the fifth
	 * child attaches row one and starts row two at count 0.
	 */
	private void __getGameListSports() {
		this.mGamePage.getSportTypeList(mActivity.getNetcallTag(),
				this.mActivity.prepareCallBack(new BaseActivity.ICallback() {
					@Override
					public void handle(int retCode, boolean error,
							JSONObject response) throws JSONException {
						if (retCode != 200) {
							Toast.makeText(mActivity, "网络不稳定", Toast.LENGTH_SHORT)
									.show();
							MyDialog.dismiss();
						} else {
							JSONArray sportTypes = response
									.getJSONArray("sportTypes");
							// Count of cells filled in the current row, 0 to 3 when a cell is
							// written, reset to 0 each time a new row is inflated.
							int _tempCount = 0;
							View _tempView = null;
							TextView[] _tempViewArray = new TextView[4];
							final int _l = sportTypes.length();
							for (int i = 0; i < _l; i++) {
								JSONObject _itemObj = sportTypes
										.getJSONObject(i);
								if (_itemObj.has("childs")) {
									JSONArray _tempArr = _itemObj
											.getJSONArray("childs");
									final int _l1 = _tempArr.length();
									for (int j = 0; j < _l1; j++) {
										// 每行四个运动项目，满一行后添加到筛选布局中
										if (_tempCount % 4 == 0) {
											if (_tempCount != 0) {
												mLayShowSportItem
														.addView(_tempView);
											}
											_tempCount = 0;
											_tempView = View
													.inflate(
															mActivity,
															R.layout.appointmentgame_game_screen_item,
															null);
											// The four cells of the new row are cached so the
											// following children can be written by index without
											// another lookup.
											_tempViewArray[0] = (TextView) _tempView
													.findViewById(R.id.txtSport1);
											_tempViewArray[1] = (TextView) _tempView
													.findViewById(R.id.txtSport2);
											_tempViewArray[2] = (TextView) _tempView
													.findViewById(R.id.txtSport3);
											_tempViewArray[3] = (TextView) _tempView
													.findViewById(R.id.txtSport4);
										}
										_tempViewArray[_tempCount]
												.setText(_tempArr
														.getJSONObject(j)
														.getString("name"));
										_tempViewArray[_tempCount]
												.setOnClickListener(AppointmentGameFragment.this);
										// Each cell starts unselected; its key tag holds the sport
										// type id that setGameScreenMap adds to or removes from
										// gameMap_sport.
										_tempViewArray[_tempCount].setTag(
												R.id.status, "false");
										_tempViewArray[_tempCount].setTag(
												R.id.key,
												_tempArr.getJSONObject(j)
														.getString("id"));
										// At the very last child of the very last type the current
										// row is attached here, whether it is full or partial.
										if (i == _l - 1 && j == _l1 - 1) {
											if (!(_tempCount % 4 != 0 || _tempCount == 0))
												continue;
											mLayShowSportItem.addView(_tempView);
										}
										_tempCount++;
									}
								}
							}
							// Attaches a pending row that the loop did not attach, such as when
							// the last top-level type has no "childs"; the parent check stops a
							// row from being added twice.
							if (_tempView != null && _tempView.getParent() == null) {
								mLayShowSportItem.addView(_tempView);
							}
						}
					}
				}), 0, 2, true);
	}

	/**
	 * 获取广告轮播数据并显示
	 */
	public void __getSlideShow(final boolean forceUpdate) {
		// A forced load sets mSlideUpdate, which stops searchGames from requesting the banner
		// again after later searches.
		mSlideUpdate = forceUpdate;
		this.mGamePage.getSlideShow(mActivity.getNetcallTag(),
				this.mActivity.prepareCallBack(new BaseActivity.ICallback() {
					@Override
					public void handle(int retCode, boolean error,
							JSONObject response) throws JSONException {
						if (retCode != 200) {
							Toast.makeText(mActivity, "网络不稳定",
									Toast.LENGTH_SHORT).show();
							MyDialog.dismiss();
						} else {
							try {
								JSONArray posters = response
										.getJSONArray("posters");
								ViewGroup.LayoutParams para;
								para = mVpSlideShow.getLayoutParams();
								// The banner is sized to the full screen width at a 2:1 ratio; a
								// 1080 px wide screen gives 1080 by 540.
								para.height = (Setting.sScreenWidthPix / 2);
								para.width = Setting.sScreenWidthPix;
								mVpSlideShow.setLayoutParams(para);
								List<View> list = new ArrayList<View>();
								// A new indicator list replaces the old one on each load, and the
								// container is cleared, so dots always match the current posters;
								// __timerTask reads this list for the page count.
								mListPosterPointer = new ArrayList<ImageView>();
								mPointerPoster.removeAllViews();

								for (int i = 0, _l = posters.length(); i < _l; i++) {
									JSONObject item = posters.getJSONObject(i);
									View view = mActivity.getLayoutInflater()
											.inflate(
													R.layout.poster_in_homepage,
													null);
									ImageView mImage = (ImageView) view
											.findViewById(R.id.imgPoster);
									// The id, type, link and title are stored as tags so onClick
									// can pass type, link and title to __SlideShowClick.
									mImage.setTag(R.id.key,
											item.getString("id"));
									mImage.setTag(R.id.type,
											item.getString("type"));
									mImage.setTag(R.id.data,
											item.getString("link"));
									mImage.setTag(R.id.title,
											item.getString("title"));

									mImage.setOnClickListener(AppointmentGameFragment.this);
									String	_oldUri = item.getString("avatar");
									// An image path with a query string is rebuilt from its two
									// parts: "a/b.jpg?x" becomes getImageNewUri("a/b.jpg",
									// "_2_x"). A path without "?" is used unchanged.
									if (_oldUri.indexOf("?") != -1) {
										String[] _oldUriStr = _oldUri
												.split("\\?");
										if (_oldUriStr.length > 1) {
											_oldUri = RegexUtils.getImageNewUri(_oldUriStr[0], "_2_"+_oldUriStr[1]);
										}
									}
									MyApplication
											.getImageLoader()
											.displayImage(
													Setting.getServer(Setting.IMAGE_SERVER_KEY)
															+ _oldUri,
													mImage);
									list.add(view);

									ImageView image = new ImageView(mActivity);
									// One 18 by 18 pixel dot with a 12 pixel right gap per poster;
									// the first dot starts in the active style and the rest
									// inactive.
									LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
											18, 18);
									lp.setMargins(0, 0, 12, 0);
									image.setLayoutParams(lp);
									mListPosterPointer.add(image);
									mPointerPoster.addView(image);
									if (i == 0) {
										mListPosterPointer
												.get(i)
												.setBackgroundResource(
														R.drawable.home_swicth_preview1);
									} else {
										mListPosterPointer
												.get(i)
												.setBackgroundResource(
														R.drawable.home_swicth_preview2);
									}

								}
								mVpSlideShow.setAdapter(new MyViewPagerAdapter(
										list));
								// On each page change only the dot at the selected position gets
								// the active drawable; all others are reset.
								mVpSlideShow
										.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
											@Override
											public void onPageSelected(
													int position) {
												for (int i = 0; i < mListPosterPointer
														.size(); i++) {
													if (i == position) {
														mListPosterPointer.get(i).setBackgroundResource(R.drawable.home_swicth_preview1);
													} else {
														mListPosterPointer.get(i).setBackgroundResource(R.drawable.home_swicth_preview2);
													}

												}
											}
										});
							} catch (Exception e) {
								Logger.error(LOGLEVEL, TAG, e);
							}
						}
					}
				}), forceUpdate);
	}

	/**
	 * Direction of the banner's back-and-forth rotation, flipped at either end by __timerTask.
	 */
	private boolean mIsPosterIncrease = true; // true 递增，false递减
	private boolean mSlideUpdate = false;
	private List<ImageView> mListPosterPointer = new ArrayList<ImageView>();
	/**
	 * A cancelled java.util.Timer cannot schedule again, so startTimer replaces this instance each
	 * time.
	 */
	private Timer mTimer = new Timer();

	/**
	 * 执行轮换广告动作
	 */
	private void __timerTask() {
		try {
			if (mListPosterPointer.size() > 1) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						int i;
						if (mIsPosterIncrease) {
							i = mVpSlideShow.getCurrentItem() + 1;
						} else {
							i = mVpSlideShow.getCurrentItem() - 1;
						}
						if (i > mListPosterPointer.size() - 1) {
							mIsPosterIncrease = false;
							i = mListPosterPointer.size() - 2;
						}
						if (i < 0) {
							mIsPosterIncrease = true;
							i = 1;
						}
						mVpSlideShow.setCurrentItem(i);
					}
				});
			}

		} catch (Exception e) {
			Logger.error(LOGLEVEL, TAG, e);
		}
	}

	@Override
	public void onClick(View v) {
		// Views created by the adapter are told apart by id, and their data comes from tags set
		// when the rows were built.
		int vId = v.getId();
		switch (vId) {
		case R.id.imgActivityCreate:
			createGame();
			break;
		case R.id.imgFriendAvatar:
			__showFriendCenter(v.getTag(R.id.key).toString(), v.getTag(R.id.name).toString(),v.getTag(R.id.data).toString());
			break;
		case R.id.layBarMsg:
		case R.id.layAppGameScreen:
		case R.id.sharpViewbgGame:
			switchScreenView();
			break;
		case R.id.layAppointmentMain:
			_getGameDetail(v.getTag(R.id.key).toString());
			break;
		case R.id.layAppGameChat:
			// The type tag selects the action: rows of type MYACTIVITY open the game detail
			// through the gameId tag, all others open a chat with the user in the key tag.
			if(Integer.parseInt(v.getTag(R.id.type).toString()) == AllGameAdapter.MYACTIVITY){
				_getGameDetail(v.getTag(R.id.gameId).toString());
			}else{
				__showChat(v);
			}
			break;
		case R.id.layAppGameToRegister:
			rightAction(v);
			break;
		case R.id.txtStatus1:
		case R.id.txtStatus2:
			setGameScreenStatus(vId, v);
			break;
		case R.id.txtGameType1:
		case R.id.txtGameType2:
		case R.id.txtGameType3:
			setGameScreenSort(v);
			break;
		
		// Submitting the filter panel restarts at page 1 with a forced reload using the current
		// filters, then closes the panel.
		case R.id.imgGameSubmit:
			mPageNum_game = 1;
			searchGames(mPageNum_game, 1, true);
			initScreenView();
			break;
		case R.id.txtSport1:
		case R.id.txtSport2:
		case R.id.txtSport3:
		case R.id.txtSport4:
			setGameScreenMap(vId, v);
			break;
		case R.id.layBarCity:
			// The filter panel is closed before the city picker opens.
			initScreenView();
			this._showCityList(mTxtBarCity.getText().toString());

			break;
		case R.id.imgSearch:
			// Opens the inline search box empty, focuses it and raises the keyboard; the search
			// icon hides until the box is dismissed.
			mEditGameQuery.setText("");
			mFrameGameSearch.setVisibility(View.VISIBLE);
			mEditGameQuery.setFocusable(true);
			mEditGameQuery.setFocusableInTouchMode(true);
			mEditGameQuery.requestFocus();
			InputMethodManager mInputMethodManager = (InputMethodManager) mActivity
					.getSystemService(mActivity.INPUT_METHOD_SERVICE);
			mInputMethodManager.showSoftInput(mEditGameQuery, 0);
			v.setVisibility(View.GONE);
			break;
		case R.id.frameGameSearch:
			// Tapping the search frame hides the keyboard and the frame and brings the search icon
			// back.
			InputMethodManager inputMethodManager = (InputMethodManager) mActivity
					.getSystemService(mActivity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(
					mEditGameQuery.getWindowToken(), 0);
			v.setVisibility(View.GONE);
			mImgSearch.setVisibility(View.VISIBLE);
			break;
		case R.id.imgPoster:
			__SlideShowClick(v.getTag(R.id.type).toString(),v.getTag(R.id.data).toString(), v.getTag(R.id.title).toString());
			break;
		case R.id.imgGameQuery:
			showSearchActivity(mEditGameQuery.getText().toString().trim());
			break;
		}
	}

	/**
	 * An empty user id does nothing, so avatars without a user id open no screen.
	 */
	private void __showFriendCenter(String userid, String name, String url) {
		if (!userid.equals("")) {
			Intent intent = new Intent(this.mActivity, FriendsCenterActivity.class);
			intent.putExtra("userId", userid);
			intent.putExtra("name", name);
			intent.putExtra("url", url);
			this.startActivity(intent);
		}
	}

	/**
	 * An empty or blank query is ignored; otherwise the inline search box is closed and the
	 * keyboard hidden before the search screen opens.
	 */
	private void showSearchActivity(String queryStr) {
		if (!queryStr.equals("")) {
			mFrameGameSearch.setVisibility(View.GONE);
			mImgSearch.setVisibility(View.VISIBLE);
			InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(mActivity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(mEditGameQuery.getWindowToken(), 0);
			Intent intent = new Intent(mActivity, AppointmentGameSearchActivity.class);
			intent.putExtra("type", AppointmentGameSearchActivity.HASQUERYSTR);
			intent.putExtra("query", queryStr);
			startActivity(intent);
		}
	}

	private void _showCityList(String cityName) {
		// Started from the fragment, so the result comes back to this fragment's onActivityResult
		// under REQUEST_CITYRE.
		Intent intent = new Intent(this.mActivity, SiteInfoActivity.class);
		this.startActivityForResult(intent, REQUEST_CITYRE);
	}

	/**
	 * 广告页面点击跳转
	 * 
	 * @param type
	 *            ,link,title
	 */
	private void __SlideShowClick(String type, String link, String title) {
		// Type "1" treats the link as a numeric game id; Integer.parseInt throws on a non-numeric
		// link. Types other than "1" and "4" do nothing.
		if (type.equals("1")) {
			Intent intent = new Intent(mActivity, GameDetailListActivity.class);
			intent.putExtra("gameId", Integer.parseInt(link));
			mActivity.startActivity(intent);
		} else if (type.equals("4")) {
			// Links holding both "target=" and "_blank" open in an external viewer; all other type
			// "4" links open inside GamePayActivity.
			if (link.indexOf("target=") != -1
					&& link.indexOf("_blank") != -1) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Date date = new Date();
				long time = date.getTime();
				String token = Setting.getPassport();
                try {
                    // The signature is the hex SHA-1 of the user id joined with the current time
                    // in milliseconds; the same time value is sent as _t so the two can be
                    // matched.
                    String sign = SHAUtil.hex_sha1(Setting.getUserId() + String.valueOf(time));
                    // Parameters are joined with "&", so the link is expected to already carry a
                    // query string, which the "target=" check implies.
                    Uri content_url = Uri.parse(link
                            + "&_token=" + token + "&_t=" + time + "&_sign=" + sign);
                    intent.setData(content_url);
                    startActivity(intent);
                }catch (Exception e){

                }
			} else {
				Intent intent = new Intent(mActivity, GamePayActivity.class);
				intent.putExtra("type", "1");
				intent.putExtra("url", link);
				intent.putExtra("title", title);
				mActivity.startActivity(intent);
			}
		}
	}

	/**
	 * 举办/参加按钮点击函数集
	 * 
	 */
	private void rightAction(View v) {
		// Nothing happens when the key tag equals the current passport.
		if (!Setting.getPassport().equals(
				(String) v.getTag(R.id.key))) {
			int _type = Integer.parseInt(v.getTag(R.id.type).toString());
			// Register and cancel-register rows share one path; friend-area and my-activity rows
			// open the topic list for the row's sport type.
			if (_type == AllGameAdapter.TOREGISTER || _type == AllGameAdapter.CANCELREGISTER) {
				_gameToRegister(v);
			} else if (_type == AllGameAdapter.TOFRIENDAREA || _type == AllGameAdapter.MYACTIVITY) {
				__showTopicList(Integer.parseInt(v.getTag(R.id.sportTypeId)
						.toString()), v.getTag(R.id.sportTypeName).toString());
			}
		}
	}

	private void __showTopicList(int sportId, String sportName) {
		Intent intent = new Intent(mActivity, TagTopicListActivity.class);
		intent.putExtra("sportId", sportId);
		intent.putExtra("name", sportName);
		startActivity(intent);
	}

	private void __showChat(View v) {
		// No chat opens when the key tag is the current user's own id.
		if (!Setting.getUserId().equals((String) v.getTag(R.id.key))) {
			Intent intent = new Intent(mActivity,
					ChatActivity.class);
			intent.putExtra("userId", (String) v.getTag(R.id.key)); // 指定聊天用户的userid就行
			intent.putExtra("nickName", (String) v.getTag(R.id.name));
			intent.putExtra("avatar", (String) v.getTag(R.id.data));
			startActivity(intent);
		}

	}

	/**
	 * Toggles one sport cell: status tag "false" selects it, highlights it and adds its id to
	 * gameMap_sport; "true" reverses all three. The filter takes effect only on the next search.
	 */
	private void setGameScreenMap(int vId, View v) {
		if (v.getTag(R.id.status).toString().equals("false")) {
			v.setTag(R.id.status, "true");
			v.setBackgroundColor(getResources().getColor(R.color.btnorange));
			((TextView) v).setTextColor(getResources().getColor(R.color.white));
			gameMap_sport
					.put(v.getTag(R.id.key).toString(), v.getTag(R.id.key)
							.toString().trim());
		} else {
			v.setTag(R.id.status, "false");
			v.setBackgroundColor(getResources().getColor(R.color.white));
			((TextView) v).setTextColor(getResources().getColor(
					R.color.txtTitleGray));
			gameMap_sport.remove(v.getTag(R.id.key).toString());
		}
	}

	/**
	 * The two status buttons act as a single choice: the tapped one is highlighted and sets
	 * mStatus1, the other is reset to the plain style.
	 */
	private void setGameScreenStatus(int vId, View v) {
		if (vId == R.id.txtStatus1) {
			mStatus1 = 0;
			mTxtStatus2.setBackgroundColor(getResources()
					.getColor(R.color.white));
			mTxtStatus2.setTextColor(getResources().getColor(
					R.color.txtTitleGray));
		} else if (vId == R.id.txtStatus2) {
			mStatus1 = 1;
			mTxtStatus1.setBackgroundColor(getResources().getColor(
					R.color.white));
			mTxtStatus1.setTextColor(getResources().getColor(
					R.color.txtTitleGray));
		}
		v.setBackgroundColor(getResources().getColor(R.color.btnorange));
		((TextView) v).setTextColor(getResources().getColor(R.color.white));
	}

	/**
	 * Resets all three type tabs to the plain style and highlights the tapped one, so exactly one
	 * looks selected after any tap.
	 */
	private void setGameScreenSort(View v) {
		mGame_type = v.getTag(R.id.key).toString();
		mTxtGameType1.setBackgroundColor(getResources()
				.getColor(R.color.white));
		mTxtGameType1.setTextColor(getResources().getColor(
				R.color.txtTitleGray));
		mTxtGameType2.setBackgroundColor(getResources()
				.getColor(R.color.white));
		mTxtGameType2.setTextColor(getResources().getColor(
				R.color.txtTitleGray));
		mTxtGameType3.setBackgroundColor(getResources()
				.getColor(R.color.white));
		mTxtGameType3.setTextColor(getResources().getColor(
				R.color.txtTitleGray));
		v.setBackgroundColor(getResources().getColor(R.color.btnorange));
		((TextView) v).setTextColor(getResources().getColor(R.color.white));
	}

	/**
	 * pullMode is a bit set: 1 marks a header refresh and 2 a footer load, and it decides which
	 * refresh indicator to complete. The banner timer is stopped for the whole request and
	 * restarted in both branches of the response.
	 */
	private void searchGames(final int pageNum, final int pullMode,
			final boolean forceUpdate) {
		this.mTimer.cancel();
		if (!MyDialog.isShowing()) {
			MyDialog.show();
		}
		// Joins the selected ids into a comma list by stripping the brackets and spaces from the
		// HashMap values' toString: "[3, 7]" becomes "3,7", an empty map gives "". The order
		// follows HashMap iteration.
		String sportTypeId = gameMap_sport.values().toString().replace("[", "").replace("]", "").trim()
				.replaceAll(" ", "");
		this.myPage.SearchSport(this.mActivity.getNetcallTag(),
				this.mActivity.prepareCallBack(new BaseActivity.ICallback() {
					@Override
					public void handle(int retCode, boolean error,
							JSONObject response) throws JSONException {
						if (retCode != 200) {
							Toast.makeText(mActivity, "网络不稳定",
									Toast.LENGTH_SHORT).show();
							MyDialog.dismiss();
							// A failed footer load steps the page number back so the next pull
							// retries the same page.
							if ((pullMode & 2) != 0) {
								mPageNum_game--;
								mPullToRefreshView_game.onFooterRefreshComplete();
							} else if ((pullMode & 1) != 0) {
								mPullToRefreshView_game.onHeaderRefreshComplete();
							}
							startTimer();
						} else {
							try {
								JSONArray games = response
										.getJSONArray("sports");
								int size = games.length();
								// With a page size of 10, 10 rows keep hasNextPage_game true and 7
								// set it false; 0 rows only show a toast.
								if (size == 0) {
									Toast.makeText(mActivity, "没有结果",
											Toast.LENGTH_SHORT).show();
								} else if (size < mPageSize_game) {
									hasNextPage_game = false;
								} else {
								  	hasNextPage_game = true;
								}
								// Page 1 replaces the list data; later pages are appended to the
								// existing array.
								if (pageNum == 1) {
									mAppointmentGames = new JSONArray();
								}
								for (int i = 0; i < size; i++) {
									mAppointmentGames.put(games
											.getJSONObject(i));
								}
								// The footer is enabled only for a full page, so a short or empty
								// page turns off further loading.
								if (size == mPageSize_game) {
									mPullToRefreshView_game.enableFooterView();
								} else {
									mPullToRefreshView_game.disableFooterView();
								}
								mAdapter.initData(mAppointmentGames);
								if ((pullMode & 2) != 0) {
									mPullToRefreshView_game.onFooterRefreshComplete();
								} else if ((pullMode & 1) != 0) {
									mPullToRefreshView_game.onHeaderRefreshComplete();
								}
							} catch (Exception e) {
								Logger.error(LOGLEVEL, TAG, e);
							}
							MyDialog.dismiss();
							// The first completed search triggers one forced banner reload; after
							// that mSlideUpdate stays true.
							if (!mSlideUpdate) {
								__getSlideShow(true);
							}
							startTimer();
						}
					}
				}), mSiteId, sportTypeId, mStatus1, mGame_type, "", mLongitude,
				mLatitude, pageNum, mPageSize_game, forceUpdate);
	}

	/**
	 * Closes the filter panel and sets the bar icon back to its closed state.
	 */
	private void initScreenView() {
		mLayAppGameScreen.setVisibility(View.GONE);
		mImgBarSelectIcon.setImageResource(R.drawable.venues_showmore_big);
	}

	/**
	 * Toggles the filter panel and swaps the bar icon to match its new visibility.
	 */
	private void switchScreenView() {
		if (mLayAppGameScreen.getVisibility() == View.GONE) {
			mLayAppGameScreen.setVisibility(View.VISIBLE);
			mImgBarSelectIcon.setImageResource(R.drawable.venues_hidemore_big);
		} else {
			mLayAppGameScreen.setVisibility(View.GONE);
			mImgBarSelectIcon.setImageResource(R.drawable.venues_showmore_big);
		}
	}

	private void _getGameDetail(String activityId) {
		Intent intent = new Intent(this.mActivity,
				AppointmentGameDetailActivity.class);
		intent.putExtra("id", activityId);
		// Uses the activity's startActivityForResult, so this fragment's onActivityResult does not
		// receive the result.
		this.mActivity.startActivityForResult(intent, ISDETIAL);
	}

	/**
	 * 进入报名页面
	 * 
	 * @param v
	 */
	private void _gameToRegister(View v) {
		// Users who are not logged in go to the login screen. Otherwise the checks run in order:
		// the initiator cannot register, an ended game (data tag "已结束") cannot be joined, and a
		// remaining-count tag of zero or less means the game is full.
		if (Setting.isLoggined()) {
			String activityId = v.getTag(R.id.key).toString();
			String type = v.getTag(R.id.data).toString();
			String userid = v.getTag(R.id.userId).toString();
			if (Setting.getUserId().equals(userid)) {
				DialogUtil.alert(mActivity, "提示", "约赛发起人不需要报名！");
			} else if (type.equals("已结束")) {
				DialogUtil.alert(mActivity, "提示", "约赛已经结束！");
			} else if (Integer.parseInt(v.getTag(R.id.regCount).toString()) <= 0) {
				DialogUtil.alert(mActivity, "提示", "约赛人数已满！");
			} else {
				Intent intent = new Intent(mActivity,
						RegisterActivityActivity.class);
				intent.putExtra("id", activityId);
				startActivity(intent);
			}

		} else {
			Intent intent = new Intent(mActivity, LoginActivity.class);
			this.mActivity.startActivity(intent);
		}
	}

	/** 进入编辑页创建约赛 */
	private void createGame() {
		if (Setting.isLoggined()) {
			Intent intent = new Intent(mActivity,
					ActivityEditorActivity.class);
			intent.putExtra("type", ActivityEditorActivity.TYPE_ADD);
			// Started from the fragment, so the result reaches onActivityResult, where it falls
			// into the default branch.
			startActivityForResult(intent, CREATEGAME);

		} else {
			LoginActivity.loginFirst(mActivity);

		}
	}

	public void getLB() {
		// Expects "latitude,longitude": "31.2,121.5" gives latitude 31.2 and longitude 121.5.
		// Without a comma both fields keep their earlier values.
		String curGeo = Setting.getItem("site_geo");
		if (curGeo.indexOf(",") != -1) {
			String[] items = curGeo.split(",");
			mLatitude = Double.valueOf(items[0]);
			mLongitude = Double.valueOf(items[1]);
		}
	}

	private void startTimer() {
		mTimer.cancel();
		mTimer = new Timer();
		// The first banner step comes 6 seconds after scheduling and then every 3 seconds.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				__timerTask();
			}
		}, 6000, 3000);
	}

	@Override
	public void onStart() {
		super.onStart();
		this.startTimer();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops the rotation while the fragment is not visible; onStart builds a new timer.
		this.mTimer.cancel();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CITYRE:
			if (resultCode == Activity.RESULT_OK) {
				// Reloads page 1 only when the picker stored a different site id; the "data" extra
				// carries the city name shown in the bar.
				if (mSiteId != Setting.getSiteId()) {
					mSiteId = Setting.getSiteId();
					mTxtBarCity.setText(data.getStringExtra("data"));
					mPageNum_game = 1;
					searchGames(mPageNum_game, 1,
							true);
				}
			}
			break;

		default:
			// Any other request code, including CREATEGAME, only redraws the current rows without
			// a new search.
			mAdapter.notifyDataSetChanged();
			break;

		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The page number rises before the request; searchGames steps it back if the request
		// fails.
		if (this.hasNextPage_game) {
			mPageNum_game++;
			searchGames(mPageNum_game, 2, true);
		} else {
			mPullToRefreshView_game.onFooterRefreshComplete();
			Logger.toast(getString(R.string.no_more_data));
		}
	}

	/**
	 * 下拉刷新动作
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
			// A pull from the top always restarts at page 1 with a forced reload, replacing the
			// list.
			mPageNum_game = 1;
			searchGames(mPageNum_game, 1, true);
	}
}
