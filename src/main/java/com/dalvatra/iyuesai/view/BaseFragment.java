/*
 * Base fragment that inflates the layout named by its "layout" argument and keeps the host as a
 * BaseActivity. After the host activity is created it calls init(), then restoreInstanceState only
 * when saved state exists; both are empty hooks for subclasses. The title helpers and getViewById
 * search inside the inflated layout.
 */
package com.dalvatra.iyuesai.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;

public abstract class BaseFragment extends Fragment {
	private static final int LOGLEVEL = 4;
	private static final String TAG = "BaseFragment";
	protected int mLayoutId;
	protected BaseActivity mActivity;
	protected View mLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host must be a BaseActivity or this cast throws, and the arguments must contain
		// "layout".
		mActivity = (BaseActivity) getActivity();
		mLayoutId = getArguments().getInt("layout");
		mLayout = inflater.inflate(mLayoutId, container, false);
		return mLayout;
	}
	
	protected void restoreInstanceState(Bundle state){
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// init runs before restoring, so a subclass can restore into views it set up in init.
		init();
		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);
		}
	}

	protected void init() {
	}

	protected void setTopBarMain(String title) {
		View bar = mLayout.findViewById(R.id.titleBarMain);
		if (bar != null) {
			TextView txt = (TextView) mLayout.findViewById(R.id.txtTitle);
			if (txt != null) {
				txt.setText(title);
			}
		}
	}

	protected void setTopBarBack(String title) {
		// Looks for titleBarMain, as setTopBarMain does, and makes the back image visible; tapping
		// it finishes the host activity.
		View bar = mLayout.findViewById(R.id.titleBarMain);
		if (bar != null) {
			TextView txt = (TextView) mLayout.findViewById(R.id.txtTitle);
			if (txt != null) {
				txt.setText(title);
			}
			View back = mLayout.findViewById(R.id.imgBack);
			back.setVisibility(View.VISIBLE);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mActivity.finish();
				}
			});
		}
	}

	protected void onMessageCount() {
	}

	public View getViewById(int id) {
		// Returns null before onCreateView has inflated the layout.
		return (mLayout != null) ? (mLayout.findViewById(id)) : null;
	}

	public void personDataChange() {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
