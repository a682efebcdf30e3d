/*
 * Searches games by keyword and lists the results page by page, loading more from the footer pull.
 * A search starts either at launch, when the intent's "type" extra is HASQUERYSTR and "query"
 * carries the keyword, or when the search icon is tapped with non-empty text. __searchGames shows
 * a loading dialog, asks GamePage for one page, and in its callback updates the count text and
 * mTotalPage, appends the page to mGames, and rebinds the adapter. onFooterRefresh asks for the
 * next page until mTotalPage is passed.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.GameAdapter;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.PullToRefreshView;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.GamePage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchGameActivity extends BaseActivity implements
    View.OnClickListener, PullToRefreshView.OnFooterRefreshListener
{
  private static final String TAG = "SearchGameActivity";

  private static final int LOGLEVEL = 4;
  
  public static final int NOQUERYSTR = 0;
  
  public static final int HASQUERYSTR = 1;

  private PullToRefreshView mPullToRefreshView;
  
  int mPageNum;

  int mPageSize;
  
  int mTotalPage;

  String mQuery;

  private ListView mGameListView;

  private GameAdapter mAdapter;

  ImageView mImgGameSearch;

  private EditText mEdtGameQuery;

  private TextView mTxtGameCount;

  private GamePage mGamePage = new GamePage();

  JSONArray mGames = new JSONArray();
  
  

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.search_game);

    mPageNum = 1;
    mPageSize = 10;
    // A large placeholder lets the first footer pull go through before any response has set the
    // real page count.
    mTotalPage = 10000;
    mQuery = "";

    __initView();
    __initEvent();
    
    Intent intent = getIntent();
    int type = intent.getIntExtra("type", NOQUERYSTR);
    if (type == HASQUERYSTR)
    {
      mQuery = intent.getStringExtra("query");
      mEdtGameQuery.setText(mQuery);
      // pullMode 2 sets the bit that makes the callback end the footer refresh.
      __searchGames("", "", "", "", mQuery, mPageNum, 2);
    }        
  }

  private void __initView()
  {
    setTopBarBack("搜索赛事");
    mImgGameSearch = (ImageView) findViewById(R.id.imgGameQuery);
    mGameListView = (ListView) findViewById(R.id.listSearchGame);
    mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
    mPullToRefreshView.setMode(2);
    mEdtGameQuery = (EditText) findViewById(R.id.edtGameQuery);
    mTxtGameCount = (TextView) findViewById(R.id.txtGameCount);
  }

  private void __initEvent()
  {
    mImgGameSearch.setOnClickListener(this);
    mAdapter = new GameAdapter(mGames, this, null);
    mGameListView.setAdapter(mAdapter);
    mPullToRefreshView.setOnFooterRefreshListener(this);
  }
  
  private void __searchGames(String provinceId, String sportTypeId,
      String startDate, String endDate, String query, final int pageNum,
      final int pullMode)
  {
    // The dialog is dismissed in the callback's finally block, so a JSON error still closes it.
    final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据载入中...");
    // As GamePageFragment does: the keyword and sport go in the post, in the current site; the
    // status flags stay 0 and no sort is given.
    mGamePage.searchGames(getNetcallTag(), prepareCallBack(new ICallback()
    {
      @Override
      public void handle(int retCode, boolean error, JSONObject response)
          throws JSONException
      {
        try
        {
          int count = response.getInt("count");
          mTxtGameCount.setText("共搜索到 " + count + " 个赛事");
          // For example, count 23 with page size 10 gives ceil(2.3) = 3 pages; count 0 gives 0
          // pages, so any footer pull just shows the no-more-data toast.
          mTotalPage = (int) Math.ceil(count * 1.0 / mPageSize);
          if (pageNum == 1)
          {
            // Page 1 starts a fresh array, so a new search replaces the old results, while later
            // pages append.
            mGames = new JSONArray();
          }
          JSONArray games = response.getJSONArray("games");
          for (int i = 0, size = games.length(); i < size; i++)
          {
            mGames.put(games.getJSONObject(i));
          }
          // The adapter is rebound with the whole accumulated array, not only with the new page.
          mAdapter.initData(mGames);
          // Ends the footer spinner only for calls that set bit 2; every call here passes 2.
          if ((pullMode & 2) != 0)
          {
            mPullToRefreshView.onFooterRefreshComplete();
          }
        }
        finally
        {
          MyDialog.dismiss();
        }
      }
    }), String.valueOf(Setting.getSiteId()), sportTypeId, "", 0, 0, 0, query, pageNum, mPageSize, true);
  }
  
  
  @Override
  public void onClick(View view)
  {
    switch (view.getId())
    {
    case R.id.imgGameQuery:
      // A blank or whitespace-only keyword starts no search; a new keyword restarts at page 1.
      mQuery = mEdtGameQuery.getText().toString().trim();
      if (!mQuery.equals(""))
      {
        mPageNum = 1;
        __searchGames("", "", "", "", mQuery, mPageNum, 2);
      }
      break;

    default:
      break;
    }

  }

  @Override
  public void onFooterRefresh(PullToRefreshView view)
  {
    // The page number advances before the check. With 3 total pages, the pull after page 3 moves
    // it to 4 and shows the toast, and further pulls keep raising it until a new search resets it.
    mPageNum++;
    if (mPageNum <= mTotalPage)
    {
      __searchGames("", "", "", "", mQuery, mPageNum, 2);      
    }
    else
    {
      mPullToRefreshView.onFooterRefreshComplete();
      Logger.toast(getString(R.string.no_more_data));     
    }   
  }
}
