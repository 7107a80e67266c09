/*
 * Shows a header with the user's avatar and nickname above a pager with two tabs, one holding a
 * MyCollectFrg and one a HistoryFrg. onCreateView builds the tabs and header, then tries to load
 * the user. setUserVisibleHint and onActivityResult refresh the header from the UserData
 * singleton. If that singleton has no logged-in user, a request fetches the stored uid's info and
 * hands it to UserData. The isGetUser flag is shared by the request, its response handler and the
 * header click handler. It blocks a second request and login clicks while one is pending.
 */
package com.ralnozo.app.ui.book;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ralnozo.app.AppConfig;
import com.ralnozo.app.R;
import com.ralnozo.app.data.user.UserData;
import com.ralnozo.app.struct.UserVO;
import com.ralnozo.app.ui.common.AvatarImage;
import com.ralnozo.app.ui.common.ViewPagerTab;
import com.ralnozo.app.ui.user.EditInfoAct;
import com.ralnozo.app.ui.user.LoginAct;
import com.ralnozo.app.util.AsyncHttpCacheClient;
import com.ralnozo.app.util.L;
import com.ralnozo.app.util.Setting;

import java.util.ArrayList;

import org.apache.http.Header;

public class BooksFrg extends Fragment{

	/**
	 * Index 0 opens the pager on the first tab, the collection list.
	 */
	private int mDefaultTabIndex = 0;
	private ViewPagerTab mTab;
	private View rootView;

	private AvatarImage avatar = null;
	private Setting setting = null;
	/**
	 * Set just before the user request is sent and cleared in both response callbacks, so it is
	 * true only while a request is pending.
	 */
	private boolean isGetUser = false;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// initTab must run before getUserRequest because it creates setting; with setting still
		// null, getUserRequest returns without doing anything.
		rootView = inflater.inflate(R.layout.cc_boos, null);
		initTab(rootView);
		getUserRequest();
		return rootView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both LoginAct and EditInfoAct are started with request code 0 and either may change the
		// user, so the header is refreshed whatever the result code.
		super.onActivityResult(requestCode, resultCode, data);
		logined();
	}

	/**
	 * The button list and the fragment list are paired by index, so button 0 drives MyCollectFrg
	 * and button 1 drives HistoryFrg.
	 */
	private void initTab(View mainView) {
		setting = new Setting(getActivity());
		ArrayList<View> tabBtns = new ArrayList<View>();
		tabBtns.add(mainView.findViewById(R.id.books_btn_collect));
		tabBtns.add(mainView.findViewById(R.id.books_btn_history));
		ArrayList<Fragment> tabs = new ArrayList<Fragment>();
		tabs.add(new MyCollectFrg());
		tabs.add(new HistoryFrg());
		mTab = new ViewPagerTab(
				tabBtns,
				(ViewPager) mainView.findViewById(R.id.books_tabcontents), 
				tabs, 
				getChildFragmentManager(), 
				new TabLS()
			);
		mTab.setDefaultTab(mDefaultTabIndex);
		// One handler serves both the avatar and the text, since onClick treats their ids the
		// same.
		OnClickHandler onClickHandler = new OnClickHandler();
		avatar = (AvatarImage) mainView.findViewById(R.id.books_btn_login_0);
		avatar.setOnClickListener(onClickHandler);
		TextView loginTxt = (TextView) mainView.findViewById(R.id.books_btn_login_1);
		loginTxt.setOnClickListener(onClickHandler);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Only a change to visible matters; openView either redraws the header or starts a user
		// request.
		if (isVisibleToUser) {
			openView();
		}
	}

	/**
	 * 登录或者获取用户成功后
	 */
	private void logined() {
		// Nickname and thumbnail are shown only for a user object with status 0; otherwise the
		// default text and an empty image source are set.
		TextView txt = (TextView) rootView.findViewById(R.id.books_btn_login_1);
		UserVO vo = UserData.getInstance().userVO;
		if (vo != null && vo.getStatus()==0) {
			txt.setText(vo.getData().getNickname());
			avatar.setSource(vo.getData().getUser_thumb());
		} else {
			txt.setText(getResources().getString(R.string.books_txt_0));
			avatar.setSource("");
		}
	}

	/**
	 * Runs only once setting exists, a positive uid is stored and no request is pending; a
	 * logged-in user just redraws the header. Otherwise the cache key is built from the uid, e.g.
	 * uid 42 gives "UserData_getUser_42", so each user's cached response is separate.
	 */
	public void getUserRequest() {
		if (setting!=null && setting.getUid()>0 && !isGetUser) {
			if (UserData.getInstance().isLogin()) {
				logined();
			} else {
				isGetUser = true;
				int uid = setting.getUid();
				String api = "http://api.example:21889/android/user/getUserInfo";
				RequestParams params = new RequestParams();
				params.put("uid", uid);
				AsyncHttpCacheClient httpCacheClient = new AsyncHttpCacheClient();
				httpCacheClient.setConnectTimeout(AppConfig.api_request_timeout);
				String key = "UserData_getUser_" + uid;
				httpCacheClient.get(getActivity(), api, key, params,
						new OnGetUserResponseHandler(), 3600);
			}
		}
	}

	/**
	 * Before onCreateView, rootView is null and getUserRequest also returns early because setting
	 * is null, so calls made that early change nothing.
	 */
	private void openView() {
		if (rootView!=null && UserData.getInstance().isLogin()) {
			logined();
		} else if(!isGetUser) {
			getUserRequest();
		}
	}

	/**
	 * The views handed in are the TextView buttons from initTab, which is why the casts hold;
	 * selection swaps the background drawable and the text color.
	 */
	private class TabLS implements ViewPagerTab.OnTabSelectListener {

		@Override
		public void onSelect(View view, int index) {
			TextView btn = (TextView) view;
			Resources res = getResources();
			btn.setBackgroundResource(R.drawable.recom_tab_bg_s);
			btn.setTextColor(res.getColor(R.color.cc_recom_tab_title_select));
		}

		@Override
		public void onUnSelect(View view, int index) {
			TextView btn = (TextView) view;
			Resources res = getResources();
			btn.setBackgroundResource(R.drawable.recom_tab_bg);
			btn.setTextColor(res.getColor(R.color.cc_recom_tab_title_default));
		}

	}

	private class OnClickHandler implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.books_btn_login_0:
			case R.id.books_btn_login_1:
				// While a user request is pending, clicks are ignored; afterwards a logged-in user
				// goes to EditInfoAct and anyone else goes to LoginAct.
				if (!isGetUser) {
					Intent intent;
					if (UserData.getInstance().isLogin()) {
						intent = new Intent(BooksFrg.this.getActivity(),
								EditInfoAct.class);
					} else {
						intent = new Intent(BooksFrg.this.getActivity(),
								LoginAct.class);
					}
					startActivityForResult(intent, 0);
				}
				break;
			}
		}

	}
	
	private class OnGetUserResponseHandler extends TextHttpResponseHandler {

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			// Clearing the flag lets the next visibility change or call retry the request.
			isGetUser = false;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString) {
			UserVO vo = null;
			try {
				// Malformed JSON is caught and logged, leaving vo null, and Gson also returns null
				// for an empty body, so both end up in the null branch.
				vo = new Gson().fromJson(responseString, UserVO.class);
			} catch (JsonSyntaxException e) {
				L.e("BooksFrg", "gson解析失败 - " + e.getMessage());
			}
			if (vo == null) {
				L.e("BooksFrg", "请求结果gson解析失败! [UserVO] - " + responseString);
				isGetUser = false;
			} else {
				// UserData is updated before logined runs, because logined reads the user back
				// from that singleton.
				UserData.getInstance().getUserSuccess(vo);
				logined();
				isGetUser = false;
			}			
		}

	}

}
