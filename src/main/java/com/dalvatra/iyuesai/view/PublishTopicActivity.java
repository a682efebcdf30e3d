/*
 * Lets the user write a topic, attach photos and publish it, with an optional theme chooser when
 * opened with a sport id. Photos arrive through a bottom picker popup, the camera or the album,
 * and then pass through the image editor before joining mPhotoList, which the grid adapter shows.
 * Publishing first rescales and uploads each photo; the Uploader callback gathers the returned
 * URLs in mUrlList. Once every photo has a URL, or at once when there are no photos, __publishAll
 * sends the text and the comma-joined URLs. A successful post then closes the screen with
 * RESULT_OK.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.ErrorUtil;
import com.dalvatra.iyuesai.helper.FileUtil;
import com.dalvatra.iyuesai.helper.ImageUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.helper.UploadUtil;
import com.dalvatra.iyuesai.logic.FriendPage;
import com.dalvatra.iyuesai.logic.MyPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishTopicActivity extends BaseActivity implements View.OnClickListener {
	public static final int LOGLEVEL = 4;
	public static final String TAG = "PublishTopicActivity";
	public static final int ACTION_NONE = 0;
	public static final int ACTION_SHOW_PICKER = 1;
	public static final int ACTION_SHOW_DELETE = 2;
	
	private static final int EDIT_PHOTO = 101;
	private static final int EDIT_MULTIPLE_PHOTO = 102;
	private static final int GET_TAG_BY_SPORT = 100;
	
	/**
	 * Sends the publish request in __publishAll.
	 */
	FriendPage mFriend = new FriendPage();
	
	/**
	 * URLs of uploaded photos for the publish in progress; cleared at the start of each __publish
	 * and filled by Uploader.
	 */
	ArrayList<String> mUrlList = new ArrayList<String>();
	
	
	/**
	 * Created on the first picker request and reused after that.
	 */
	PicturePicker mPicker;
	/**
	 * Read from the intent with -1 as the default, and replaced by the theme chooser result.
	 */
	int mGameId;
	int mTagId;
	String mTitle;
	int mSportId;
	
	SelectedPicAdapter mAdapter;
	EditText mEdtContent;
	GridView mGridView;
	
	/**
	 * Shared by the grid adapter, the picker, the upload loop and the Uploader, which compares its
	 * size with mUrlList to know when all uploads are done.
	 */
	List<ImageUtil.ImageItem> mPhotoList = new ArrayList<ImageUtil.ImageItem>();
	private ImageUtil mImgUtil = new ImageUtil();
	private Dialog mProgress;
	private TextView mAction;
	
	/**
	 * Found only when mSportId > 0, so it stays null otherwise, along with mTxtTagTheme and
	 * mTxtTagName.
	 */
	private View mLayShowTag;
	
	private TextView mTxtTagTheme;
	
	private TextView mTxtTagName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Shown for the whole publish, including photo uploads, and dismissed in the publish
        // callback or after the last upload when one failed.
        mProgress = DialogUtil.createLoadingDialog(this, "发布中,请稍候...");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_topic);
		mGameId = getIntent().getIntExtra("gameId", -1);
		mTagId = getIntent().getIntExtra("tagId", -1);
		mSportId = getIntent().getIntExtra("sportId", -1);
		mTitle = getIntent().getStringExtra("name");
		__initView();
		__initEvent();
		LoginActivity.loginFirst(this);
	}

	private void __initView() {
		mEdtContent = (EditText) findViewById(R.id.edtContent);
		mGridView = (GridView) findViewById(R.id.gridSelPics);
        mAction = (TextView) findViewById(R.id.txtAction);
        mAction.setVisibility(View.VISIBLE);
        mAction.setText("发布");
        
        setTopBarBack("发话题");
        
        if (mSportId > 0 ) {//重赛事部动态发起才显示
        	mLayShowTag = findViewById(R.id.layShowTag);
        	mLayShowTag.setVisibility(View.VISIBLE);
        	mTxtTagTheme = (TextView) findViewById(R.id.txtTagTheme);
        	mTxtTagName = (TextView) findViewById(R.id.txtTagName);
        	mTxtTagName.setText("选择");
        }
	}
	
	private void __initEvent() {
		
		mAdapter = new SelectedPicAdapter(mPhotoList, this);
		mGridView.setAdapter(mAdapter);
		
		// The init tag marks text still unedited. On the first focus the listener clears the field
		// and sets the tag to 0, so later focus changes keep what the user typed.
		mEdtContent.setTag(R.id.init, 1);
		View.OnFocusChangeListener listner = new View.OnFocusChangeListener() {
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus && (Integer)view.getTag(R.id.init) == 1) {
                            EditText edit = (EditText) view;
                            edit.setTag(R.id.init, 0);
                            edit.setText("");
                        }
                    }
                };
        mEdtContent.setOnFocusChangeListener(listner);
		
		mAction.setOnClickListener(this);
		if (mLayShowTag != null) {
			mLayShowTag.setOnClickListener(this);
		}
		
    }
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imgPhoto:
			// The clicked photo view carries its action and position in tags; a view tagged
			// ACTION_SHOW_PICKER opens the picker, and any other opens the full-size viewer at
			// that position.
			if ((Integer) view.getTag(R.id.key) == ACTION_SHOW_PICKER) {
				__showPicker();
			} else {
				__showSelectedPic(((Integer) view.getTag(R.id.position)).intValue(), 
						(Integer) view.getTag(R.id.status));
			}
			break;
		case R.id.txtAction:
			__publish();
			break;
		case R.id.imgCancel:
			// The cancel button's key tag holds the index in mPhotoList to remove.
			__removePic((Integer) view.getTag(R.id.key));
			break;
		case R.id.layShowTag:
			__showTagBySport();
			break;
		}
	}
	
	private void __showSelectedPic(int position, int status) {
		ArrayList<String> listUrl = new ArrayList<String>();
		// Lists the paths of all selected photos so the slider can page through them, starting at
		// the tapped one.
		for (ImageUtil.ImageItem item: mAdapter.mPhotos) {
			listUrl.add(item.imagePath);
		}
		Intent intent = new Intent(this, ImageSliderActivity.class);
		intent.putStringArrayListExtra("image_list", listUrl);
		intent.putExtra("init_pos", position);
		intent.putExtra("type", 1);
		intent.putExtra("message_status", 0);
		startActivity(intent);
	}
	
	private void __showTagBySport() {
		Intent intent = new Intent(this, ThemeChooseActivity.class);
		intent.putExtra("sportId", mSportId);
		startActivityForResult(intent, GET_TAG_BY_SPORT);
	}
	
	private void __removePic(int position) {
		mPhotoList.remove(position);
		mAdapter.notifyDataSetChanged();
	}
	
	private void __publish() {
		// A topic started from a sport needs a theme first, which onActivityResult sets from the
		// chooser. Otherwise it needs at least one photo or 4 characters of text, so a 3-character
		// text with no photos gets the "too little content" alert.
		if (mSportId >0 && mTagId<0) {//赛事聊天动态,并且未指定
			DialogUtil.alert(this, "没有主题", "请选择主题");
		} else if (!mPhotoList.isEmpty() || mEdtContent.getText().toString().length() >= 4){
			mProgress.show();
			mUrlList.clear();
			if (!mPhotoList.isEmpty()) {
				UploadUtil up = UploadUtil.getInstance();
				up.setOnUploadProcessListener(new Uploader());
				String tempDir = FileUtil.getTemp();
				// i numbers the uploads. It names the upload field ("upfile0", "upfile1", …) and
				// is the fallback temp file name, such as "0.jpg", when the source path gives no
				// file name.
				int i=0;
				for (ImageUtil.ImageItem item : mPhotoList) {
					String file=FileUtil.getFileName(item.imagePath);
					if (file==null || file.isEmpty()) {
						file=i+".jpg";
					}
					file = tempDir + file;
					// Each photo is rewritten into the temp directory at most 960×960. Quality 90
					// is used when the image needs scaling at the 1060 threshold, and 100
					// otherwise.
					if (ImageUtil.isNeedScale(item.imagePath, 1060)) {
						ImageUtil.scaleImage(item.imagePath, file, 960, 
								960, 90);
					} else {
						ImageUtil.scaleImage(item.imagePath, file, 960, 
								960, 100);
					}
					// Uploads run through the shared UploadUtil instance. The freshly created
					// Uploader has a zero done count, so each publish counts only its own results.
					up.uploadFile(file, "upfile"+i, new HashMap<String,String>());
					Logger.info(LOGLEVEL, TAG, "uploading:%d,url=%s",i,file);
					i++;
				}
			} else {
				__publishAll();
			}
		} else {
			DialogUtil.alert(this, "内容太少", "请至少输入4个字符");
		}
	}
	
	private void __publishAll() {
		String photos = "";
		// Joins the URLs with commas and drops the trailing one, so ["a","b"] becomes "a,b"; with
		// no photos the string stays empty.
		for (String url: mUrlList) {
			photos +=url+",";
		}
		if (!photos.isEmpty()) {
			photos = photos.substring(0,photos.length()-1);
		}
		mFriend.publishTopic(getNetcallTag(), prepareCallBack(new ICallback() {
			@Override
			public void handle(int ret, boolean isCache, JSONObject data) throws JSONException {
				// On any status other than 200, the error text from the response is shown and the
				// dialog closed, and the screen stays open so the user can retry.
				if (ret == 200) {
					Logger.toast("话题发布成功");
				} else {
					String error = ErrorUtil.getNetError(data,  "话题发布不成功");
			        Logger.info(LOGLEVEL, TAG, "error:%s", error);
					Logger.toast(error);
					mProgress.dismiss();
					return;
				}
				// Runs once published: the dialog closes and the screen finishes with RESULT_OK.
				mProgress.dismiss();
				
				// Raises the user's topic count by one before returning RESULT_OK to the caller.
				MyPage.changeTopicCount(1);
				PublishTopicActivity.this.setResult(RESULT_OK);
				PublishTopicActivity.this.finish();
			}
		}), Setting.getLoginName(), Setting.getPassport(), mGameId, mTagId, "", mEdtContent.getText().toString(), photos);
	}
	
	private void __showPicker() {
		if (mPicker==null) {
			mPicker = new PicturePicker(findViewById(R.id.layPostMessage));
		}
		mPicker.showModel();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
        	switch (requestCode) {
        	case GET_TAG_BY_SPORT:
        		// mTxtTagName and mTxtTagTheme exist only when mSportId > 0, which is also the
        		// only case in which the chooser is started. The picked theme replaces the tag id,
        		// game id and title that came with the intent.
        		mTagId = data.getIntExtra("tagId", -1);
        		mGameId = data.getIntExtra("gameId", -1);
        		mTitle = data.getStringExtra("name");
        		mTxtTagName.setText(mTitle);
        		mTxtTagName.setGravity(Gravity.LEFT);
        		mTxtTagName.setPadding(0,11,0,0);
        		mTxtTagTheme.setVisibility(View.GONE);
        		break;
        	case EDIT_PHOTO:
        		// Adds each non-empty path returned by the editor as both thumbnail and full
        		// image, then refreshes the grid once.
        		ArrayList<String> urlList = data.getStringArrayListExtra("image_list");
        		for (String url : urlList) {
        			if (url != null && !url.isEmpty()) {
	        			ImageUtil.ImageItem image = new ImageUtil.ImageItem();
	            		image.thumbnailPath = url;
	            		image.imagePath = url;
	            		mPhotoList.add(image);
	            		if (urlList.size() > 9) {
	            			break;//超过9个就不再取
	            		}
	        			Logger.info(LOGLEVEL, TAG, "select:take photo size=%d", mPhotoList.size());
        			}
        		}
        		mAdapter.notifyDataSetChanged();
        		break;
        	case 10231:
        		// 拍照返回
    			String url = mImgUtil.getPhotoPath(this,requestCode, data);
				if (url != null && url.length() > 5) {
					Intent intent = new Intent(this, ImageEditorActivity.class);
					ArrayList<String> urlList1 = new ArrayList<String>();
					urlList1.add(url);
					intent.putStringArrayListExtra("image_list", urlList1);
					intent.putExtra("init_pos", 0);
					intent.putExtra("line1", __getDefaultEditLine1Text());
					startActivityForResult(intent, EDIT_PHOTO);
				}
    			break;
        	case 10234:
        		// 相册多选返回
        		List<ImageUtil.ImageItem> dataList = (List<ImageUtil.ImageItem>) data.getSerializableExtra("IMAGE_LIST");
        		if (dataList.size() > 0) {
        			Intent intent = new Intent(this, ImageEditorActivity.class);
        			ArrayList<String> urlList2 = new ArrayList<String>();
        			for (ImageUtil.ImageItem item: dataList) {
        				urlList2.add(item.imagePath);
        				if (urlList2.size() > 9) {
                			break;//超过9个就不再
                		}
        			}
     				intent.putStringArrayListExtra("image_list", urlList2);
     				intent.putExtra("init_pos", 0);
     				intent.putExtra("line1", __getDefaultEditLine1Text());
     				startActivityForResult(intent, EDIT_PHOTO);
        		}
    			break;
        	}
        }
        // The base class still receives every result, including non-OK ones.
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * Supplies the editor's default first caption line: the theme or game title, or a fixed slogan
	 * when neither a game id nor a tag id is set.
	 */
	private String __getDefaultEditLine1Text() {
		String result = mTitle;
		if (mGameId < 0 && mTagId < 0) {
			result = "爱活动,爱约赛";
		}
		return result;
	}
	
	/**
	 * Bottom popup with camera, album and cancel choices; it is as wide as the screen, 640 pixels
	 * tall and anchored to the bottom of the given parent view.
	 */
	class PicturePicker implements View.OnClickListener {
		private int mScreenWidth;
		private int mScreenHeight;
		private PopupWindow mPopupWindow;
		private int mPopupWindowWidth;
		private int mPopupWindowHeight;
		private View mParent;
		
		public PicturePicker(View parent) {
			LayoutInflater mInflater = LayoutInflater.from(MyApplication.getInstance());
			View view = mInflater.inflate(R.layout.pick_picture, null);
			view.findViewById(R.id.txtCamera).setOnClickListener(this);
			view.findViewById(R.id.txtCancel).setOnClickListener(this);
			view.findViewById(R.id.txtAlbum).setOnClickListener(this);
			
			mScreenWidth = PublishTopicActivity.this.getWindowManager().getDefaultDisplay().getWidth();
			mPopupWindow = new PopupWindow(view, mScreenWidth, 640);
			mParent = parent;
		}
		
		public void showModel() {
			mPopupWindow.showAtLocation(mParent, Gravity.BOTTOM, 0, 0);
		}
		
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.txtAlbum:
				//获取相册图片
				mImgUtil.pickMultiplePhoto(PublishTopicActivity.this, 
						mPhotoList.size());
				break;
			case R.id.txtCamera:
				//调用照相机
				mImgUtil.takePhoto(PublishTopicActivity.this);
				break;
			}
			// Every choice, cancel included, closes the popup.
			mPopupWindow.dismiss();
		}
	}
	
	/**
	 * 上传回调
	 *
	 */
	class Uploader implements UploadUtil.OnUploadProcessListener {
		/**
		 * Counts finished uploads, failed ones included, so the last callback can tell that a
		 * failed photo will never bring the URL count up to the photo count.
		 */
		private int mDoneCount = 0;

		public void initUpload(int fileSize) {
		}

		public void onUploadProcess(int uploadSize) {
		}

		public void onUploadDone(int responseCode, String url) {
			// Locks on the listener so that concurrent callbacks update the count and the URL list
			// one at a time.
			synchronized(this) {
				mDoneCount++;
				// A response code of 1 means the upload succeeded and url is stored; any other
				// code is only counted.
				if (responseCode == 1) {
					mUrlList.add(url);
					Logger.info(LOGLEVEL, TAG, "upload done%d:%s", mUrlList.size(), url);
				}
				// The callback that brings the URL count up to the photo count publishes, e.g. the
				// third successful upload of 3 photos. If one failed, the last callback closes the
				// dialog and nothing is published.
				if (mUrlList.size() == mPhotoList.size()) {
					__publishAll();
				} else if (mDoneCount == mPhotoList.size()) {
					mProgress.dismiss();
					Logger.toast("图片上传失败");
				}
			}
		}
	}
}
