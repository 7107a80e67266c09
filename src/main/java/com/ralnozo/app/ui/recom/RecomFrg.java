/*
 * Builds a recommendation screen with four tabs. The tab buttons and their page fragments are
 * paired by list position and handed to ViewPagerTab. The label of the second tab depends on the
 * gender held in Setting. A listener restyles each button as its tab is selected or left.
 */
package com.ralnozo.app.ui.recom;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnozo.app.R;
import com.ralnozo.app.ui.common.ViewPagerTab;
import com.ralnozo.app.util.Setting;

import java.util.ArrayList;

public class RecomFrg extends Fragment {
	private View mMainView;
	private ViewPagerTab mTab;
	private Setting mSetting = null;
	/**
	 * Tab selected once setup ends. Nothing shown changes it, so the first pair (the hot button
	 * and EditorRecomHotFrg) opens first.
	 */
	private int mDefaultTabIndex = 0;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mMainView = inflater.inflate(R.layout.cc_recommand, container,false);
		// Setting has to exist before initTab, because initTab reads the gender from it straight
		// away.
		mSetting = new Setting(getActivity());
		initTab(mMainView);
		return mMainView;
	}
	
	private void initTab(View mainView) {
		TextView editorRecomTxt = (TextView) mainView.findViewById(R.id.recom_tab_btn_editor_recom);
		if(mSetting.getGender()==2){//2：女生榜单 其他：男生榜单
			editorRecomTxt.setText("女生榜单");
		}else{
			editorRecomTxt.setText("男生榜单");
		}
		
    	// The order here must match fragList: button i switches the pager to fragment i.
    	ArrayList<View> btnList = new ArrayList<View>();
    	btnList.add(mainView.findViewById(R.id.recom_tab_btn_hot));
    	btnList.add(editorRecomTxt);
    	btnList.add(mainView.findViewById(R.id.recom_tab_btn_hothk));
    	btnList.add(mainView.findViewById(R.id.recom_tab_btn_update));
    	
    	ArrayList<Fragment> fragList = new ArrayList<Fragment>();
    	fragList.add(new EditorRecomHotFrg());
		fragList.add(new EditorRecomNewFrg());
		fragList.add(new EditorRecomFrg(EditorRecomFrg.RecomType.HOTHK));
		fragList.add(new RecentUpdateFrg());
    	
    	ViewPager pager = (ViewPager) mainView.findViewById(R.id.recom_tabcontents);
    	// There are four pages, so no page is ever more than three away from the current one. A
    	// limit of 4 therefore keeps every page alive, and switching tabs never rebuilds a
    	// fragment.
    	pager.setOffscreenPageLimit(4);
    	
    	// The child fragment manager is used because the pages live inside this fragment, not
    	// directly in the activity.
    	mTab = new ViewPagerTab(btnList, pager, fragList, getChildFragmentManager(), new TabLS());
    	mTab.setDefaultTab(mDefaultTabIndex);
	}
	
	/**
	 * Both callbacks cast the view to TextView, so every entry in btnList must be a TextView.
	 * Selecting swaps in the highlighted background and text colour, and unselecting restores the
	 * defaults.
	 */
	private class TabLS implements ViewPagerTab.OnTabSelectListener{
		@Override
		public void onSelect(View v, int index) {
			TextView btn = (TextView) v; 
			Resources res = getResources();
			btn.setBackgroundResource(R.drawable.recom_tab_bg_s);
			btn.setTextColor(res.getColor(R.color.cc_recom_tab_title_select));
		}

		@Override
		public void onUnSelect(View v, int index) {
			TextView btn = (TextView) v; 
			Resources res = getResources();
			btn.setBackgroundResource(R.drawable.recom_tab_bg);
			btn.setTextColor(res.getColor(R.color.cc_recom_tab_title_default));
		}
	}
}
