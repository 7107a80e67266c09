/*
 * Exposes login state and user fields stored in Setting through one lazily created instance,
 * created under a synchronized getInstance.
 */
package com.ralnozo.app.data;

import android.content.Context;

import com.ralnozo.app.CccomicApp;
import com.ralnozo.app.struct.UserVO;
import com.ralnozo.app.util.Setting;
import com.ralnozo.app.util.UniqueId;

/**
 * 获取用户相关的保存在文件的全局变量
 * 
 */
public class GlobalData {

	/**
	 * 保存有用户数据
	 */
    private Setting mSetting = null;
	
	private static GlobalData instance = null;
	
	public GlobalData(){
		
		Context cxt = CccomicApp.getInstance().getApplicationContext();
		// With no context, mSetting stays null: getUid gives -1, getSsid gives null and getUser
		// gives null.
		if( cxt != null )
			mSetting = new Setting( cxt );
	}
	
	public synchronized static GlobalData getInstance(){
		if( instance == null )
			instance = new GlobalData();
		return instance;
	}
	
	/**
	 * 当前用户是否已经登录
	 * 
	 */
	public boolean islogin(){
		// Logged in means a uid of 0 or more.
		return getUid() > -1;
	}
	public int getUid(){
		return mSetting == null ? -1 : mSetting.getUid();
	}
	
	public String getSsid(){
		return mSetting == null ? null : mSetting.getSsid();
	}
	
	public String getAppId(){
		return UniqueId.getInstance(CccomicApp.getInstance().getApplicationContext()).getAppId();
	}
	
	public UserVO.User getUser(){
		
		if ( mSetting == null || mSetting.getUid() < 0 )
			return null;

		// Builds a new user object from the current settings on every call.
		return new UserVO().getUser( mSetting.getUid(),
				mSetting.getSsid(),
				mSetting.getUserName(),
				mSetting.getNickName(),
				mSetting.getThumb(),
				mSetting.getRole(),
				mSetting.getGender() );
	}
}
