/*
 * Binds a row of tab button views to a ViewPager of fragments. A click on button i shows page i,
 * and any page change reports the selection to a listener. The constructor wires each button's
 * click handler, the pager's adapter and the page listener. After that, dispatchTabListener is
 * reached from onPageSelected, or directly from setDefaultTab for index 0. Buttons and fragments
 * are matched by list index, so both lists must line up position for position.
 */
package com.ralnozo.app.ui.common;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

/**
 * 
 * 需求
 * 
 * 1、封装一个tab对象
 * 
 * 2、点击事件可以监听 enable or disactive
 * 
 * 3、能选择默认的其中一个tab
 * 
 *
 */
public class ViewPagerTab {

	private ViewPager mTabContainer;
	private ArrayList<Fragment> mTabContents;
	private ArrayList<View> mTabBtns;
	private FragmentManager mFm;
	private OnTabSelectListener tabSelectListener;

	public ViewPagerTab(ArrayList<View> tabBtns, ViewPager tabContainer,
			ArrayList<Fragment> tabContents, FragmentManager fm,OnTabSelectListener tabSelectListener) {

		this.mTabContainer = tabContainer;
		this.mTabContents = tabContents;
		this.mTabBtns = tabBtns;
		this.mFm = fm;
		this.tabSelectListener = tabSelectListener;

		// Each handler captures its own index, so a click moves the pager to that page without
		// animation; the selection callback then comes from onPageSelected, not from the click
		// itself.
		for (int i = 0; i < mTabBtns.size(); i++) {
			mTabBtns.get(i).setOnClickListener(new TabBtnClickLS(i));
		}
		

		mTabContainer.setAdapter(new TabAdapter(fm));
		mTabContainer.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// dispatch
				dispatchTabListener(mTabBtns.get(position), position);
			}
		});
	}

	public void setDefaultTab(int index) {
		// Indices 1 to size-1 rely on the page-change listener to notify. Index 0 is dispatched by
		// hand because the pager already starts at page 0, so setCurrentItem(0) brings no
		// page-selected callback. Any other index is ignored.
		if (index > 0 && index < mTabBtns.size()) {
			mTabContainer.setCurrentItem(index,false);
		}else if(index == 0){
			dispatchTabListener(mTabBtns.get(index), index);
			mTabContainer.setCurrentItem(index,false);
		}
	}

	private void dispatchTabListener(View v, int currentIndex) {

		if (this.tabSelectListener != null) {

			// Every button gets exactly one callback per dispatch, onSelect for the current index
			// and onUnSelect for the rest, so a listener can restyle all tabs at once.
			for (int i = 0; i < mTabBtns.size(); i++) {
				if (i == currentIndex) {
					this.tabSelectListener.onSelect(v, i);
				} else {
					this.tabSelectListener.onUnSelect(mTabBtns.get(i), i);
				}
			}

		}

	}

	public interface OnTabSelectListener {
		public void onSelect(View v, int position);

		public void onUnSelect(View v, int position);
	}

	private class TabBtnClickLS implements View.OnClickListener {
		private int currentIndex;

		public TabBtnClickLS(int currentIndex) {
			this.currentIndex = currentIndex;
		}

		@Override
		public void onClick(View v) {
			mTabContainer.setCurrentItem(currentIndex, false);
		}
	}

	private class TabAdapter extends FragmentPagerAdapter {

		public TabAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return mTabContents.get(position);
		}

		@Override
		public int getCount() {
			return mTabContents.size();
		}
	}
}
