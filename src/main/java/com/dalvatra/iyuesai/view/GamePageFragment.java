/*
 * Shows two swipeable game lists, recommended games and all games, each paged ten at a time
 * through GamePage and grown by pull-to-refresh. Page counters, next-page flags and the JSON
 * arrays behind each GameAdapter live in fields that the request callbacks update, so each list
 * appends to or rebuilds its own state. The all-games tab has a filter panel of sport, sort,
 * status and text cells; confirming it switches mType to SEARCH, after which __getData routes
 * loads to searchGames instead of gamePage. Views must be bound in __initView before __initEvent
 * wires listeners, and both must run before any response arrives.
 */
package com.dalvatra.iyuesai.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.GameAdapter;
import com.dalvatra.iyuesai.helper.IHttpCallback;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.MyViewPagerAdapter;
import com.dalvatra.iyuesai.helper.PullToRefreshView;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.GamePage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as click listener for the toolbar, tabs and filter cells, and as header and
 * footer listener for both pull-to-refresh views; clicks are dispatched by view id and refreshes
 * by mPageType.
 */
public class GamePageFragment extends BaseFragment implements View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
    private static final String TAG = "GamePageFragment";
    private static final int LOGLEVEL = 4;
    private View mLayBarMsg;
    private TextView mTxtBarCity;
    private View mLayBarCity;

    private ImageView mImgBarSelectIcon;
    private ImageView mImgBarSelectIcon1;
    private TextView mTxtRecommendGameSpan;
    private TextView mTxtAllpGameSpan;
    private ViewPager mVpGame;
    private View viewRecommendGame;
    /*推荐game数据列表视图*/
    private ListView mListRecommendGame;
    private PullToRefreshView mPullToRefreshView_recommendgame;
    private GameAdapter mAdapter_recommendgame;
    /**
     * Recommended-list paging: the page number is 1-based and grows by one per footer refresh,
     * while the page size is reset to 10 before each request.
     */
    int mPageNum_recommendgame;
    int mPageSize_recommendgame;
    int mTotalPage_recommendgame;
    /**
     * Starts true so the first footer pull requests page 2; each response sets it from the page
     * size, and any empty response clears it.
     */
    private boolean hasNextPage_recommendgame = true;
    private JSONArray mRecommendGames;

    private View viewAllGame;
    private ListView mListGame;
    private PullToRefreshView mPullToRefreshView_allgame;
    private GameAdapter mAdapter_allgame;
    int mPageNum_allgame;
    int mPageSize_allgame;
    int mTotalPage_allgame;
    private boolean hasNextPage_allgame = true;
    /**
     * True until __gamePage first runs, so the all-games list loads lazily on the first visit to
     * its tab; onActivityResult sets it back to true after a site change made while on the
     * recommended tab.
     */
    private boolean isFirstShow_allgame = true;
    private JSONArray mGames;

	private View mLayAllGameScreen;
	private View mLayAllGameScreenShow;
	private View sharpViewbg;
	private ViewGroup mLayShowSportItem;
	private TextView mTxtSort1;
	private TextView mTxtSort2;
	private TextView mTxtStatus1;
	private TextView mTxtStatus2;
	private TextView mTxtStatus3;
	private EditText mEdtGameQuery;
	private ImageView mImgGameSubmit;
	private ImageView mImgGameQuery;

    /**
     * Holds the ids of the selected sport cells, each id stored as both key and value; __getData
     * joins the values into the sportTypeIds search argument.
     */
    private Map<String, String> gameMap_sport;
    /**
     * Empty until a sort cell is tapped, then the R.id.key tag of that cell.
     */
    private String mSort;
    private String mQuery;
    /**
     * Each status flag is 0 or 1, toggled by its status cell, and passed to searchGames as
     * regStart, regEnd and isAppointmented in that order.
     */
    private int mStatus1;
    private int mStatus2;
    private int mStatus3;
    private int mSiteId;
    /**
     * Mirrors the selected ViewPager position, 0 for RECOMMENDGAME and 1 for ALLGAME, so footer
     * and header refreshes act on the visible list.
     */
    private int mPageType;
    /**
     * When equal to SEARCH, all-games loads go to searchGames; nothing in this class sets it back
     * to another value once it is SEARCH.
     */
    private int mType;
    public static final int SEARCH = 1;
    
    private MyViewPagerAdapter mVPAdapter;
    private JSONArray mAppointmentGames = new JSONArray();
    private static final int RECOMMENDGAME = 0;
    private static final int ALLGAME = 1;
    private ArrayList<View> mListViews = new ArrayList<>();
    
	public static final int REQUEST_CITYRE = 0;
	public static final int GAME_LIST = 2;
	
	private GamePage mGamePage = new GamePage();
    
    public GamePageFragment() {
		super();
		gameMap_sport = new HashMap<String, String>();
	}

	public static GamePageFragment newInstance() {
		GamePageFragment myFragment = new GamePageFragment();
		
        Bundle args = new Bundle();
        args.putInt("layout", R.layout.game_page);
        
        myFragment.setArguments(args);
        
        return myFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The host intent's "type" extra defaults to 0, which selects the plain gamePage listing.
        mType = mActivity.getIntent().getIntExtra("type", 0);
        mPageNum_recommendgame = 1;
        mPageSize_recommendgame = 10;
        
        mPageNum_allgame = 1;
        mPageSize_allgame = 10;
        mSiteId = Setting.getSiteId();
        mSort="";      
        mQuery="";
        mStatus1=0;
        mStatus2=0;
        mStatus3=0;
        mPageType=0;
        // Views must be found before __initEvent adds listeners, and both must finish before
        // requests start so the callbacks find the list views already set.
        this.__initView();
        this.__initEvent();
        this.__getRecommendGame(mPageNum_recommendgame, 0);
        this.__getGameListSports();
    }
    

    private void __getData(int mPageNum, int pullMode) {
        if (mType == SEARCH) {
            // Collection.toString gives "[a, b]", so selected ids 3 and 7 become "3, 7"; with no
            // sport selected the result is the empty string. HashMap order decides the order of
            // the ids.
            String sport = gameMap_sport.values().toString().replace("[", "").replace("]", "").trim();
            this.__searchGames(sport, mSort, mStatus1, mStatus2, mStatus3, mQuery, mPageNum, pullMode);
        } else {
        	// Only the plain listing records the "game" refresh time here; the search path does
        	// not call setUpdateTime.
        	mPullToRefreshView_allgame.setUpdateTime(pullMode,"game");
            this.__gamePage(mPageNum, pullMode);
        }
    }

    private void __initView() {
        
    	mLayBarMsg = mLayout.findViewById(R.id.layBarMsg);
        
        mImgBarSelectIcon = (ImageView) mLayout.findViewById(R.id.imgBarSelectIcon);
        
        mLayBarCity = mLayout.findViewById(R.id.layBarCity);
        mTxtBarCity = (TextView) mLayout.findViewById(R.id.txtBarCity);
        String site = Setting.getItem("game_site");
        // An empty saved site keeps whatever text the layout gives the city label.
        if (!site.isEmpty()) {
            mTxtBarCity.setText(site);
        }
        
        mImgBarSelectIcon1 = (ImageView) mLayout.findViewById(R.id.imgBarSelectIcon1);
        mTxtRecommendGameSpan = (TextView) mLayout.findViewById(R.id.txtRecommendGameSpan);
        mTxtAllpGameSpan = (TextView) mLayout.findViewById(R.id.txtAllpGameSpan);
        mVpGame = (ViewPager) mLayout.findViewById(R.id.vpGame);
        
        /*推荐赛事*/
        viewRecommendGame = View.inflate(mActivity, R.layout.gamepage_recommendlist, null);
        mListRecommendGame = (ListView) viewRecommendGame.findViewById(R.id.listRecommendGame);
        mPullToRefreshView_recommendgame = (PullToRefreshView) viewRecommendGame.findViewById(R.id.main_pull_refresh_view_recommendgame);
        mPullToRefreshView_recommendgame.setMode(3);

        /*全部赛事*/
        viewAllGame = View.inflate(mActivity, R.layout.gamepage_list, null);
        mListGame = (ListView) viewAllGame.findViewById(R.id.listGame);
        mPullToRefreshView_allgame = (PullToRefreshView) viewAllGame.findViewById(R.id.main_pull_refresh_view_allgame);
        mPullToRefreshView_allgame.setMode(3);
        
        mLayAllGameScreen = viewAllGame.findViewById(R.id.layAllGameScreen);
        mLayAllGameScreenShow = viewAllGame.findViewById(R.id.layAllGameScreenShow);
        sharpViewbg = viewAllGame.findViewById(R.id.sharpViewbg);
        
        mLayShowSportItem = (ViewGroup) viewAllGame.findViewById(R.id.layShowSportItem);
        mImgGameSubmit=(ImageView) viewAllGame.findViewById(R.id.imgGameSubmit);
        mTxtSort1=(TextView) viewAllGame.findViewById(R.id.txtSort1);
        // The R.id.key tags are the sort values that setGameSort copies into mSort.
        mTxtSort1.setTag(R.id.key, "regStartDate");
        mTxtSort2=(TextView) viewAllGame.findViewById(R.id.txtSort2);
        mTxtSort2.setTag(R.id.key, "followCount");
        mTxtStatus1=(TextView) viewAllGame.findViewById(R.id.txtStatus1);
        // Toggle state is stored as the strings "false" and "true", which setGameStatusMap
        // compares against.
        mTxtStatus1.setTag(R.id.status, "false");
        mTxtStatus2=(TextView) viewAllGame.findViewById(R.id.txtStatus2);
        mTxtStatus2.setTag(R.id.status, "false");
        mTxtStatus3=(TextView) viewAllGame.findViewById(R.id.txtStatus3);
        mTxtStatus3.setTag(R.id.status, "false");
        
        mEdtGameQuery=(EditText) viewAllGame.findViewById(R.id.edtGameQuery);
        mImgGameQuery = (ImageView) viewAllGame.findViewById(R.id.imgGameQuery);
    }

    private void __initEvent() {

		mLayBarMsg.setOnClickListener(this);
		mLayBarCity.setOnClickListener(this);
		mTxtRecommendGameSpan.setOnClickListener(this);
		mTxtAllpGameSpan.setOnClickListener(this);
		mImgGameQuery.setOnClickListener(this);

		// Insertion order fixes pager positions: index 0 is the recommended list and index 1 the
		// all-games list, matching RECOMMENDGAME and ALLGAME.
		mListViews.add(viewRecommendGame);
		mListViews.add(viewAllGame);
		
		mVPAdapter = new MyViewPagerAdapter(mListViews);
		mVpGame.setAdapter(mVPAdapter);
		mVpGame.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Record the page before any load so refresh callbacks target the list now shown.
				mPageType = position;
				if (position == 0) {
					
					barSelectStyle(0);
					mLayBarMsg.setVisibility(View.GONE);
				} else {
					
					barSelectStyle(1);
					initScreenView();
					mLayBarMsg.setVisibility(View.VISIBLE);
					// Only the first visit loads data; __gamePage clears the flag, so swiping back
					// and forth does not reload.
					if (isFirstShow_allgame) {
		                __gamePage(mPageNum_allgame, 0);
		            }
				}
			}
		});
		mLayAllGameScreenShow.setOnClickListener(this);
		sharpViewbg.setOnClickListener(this);
		mTxtSort1.setOnClickListener(this);
		mTxtSort2.setOnClickListener(this);
		mTxtStatus1.setOnClickListener(this);
		mTxtStatus2.setOnClickListener(this);
		mTxtStatus3.setOnClickListener(this);
		mImgGameSubmit.setOnClickListener(this);
		mPullToRefreshView_recommendgame.setOnHeaderRefreshListener(this);
		mPullToRefreshView_recommendgame.setOnFooterRefreshListener(this);
		mPullToRefreshView_allgame.setOnHeaderRefreshListener(this);
		mPullToRefreshView_allgame.setOnFooterRefreshListener(this);
	}

	@Override
	public void personDataChange() {
		// Re-binds the all-games adapter to mGames; it runs when mFollowCallback fires from either
		// adapter.
		mAdapter_allgame.initData(mGames);
	}

	private void __showSearch() {
		Intent intent = new Intent(mActivity, SearchGameActivity.class);
		intent.putExtra("type", SearchGameActivity.NOQUERYSTR);
		startActivity(intent);

	}

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        // Sport cells are created at run time by __getGameListSports, which sets this fragment as
        // their listener, so their ids arrive here as well.
        switch (vId) {
        case R.id.sharpViewbg:
        	initScreenView();
        	break;
        case R.id.layBarMsg:
        	switchScreenView();
        	break;
        case R.id.txtStatus1:
        case R.id.txtStatus2:
        case R.id.txtStatus3:
        	setGameStatusMap(vId, v);
        	break;
        case R.id.imgGameSubmit:
        	// Confirming the filter panel restarts the all-games list at page 1 as a search and
        	// then closes the panel.
        	mType = SEARCH;
        	mPageNum_allgame = 1;
        	this.__getData(mPageNum_allgame, 0);
        	initScreenView();
        	break;
        case R.id.txtSport1:
        case R.id.txtSport2:
        case R.id.txtSport3:
        case R.id.txtSport4:
        	setGameSportMap(vId, v);
        	break;
        case R.id.layBarCity:
        	initScreenView();
            String cityName = mTxtBarCity.getText().toString();
            _showCityList(cityName);
            break;
        case R.id.txtAction:
        	__showSearch();
        	break;
        case R.id.txtRecommendGameSpan:
        	barSelectStyle(0);
            initScreenView();
            mLayBarMsg.setVisibility(View.GONE);
            break;
        // setCurrentItem in barSelectStyle fires onPageSelected when the page changes, which
        // performs the lazy first load.
        case R.id.txtAllpGameSpan:
        	barSelectStyle(1);
        	mLayBarMsg.setVisibility(View.VISIBLE);
            break;
        case R.id.txtSort1:
        case R.id.txtSort2:
        	setGameSort(v);
        	break;
        case R.id.imgGameQuery:
        	// The trimmed text is combined with whatever sport, sort and status choices the panel
        	// already holds.
        	mQuery=mEdtGameQuery.getText().toString().trim();
			mType = SEARCH;
			mPageNum_allgame = 1;
			this.__getData(mPageNum_allgame, 0);
			break;
        default :
        	break;
        }
    }

	private void switchScreenView() {
		// Toggles the filter panel and flips the arrow icon to match its new state.
		if (mLayAllGameScreen.getVisibility() == View.GONE) {
			mLayAllGameScreen.setVisibility(View.VISIBLE);
			mImgBarSelectIcon.setImageResource(R.drawable.venues_hidemore_big);
		} else {
			mLayAllGameScreen.setVisibility(View.GONE);
			mImgBarSelectIcon.setImageResource(R.drawable.venues_showmore_big);
		}
	}

	private void setGameSportMap(int vId, View v) {
		// The "true"/"false" tag records selection; each tap flips it and either adds the cell's
		// id to gameMap_sport or removes it.
		if (v.getTag(R.id.status).toString().equals("false")) {
			v.setTag(R.id.status, "true");
			v.setBackgroundColor(getResources().getColor(R.color.btnorange));
			((TextView) v).setTextColor(getResources().getColor(R.color.white));
			gameMap_sport.put(v.getTag(R.id.key).toString(), v.getTag(R.id.key)
					.toString());
		} else {
			v.setTag(R.id.status, "false");
			v.setBackgroundColor(getResources().getColor(R.color.white));
			((TextView) v).setTextColor(getResources().getColor(R.color.txtTitleGray));
			gameMap_sport.remove(v.getTag(R.id.key).toString());			
		}
	}

	private void setGameStatusMap(int vId, View v) {
		// Same toggle as the sport cells, but the result is stored as a 0 or 1 flag chosen by the
		// cell id.
		if (v.getTag(R.id.status).toString().equals("false")) {
			v.setTag(R.id.status, "true");
			v.setBackgroundColor(getResources().getColor(R.color.btnorange));
			((TextView) v).setTextColor(getResources().getColor(R.color.white));
			if (vId == R.id.txtStatus1) {
				mStatus1 = 1;
			} else if (vId == R.id.txtStatus2) {
				mStatus2 = 1;
			} else if (vId == R.id.txtStatus3) {
				mStatus3 = 1;
			}

		} else {
			v.setTag(R.id.status, "false");
			v.setBackgroundColor(getResources().getColor(R.color.white));
			((TextView) v).setTextColor(getResources().getColor(R.color.txtTitleGray));
			if (vId == R.id.txtStatus1) {
				mStatus1 = 0;
			} else if (vId == R.id.txtStatus2) {
				mStatus2 = 0;
			} else if (vId == R.id.txtStatus3) {
				mStatus3 = 0;
			}
		}
	}

	private void setGameSort(View v) {
		// The sort value sent is the R.id.key tag set in __initView.
		mSort = v.getTag(R.id.key).toString();
		// Both sort cells are reset before the tapped one is highlighted, so at most one shows as
		// selected; tapping a selected cell keeps it selected.
		mTxtSort1.setBackgroundColor(getResources().getColor(R.color.white));
		mTxtSort1.setTextColor(getResources().getColor(R.color.txtTitleGray));
		mTxtSort2.setBackgroundColor(getResources().getColor(R.color.white));
		mTxtSort2.setTextColor(getResources().getColor(R.color.txtTitleGray));
		v.setBackgroundColor(getResources().getColor(R.color.btnorange));
		((TextView) v).setTextColor(getResources().getColor(R.color.white));
	}
	
	/**
	 * Hides the filter panel and resets the arrow; called before navigating or after a search so
	 * the panel never stays open over the list.
	 */
	private void initScreenView() {
		mLayAllGameScreen.setVisibility(View.GONE);
		mImgBarSelectIcon.setImageResource(R.drawable.venues_showmore_big);
	}

	private void _showCityList(String cityName) {
		Intent intent = new Intent(mActivity, SiteInfoActivity.class);
		startActivityForResult(intent, REQUEST_CITYRE);
	}

	private void barSelectStyle(int type) {
		// Moves the pager first, then repaints both tab halves so exactly one shows the selected
		// style.
		mVpGame.setCurrentItem(type);
		if (type == 0) {
			mTxtRecommendGameSpan.setTextColor(getResources().getColor(
					R.color.white));
			mTxtRecommendGameSpan.setBackground(getResources().getDrawable(
					R.drawable.apptgame_tabselected_left));
			mTxtAllpGameSpan.setBackground(getResources().getDrawable(
					R.drawable.apptgame_tabnoselected_right));
			mTxtAllpGameSpan.setTextColor(getResources().getColor(
					R.color.btnorange));
		} else {
			mTxtRecommendGameSpan.setTextColor(getResources().getColor(
					R.color.btnorange));
			mTxtRecommendGameSpan.setBackground(getResources().getDrawable(
					R.drawable.apptgame_tabnoselected_left));
			mTxtAllpGameSpan.setBackground(getResources().getDrawable(
					R.drawable.apptgame_tabselected_right));
			mTxtAllpGameSpan.setTextColor(getResources().getColor(
					R.color.white));
		}
	}

	private void __getGameListSports() {
		mGamePage.getSportTypeList(mActivity.getNetcallTag(), mActivity.prepareCallBack(new BaseActivity.ICallback() {
			@Override
			public void handle(int retCode, boolean error, JSONObject response)
					throws JSONException {
				// Only the child entries of each sport type become cells; a parent without
				// "childs" adds none.
				JSONArray sportTypes = response.getJSONArray("sportTypes");
				int tempCount = 0;
				View tempView = null;
				// Reused for every row; the four slots are reassigned each time a new row is
				// inflated.
				TextView[] tempViewArray = new TextView[4];
				int sportTypeCount = sportTypes.length();
				for (int i = 0; i < sportTypeCount; i++) {
					JSONObject sportType = sportTypes.getJSONObject(i);
					if (sportType.has("childs")) {
						JSONArray childs = sportType.getJSONArray("childs");
						int childCount = childs.length();
						for (int j = 0; j < childCount; j++) {
							// Child sport types from every parent are laid out four to a row. A
							// new row is inflated every fourth child, and the previous full row is
							// attached at that point; the last row after the loop. Each cell's
							// R.id.key tag holds the child "id", which setGameSportMap collects.
							if (tempCount % 4 == 0) {
								if (tempCount != 0) {
									mLayShowSportItem.addView(tempView);
								}
								// Resetting to 0 means the index always lands in 0..3, so the
								// array never overflows. For example, child 5 overall starts row 2
								// at slot 0.
								tempCount = 0;
								tempView = View
										.inflate(
												mActivity,
												R.layout.appointmentgame_game_screen_item,
												null);
								tempViewArray[0] = (TextView) tempView
										.findViewById(R.id.txtSport1);
								tempViewArray[1] = (TextView) tempView
										.findViewById(R.id.txtSport2);
								tempViewArray[2] = (TextView) tempView
										.findViewById(R.id.txtSport3);
								tempViewArray[3] = (TextView) tempView
										.findViewById(R.id.txtSport4);
							}
							tempViewArray[tempCount].setText(childs
									.getJSONObject(j).getString("name"));
							tempViewArray[tempCount]
									.setOnClickListener(GamePageFragment.this);
							tempViewArray[tempCount].setTag(R.id.status, "false");
							tempViewArray[tempCount].setTag(R.id.key, childs
									.getJSONObject(j).getString("id"));
							tempCount++;
						}
					}
				}
				// Attaches the last row, which may be partly filled; tempView stays null when no
				// children arrived, so nothing is added.
				if (tempView != null) {
					mLayShowSportItem.addView(tempView);
				}
			}
		}), 0, GAME_LIST, false);
	}

	/**
	 * Passed to every GameAdapter; any follow response leads to personDataChange, which re-binds
	 * the all-games list.
	 */
	protected IHttpCallback mFollowCallback = new IHttpCallback() {
		@Override
		public void handle(int gameId, Object response) {
			personDataChange();
		}
	};

	private void __getRecommendGame(final int pageNum, final int pullMode) {
		
		// The dialog is closed in the finally block, so it closes even when parsing fails.
		final Dialog MyDialog = DialogUtil.showLoadingDialog(this.getActivity(),"数据载入中...");

		// Every page asks for 10 items, so page numbers map to consistent offsets. The next-page
		// flag and the footer are both judged against the size requested for this call. For
		// example, page 1 returning 10 items keeps the footer enabled, and returning 3 disables it.
		mPageSize_recommendgame = 10;

		mGamePage.getRecommendGame(mActivity.getNetcallTag(), mActivity.prepareCallBack(new BaseActivity.ICallback() {
			@Override
			public void handle(int retCode, boolean error, JSONObject response)
					throws JSONException {
				try {
					JSONArray games = response.getJSONArray("games");
					int size = games.length();
					// An empty response leaves the list and the footer as they were, and clears the
					// next-page flag.
					if (size != 0) {
						// A full page implies more may follow. For example, with size 10, 10 items
						// keeps the flag true and 7 items clears it.
						if (size < mPageSize_recommendgame) {
							hasNextPage_recommendgame = false;
						} else {
							hasNextPage_recommendgame = true;
						}
						// Page 1 replaces the array and adapter, so a header refresh or site
						// change discards earlier pages instead of appending to them.
						if (pageNum == 1) {
							mRecommendGames = new JSONArray();
							mAdapter_recommendgame = new GameAdapter(
									mRecommendGames, mActivity,
									mFollowCallback);
							mListRecommendGame.setAdapter(mAdapter_recommendgame);
						}
						for (int i = 0; i < size; i++) {
							mRecommendGames.put(games.getJSONObject(i));
						}
						mAdapter_recommendgame.initData(mRecommendGames);
						
						if (size == mPageSize_recommendgame) {
							mPullToRefreshView_recommendgame
									.enableFooterView();
						} else {
							mPullToRefreshView_recommendgame
									.disableFooterView();
						}
					} else {
						hasNextPage_recommendgame = false;
					}
					// pullMode bit 2: footer refresh, bit 1: header refresh
					if ((pullMode & 2) == 0) {
						if ((pullMode & 1) != 0) {
							mPullToRefreshView_recommendgame
									.onHeaderRefreshComplete();
							// The recommended list stores its refresh time under "home", while the
							// all-games path uses "game".
							Setting.setUpdateTime("home", System.currentTimeMillis());
						}
					} else {
						mPullToRefreshView_recommendgame
								.onFooterRefreshComplete();
					}
				} catch (Exception e) {
					Logger.error(LOGLEVEL, TAG, e);
				} finally {
					MyDialog.dismiss();
				}
			}

		}), mSiteId, pageNum, mPageSize_recommendgame, pullMode != 0);
	}
	
	// 全部赛事分页
	private void __gamePage(final int pageNum, final int pullMode) {
		// Cleared before the request is sent, so a later tab switch does not start a second first
		// load.
		isFirstShow_allgame = false;
		
		final Dialog MyDialog = DialogUtil.showLoadingDialog(mActivity,"数据载入中...");

		mPageSize_allgame = 10;

		mGamePage.gamePage(mActivity.getNetcallTag(), mActivity.prepareCallBack(new BaseActivity.ICallback() {
			@Override
			public void handle(int retCode, boolean error, JSONObject response)
					throws JSONException {
				// Dismissed before parsing, so a JSONException from the response still leaves the
				// dialog closed.
				MyDialog.dismiss();
				JSONArray games = response.getJSONArray("games");
				int size = games.length();
				if (size != 0) {
					if (size < mPageSize_allgame) {
						hasNextPage_allgame = false;
					} else {
						hasNextPage_allgame = true;
					}
					// As in the recommended list, page 1 starts a new array and adapter; later
					// pages append to mGames.
					if (pageNum == 1) {

						mGames = new JSONArray();
						mAdapter_allgame = new GameAdapter(
								mGames, mActivity,
								mFollowCallback);
						mListGame.setAdapter(mAdapter_allgame);
					}
					for (int i = 0; i < size; i++) {
						mGames.put(games.getJSONObject(i));
					}
					mAdapter_allgame.initData(mGames);

					if (size == mPageSize_allgame) {
						mPullToRefreshView_allgame
								.enableFooterView();
					} else {
						mPullToRefreshView_allgame
								.disableFooterView();
					}
				} else {
					hasNextPage_allgame = false;
				}
				// A footer refresh takes precedence; pullMode 0, the lazy first load, completes
				// neither animation.
				if ((pullMode & 2) != 0) {
					mPullToRefreshView_allgame
							.onFooterRefreshComplete();
				} else if ((pullMode & 1) != 0) {
					mPullToRefreshView_allgame
							.onHeaderRefreshComplete();
					Setting.setUpdateTime("game", System.currentTimeMillis());
				}
			}

		}), Setting.getSiteId(), pageNum, mPageSize_allgame, pullMode != 0);
	}

	/**
	 * The three int flags receive mStatus1, mStatus2 and mStatus3, and sportTypeIds is the
	 * comma-joined string built in __getData.
	 */
	private void __searchGames(String sportTypeIds, String sort, int regStart, int regEnd, int isAppointmented, String q, final int pageNum, final int pullMode) {
		
		final Dialog MyDialog = DialogUtil.showLoadingDialog(mActivity,"数据载入中...");

		mPageSize_allgame = 10;

		mGamePage.searchGames(mActivity.getNetcallTag(), mActivity.prepareCallBack(new BaseActivity.ICallback() {
			@Override
			public void handle(int retCode, boolean error, JSONObject response)
					throws JSONException {
				MyDialog.dismiss();
				// The next-page flag comes from "count" rather than from the games array. For
				// example, count 25 with page size 10 keeps it true, and count 4 clears it.
				int count = response.getInt("count");
				if (count == 0) {
					Toast.makeText(GamePageFragment.this.mActivity, "没有搜索结果", Toast.LENGTH_SHORT).show();
				} else if (count < mPageSize_allgame) {
					hasNextPage_allgame = false;
				} else {
					hasNextPage_allgame = true;
				}
				// Unlike __gamePage, page 1 always rebuilds the list here, even when the result is
				// empty, so an empty search clears the list. It reuses mAdapter_allgame, made here
				// when the all-games list never loaded one.
				if (pageNum == 1) {
					mGames = new JSONArray();
				}
				if (mAdapter_allgame == null) {
					mAdapter_allgame = new GameAdapter(mGames, mActivity, mFollowCallback);
					mListGame.setAdapter(mAdapter_allgame);
				}
				JSONArray games = response.getJSONArray("games");
				int size = games.length();
				for (int i = 0; i < size; i++) {
					mGames.put(games.getJSONObject(i));
				}
				mAdapter_allgame.initData(mGames);

				// The footer follows the size of this page, not count, so a full page of 10 keeps
				// it enabled.
				if (size == mPageSize_allgame) {
					mPullToRefreshView_allgame.enableFooterView();
				} else {
					mPullToRefreshView_allgame.disableFooterView();
				}
				if ((pullMode & 2) != 0) {
					mPullToRefreshView_allgame.onFooterRefreshComplete();
				} else if ((pullMode & 1) != 0) {
					mPullToRefreshView_allgame.onHeaderRefreshComplete();
				}
			}
		}), String.valueOf(Setting.getSiteId()), sportTypeIds, sort, regStart, regEnd,
				isAppointmented, q, pageNum, mPageSize_allgame, pullMode != 0);
	}

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
    	// Footer pulls page forward on whichever tab is showing; with no next page, the pull is
    	// closed at once and a no-more-data toast is shown.
    	if (mPageType == RECOMMENDGAME) {
    		 if (hasNextPage_recommendgame) {
                 mPageNum_recommendgame += 1;
                 this.__getRecommendGame(mPageNum_recommendgame, 2);
             } else {
                 mPullToRefreshView_recommendgame.onFooterRefreshComplete();
                 Logger.toast(getString(R.string.no_more_data));
             }
		} else {
			if (hasNextPage_allgame) {
				mPageNum_allgame += 1;
				// __getData picks search or plain listing from mType, so paging continues in the
				// same mode as the first page.
				this.__getData(mPageNum_allgame, 2);
			} else {
				mPullToRefreshView_allgame.onFooterRefreshComplete();
				Logger.toast(getString(R.string.no_more_data));
			}
		}
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
    	if (mPageType == RECOMMENDGAME) {
    		// A header pull always restarts at page 1, which makes the callback rebuild the list.
    		mPageNum_recommendgame = 1;
            this.__getRecommendGame(mPageNum_recommendgame, 1);
		} else {
    		mPageNum_allgame = 1;
            __getData(mPageNum_allgame, 1);
		}
        
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_CITYRE:
                // Data reloads only when the picker returned OK and the saved site actually
                // changed; otherwise the lists stay as they are.
                if (resultCode == Activity.RESULT_OK && mSiteId != Setting.getSiteId()) {
                    mSiteId = Setting.getSiteId();
                    mPageNum_recommendgame = 1;
                    this.__getRecommendGame(mPageNum_recommendgame, 1);
                    // The picker's "data" extra becomes the city label shown in the toolbar.
                    mTxtBarCity.setText(data.getStringExtra("data"));
                    // The visible all-games list reloads now; if it is hidden, the flag makes it
                    // reload on its next visit.
                    if (mPageType==ALLGAME) {
                    	mPageNum_allgame = 1;
                    	__getData(mPageNum_allgame, 1);
					}else {
	    				isFirstShow_allgame=true;
					}
                    
                }
                
            default:
                break;
        }
    }
}
