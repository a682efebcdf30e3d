/*
 * Connects a ViewPager to a caller-supplied IFragmentFactory. The factory supplies the pages, the
 * page count and the FragmentManager. It is also told the position of each newly selected page so
 * it can update its title. setCurrFragment switches pages from code.
 */
package com.dalvatra.iyuesai.helper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * 改变View Pager的逻辑
 */
public class FragmentViewPager{
	IFragmentFactory mFactory;
	ViewPager mViewPager;
	SectionsPagerAdapter mSectionsPagerAdapter;
	
	public FragmentViewPager(IFragmentFactory factory, ViewPager vewPager){
		mFactory = factory;
		mViewPager = vewPager;
        // FragmentPagerAdapter adds and reattaches page fragments through the factory's
        // FragmentManager.
        mSectionsPagerAdapter = new SectionsPagerAdapter(mFactory.getFragmentManager());
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Runs for swipes and for setCurrentItem calls that change the page.
                mFactory.changeFragmentTitle(position);
            }
        });
	}
	
    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Logger.info(4, "SectionsPagerAdapter", "getItem_%d", position);
            
            // FragmentPagerAdapter calls this only when the FragmentManager does not already hold
            // a fragment for this position.
            return mFactory.getFragmentByPos(position);
        }

        @Override
        public int getCount() {
            return mFactory.getFragmentCount();
        }

    }	
	
	public interface IFragmentFactory{
		/**
		 * 通过位置获得Fragment对象
		 * @param position
		 * @return
		 */
		public Fragment getFragmentByPos(int position);
		/**
		 * 获得Fragment的页面数
		 * @return
		 */
		public int getFragmentCount();
		/**
		 * 获得Fragment管理对象
		 * @return
		 */
		public FragmentManager getFragmentManager();
		/**
		 * 改变Fragment的标题
		 * @param position 页面位置
		 */
		public void changeFragmentTitle(int position);
	}
	
	public void setCurrFragment(int pos){
        mViewPager.setCurrentItem(pos);//切换到指定页
		// The title is also set directly here. When the page actually changes, the listener sets
		// it as well, so the factory may get the same position twice.
		mFactory.changeFragmentTitle(pos);		
	}
	
}
