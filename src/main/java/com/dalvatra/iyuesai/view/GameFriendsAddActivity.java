/*
 * Offers the ways to add a friend: a recommended-friends list, a link to friend search, a QR scan,
 * and invitations sent by SMS, Sina, QQ or WeChat sharing with a fixed message. A successful scan
 * opens the scanned user's friend page with the scanned id prefixed by "passport_". Every activity
 * result is also passed to ShareUtil.onActivityResult, which receives the share platforms'
 * callbacks.
 */
package com.dalvatra.iyuesai.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zbar.lib.CaptureActivity;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.RecommendFriendAdapter;
import com.dalvatra.iyuesai.helper.ShareUtil;
import com.dalvatra.iyuesai.logic.GamePage;

public class GameFriendsAddActivity extends BaseActivity implements View.OnClickListener {
	public static final int LOGLEVEL=4;
	public static final String TAG="GameFriendsAddActivity";
	private ListView mFriendListView;
	private RecommendFriendAdapter mAdapter;
	private View mLayAddingContent,mLayAddingSina,mLayAddingQQ,mLayAddingWinx;
	private GamePage mGamePage=new GamePage();
	private final static int ADD_FRIEND=100;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_adding_gamefriend);
		this.__initView();
		this.__initEvent();
	}
	private void __initView(){
		super.setTopBarBack("添加赛友");
		mAdapter=new RecommendFriendAdapter(this,0);
		// The recommendations are requested before the list view exists; the adapter is attached
		// to the list right after.
		mAdapter.getRecommendFriend(1,5,false,null);
		mFriendListView=(ListView)super.findViewById(R.id.listRecommendFriends);
		mFriendListView.setAdapter(mAdapter);
		mLayAddingContent=super.findViewById(R.id.layAddingContent);
		mLayAddingSina=super.findViewById(R.id.layAddingSina);
		mLayAddingQQ=super.findViewById(R.id.layAddingQQ);
		mLayAddingWinx=super.findViewById(R.id.layAddingWinx);
	}
	private void __initEvent(){
		super.findViewById(R.id.laySearchFriend).setOnClickListener(this);
		super.findViewById(R.id.layScan).setOnClickListener(this);
		mLayAddingContent.setOnClickListener(this);
		mLayAddingSina.setOnClickListener(this);
		mLayAddingQQ.setOnClickListener(this);
		mLayAddingWinx.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.laySearchFriend:
				Intent intentSearch=new Intent(this,GameFriendsSearchActivity.class);
				startActivity(intentSearch);
				break;
			case R.id.layAddingContent:
				// Each invite channel sends the same fixed message through ShareUtil.
				ShareUtil._shareSms(this,"一起来参加比赛吧！");
				break;
			case R.id.layScan:
				//跳转到屏幕扫描画面
				Intent intentScan=new Intent(this,CaptureActivity.class);
				// The scanner is started for a result under ADD_FRIEND, so onActivityResult can
				// tell a scan from a share callback.
				startActivityForResult(intentScan,ADD_FRIEND);
				break;
			case R.id.layAddingSina:
				ShareUtil._shareSina(this,"一起来参加比赛吧！");
				break;	
			case R.id.layAddingQQ:
				ShareUtil._shareQQ(this,"一起来参加比赛吧！");
				break;	
			case R.id.layAddingWinx:
				ShareUtil._shareWeix(this,"一起来参加比赛吧！");
				break;		
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful scan is handled here, and a cancelled scan does nothing; data is read
		// only after RESULT_OK.
		if(ADD_FRIEND==requestCode&&resultCode==RESULT_OK){
			String userId="passport_"+data.getStringExtra("id");
			FriendsCenterActivity.showFriendCenter(this, userId);
		}
		//这个是为了第三方平台的分享 回调的
        ShareUtil.onActivityResult(requestCode,resultCode, data);
	}
	
}
