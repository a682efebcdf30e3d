/*
 * Hosts a MyMessageFragment as the main fragment, reporting fragment class 7.
 */
package com.dalvatra.iyuesai.view;

public class MyMessageActivity extends MainActivity {

	@Override
	public BaseFragment createMainFragment() {
		return MyMessageFragment.newInstance();
	}

	@Override
	protected int getFragmentClass() {
		return 7;
	}

}
