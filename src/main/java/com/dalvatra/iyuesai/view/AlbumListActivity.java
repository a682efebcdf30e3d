/*
 * Lets the user collect photos album by album and hand the whole set back to the caller. onCreate
 * loads the album buckets on a background thread behind a loading dialog, then on the UI thread
 * builds the adapter, binds the list and wires the clicks. Tapping an album opens
 * ImageGridActivity for that bucket, and each grid result's images are appended to mDataList. The
 * back key, the top-bar back button and a grid result code of 1 all go through __saveNFinish,
 * which returns everything gathered as RESULT_OK.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.ImageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlbumListActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = AlbumListActivity.class.getSimpleName();
	private static final int LOGLEVEL = 4;

	private ListView mList;
	private AlbumAdapter mAdapter;
	private List<ImageUtil.ImageBucket> mAlbums;
	/**
	 * Number of photos the caller had already selected, read from the "seleted_photo" extra; the
	 * key spelling must match what callers send.
	 */
	private int mSelectedNum;
	/**
	 * Accumulates picks across several grid visits and is returned as the result; it is an
	 * ArrayList, which is what lets the Serializable cast in __saveNFinish hold.
	 */
	private List<ImageUtil.ImageItem> mDataList = new ArrayList<ImageUtil.ImageItem>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_list);
		mSelectedNum = getIntent().getIntExtra("seleted_photo", 0);
		final Dialog loadingDialog = DialogUtil.showLoadingDialog(this,"相册搜索中...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				// getAlbums runs off the UI thread; mAlbums is read on the UI thread only after
				// the runnable below is posted.
				mAlbums = ImageUtil.getAlbums();
				AlbumListActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						mAdapter = new AlbumAdapter(mAlbums, AlbumListActivity.this);
						// The list and its listeners exist only after the albums load, and the
						// adapter must be built first because __initView binds it.
						__initView();
						__initEvent();
						loadingDialog.dismiss();
					}
				});
				
			}
		}).start();
	}

	private void __initView() {
		mList = (ListView) findViewById(R.id.listAlbum);
		mList.setAdapter(mAdapter);
		setTopBarBack("选择相册");
	}

	private void __initEvent() {
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(AlbumListActivity.this, ImageGridActivity.class);
				intent.putExtra("IMAGE_LIST", mAlbums.get(position).bucketId);
				// Running total for the grid, e.g. 2 chosen before this screen plus 3 picked from
				// earlier albums gives 5.
				intent.putExtra("seleted_photo", mSelectedNum + mDataList.size());
				startActivityForResult(intent, 10234);
			}
		});
		
		View v = findViewById(R.id.imgBack);
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				__saveNFinish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		}
	}
	
	private void __saveNFinish() {
		Intent intent = new Intent();
		// Always RESULT_OK, even when nothing was picked, so the caller receives a possibly empty
		// list.
		intent.putExtra("IMAGE_LIST", (Serializable) mDataList);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 10234:
			// The grid returns its picks under the same "IMAGE_LIST" key that this screen uses for
			// its own result.
			List<ImageUtil.ImageItem> list = (List<ImageUtil.ImageItem>) data.getSerializableExtra("IMAGE_LIST");
			
			for (ImageUtil.ImageItem ii: list) {
				mDataList.add(ii);
			}
			
			// Result code 1 from the grid also closes this screen, passing the accumulated list
			// straight back to the caller.
			if(resultCode==1){
				__saveNFinish();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back returns the selection instead of cancelling; returning true consumes the key so
			// the default finish does not also run.
			__saveNFinish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
