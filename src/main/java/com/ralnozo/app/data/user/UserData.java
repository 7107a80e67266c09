/*
 * Holds the signed-in user's state and sends the account requests: user lookup, email check,
 * login, registration and three profile edits. Each request goes through the inherited get or post
 * helper with its own private handler. Successful login and registration parse a UserVO into
 * userVO, set isLogin from its status, and copy name, nickname, thumb, uid and ssid into Setting.
 * The edit handler patches userVO and saves nickname and thumb again. destroy clears memory and
 * the stored credentials and broadcasts the same collection-change intent that a login response
 * sends.
 */
package com.ralnozo.app.data.user;

import android.content.Intent;

import com.loopj.android.http.RequestParams;
import com.ralnozo.app.R;
import com.ralnozo.app.data.BaseData;
import com.ralnozo.app.data.BaseResponseHandler;
import com.ralnozo.app.struct.BaseResult;
import com.ralnozo.app.struct.CheckUserVO;
import com.ralnozo.app.struct.UserVO;
import com.ralnozo.app.ui.BaseActivity;
import com.ralnozo.app.util.Setting;
import com.ralnozo.app.util.UniqueId;

import java.io.InputStream;

import org.apache.http.Header;

/**
 * 用户数据操作类
 * 
 * 
 */

public class UserData extends BaseData {

	private static UserData instance = null;
	public UserVO userVO = null;
	public CheckUserVO checkUserVO = null;
	/**
	 * Set by the login, register and getUser responses and by getUserSuccess; cleared by destroy
	 * and by a failed login; read from outside only through isLogin().
	 */
	private boolean isLogin = false;

	public static UserData getInstance() {
		if (null == instance) {
			instance = new UserData();
		}
		return instance;
	}

	public boolean isLogin() {
		// Both must hold, so a true flag with no loaded user still counts as signed out.
		return (isLogin && userVO != null);
	}

	public void getUserSuccess(UserVO vo) {
		this.userVO = vo;
		// A null vo or a nonzero status both leave the user signed out.
		this.isLogin = (vo != null && vo.getStatus() == 0);
	}

	public void destroy(BaseActivity act) {
		this.userVO = null;
		this.isLogin = false;
		Setting setting = new Setting(act);
		// Overwrites the stored uid with -1 and the ssid with null, so Setting no longer holds the
		// old session values that doComment and doReply read.
		setting.saveUid(-1);
		setting.saveSsid(null);
		// Same action string the login handler sends, so listeners hear about both sign-in and
		// sign-out.
		Intent intent = new Intent("com.mycollect.data.change");
		act.sendBroadcast(intent);
	}

	private void saveUserInfo(BaseActivity act, String userName,
			String nickName, String thumb) {
		// Skipped when no user is loaded. uid and ssid come from userVO's data rather than from
		// arguments, so userVO.getData() must be non-null here.
		if (this.userVO != null) {
			Setting setting = new Setting(act);
			setting.saveUserName(userName);
			setting.saveNickName(nickName);
			setting.saveThumb(thumb);
			setting.saveUid(this.userVO.getData().getUid());
			setting.saveSsid(this.userVO.getData().getSsid());
		}
	}

	/**
	 * 用户个人信息
	 * 
	 * @param act
	 * @param uid
	 */
	public void getUser(BaseActivity act, int uid) {
		String api = "http://api.example:21889/android/user/getUserInfo";

		RequestParams params = new RequestParams();
		params.put("uid", uid);

		// Keyed by uid, so uid 7 gives "UserData_getUser_7".
		String key = "UserData_getUser_" + uid;
		this.getRequest(api, key, params, new OnGetUserResponseHandler(
				"GETUSER", act));
	}

	/**
	 * 用户校验
	 * 
	 * @param act
	 * @param email
	 */
	public void checkUser(BaseActivity act, String email) {
		String api = "http://api.example:21889/android/user/checkUser";

		RequestParams params = new RequestParams();
		params.put("email", email);
		// No key is passed here, unlike getUser.
		this.getRequest(api, null, params, new OnCheckUserResponseHandler(
				"CHECKUSER", act));
	}

	/**
	 * 登录
	 * 
	 * @param act
	 * @param username
	 * @param password
	 */
	public void doLogin(BaseActivity act, String username, String password) {
		String api = "http://api.example:21889/android/user/userlogin";

		RequestParams params = new RequestParams();
		params.put("appid", UniqueId.getInstance(act).getAppId());
		params.put("email", username);
		params.put("password", password);

		// The username (sent as email) travels as client data so the handler can store it as the
		// user name.
		this.postRequest(api, null, params, new OnLoginResponseHandler("LOGIN",
				act, username));
	}

	/**
	 * 注册
	 * 
	 * @param act
	 * @param username
	 * @param password
	 * @param repassword
	 */
	public void doRegister(BaseActivity act, String username, String password,
			String repassword) {
		String api = "http://api.example:21889/android/user/register";

		RequestParams params = new RequestParams();
		params.put("appid", UniqueId.getInstance(act).getAppId());
		params.put("email", username);
		// Registration always sends the default-name string resource; it can be changed later with
		// doEditNickname.
		params.put("nickname", act.getResText(R.string.common_default_name));
		params.put("password", password);
		params.put("repassword", repassword);

		this.postRequest(api, null, params, new OnRegisterResponseHandler(
				"REGISTER", act, username));
	}

	/**
	 * 修改头像
	 * 
	 * @param act
	 * @param uid
	 * @param ssid
	 * @param avatar
	 */
	public void doEditAvatar(BaseActivity act, int uid, String ssid,
			InputStream avatar) {
		String api = "http://api.example:21889/android/user/updateUserInfo";

		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("ssid", ssid);
		params.put("appid", UniqueId.getInstance(act).getAppId());
		// Sent as a file part named cc_avatar.jpg with type image/jpg; the stream is also client
		// data, but the handler never reads it.
		params.put("user_thumb", avatar, "cc_avatar.jpg", "image/jpg");

		this.postRequest(api, null, params, new OnEditResponseHandler(
				"EDIT_AVATAR", act, avatar));
	}

	/**
	 * 修改昵称
	 * 
	 * @param act
	 * @param uid
	 * @param ssid
	 * @param nickname
	 */
	public void doEditNickname(BaseActivity act, int uid, String ssid,
			String nickname) {
		String api = "http://api.example:21889/android/user/updateUserInfo";

		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("ssid", ssid);
		params.put("appid", UniqueId.getInstance(act).getAppId());
		params.put("nickname", nickname);

		// The nickname goes in as client data so the handler can patch userVO only after the
		// server accepts the change.
		this.postRequest(api, null, params, new OnEditResponseHandler(
				"EDIT_NICKNAME", act, nickname));
	}

	/**
	 * 修改密码
	 * 
	 * @param act
	 * @param uid
	 * @param ssid
	 * @param pwd
	 * @param newpwd
	 */
	public void doEditPwd(BaseActivity act, int uid, String ssid, String pwd,
			String newpwd) {
		String api = "http://api.example:21889/android/user/updateUserInfo";

		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("ssid", ssid);
		params.put("appid", UniqueId.getInstance(act).getAppId());
		params.put("password", pwd);
		params.put("newpassword", newpwd);

		// No client data; on success the handler still saves nickname and thumb again.
		this.postRequest(api, null, params, new OnEditResponseHandler(
				"EDIT_PWD", act));
	}

	/**
	 * 编辑资料回调
	 * 
	 */
	private class OnEditResponseHandler extends BaseResponseHandler {

		public OnEditResponseHandler(String apiType, BaseActivity act) {
			super(apiType, act);
		}

		public OnEditResponseHandler(String apiType, BaseActivity act,
				Object clentData) {
			super(apiType, act, clentData);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			this.noticeFailPrompt();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			BaseResult vo = (BaseResult) UserData.this.parseGosn(
					BaseResult.class, responseString);
			// Nothing is patched or saved unless a user is loaded and the status is 0; the view is
			// notified either way.
			if (UserData.this.userVO != null && vo != null
					&& vo.getStatus() == 0) {
				// Only EDIT_NICKNAME changes userVO. EDIT_AVATAR and EDIT_PWD fall through to the
				// save with unchanged values.
				switch (this.getApiType()) {
				case "EDIT_NICKNAME":
					String nickname = (String) this.getClentData();
					UserData.this.userVO.getData().setNickname(nickname);
					break;
				case "EDIT_AVATAR":

					break;
				}
				// 保存在SP
				Setting setting = new Setting(this.getAct());
				// Writes the current nickname and thumb from userVO so Setting matches memory
				// after each accepted edit.
				setting.saveNickName(UserData.this.userVO.getData()
						.getNickname());
				setting.saveThumb(UserData.this.userVO.getData().getUser_thumb());
			}
			this.noticeView(vo);
		}
	}

	/**
	 * 注册回调
	 * 
	 */
	private class OnRegisterResponseHandler extends BaseResponseHandler {

		public OnRegisterResponseHandler(String apiType, BaseActivity act) {
			super(apiType, act);
		}

		public OnRegisterResponseHandler(String apiType, BaseActivity act,
				Object clentData) {
			super(apiType, act, clentData);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			this.noticeFailPrompt();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			// userVO is replaced even when registration is rejected, so it then holds the parsed
			// error result while isLogin is false.
			UserData.this.userVO = (UserVO) UserData.this.parseGosn(
					UserVO.class, responseString);
			if (UserData.this.userVO != null
					&& UserData.this.userVO.getStatus() == 0) {
				UserData.this.isLogin = true;
				// The client data is the email given to doRegister, stored as the user name.
				UserData.this.saveUserInfo(this.getAct(),
						(String) this.getClentData(),
						UserData.this.userVO.getData().getNickname(),
						UserData.this.userVO.getData().getUser_thumb());
			} else {
				UserData.this.isLogin = false;
			}

			this.noticeView();
		}
	}

	/**
	 * 登录回调
	 * 
	 */
	private class OnLoginResponseHandler extends BaseResponseHandler {

		public OnLoginResponseHandler(String apiType, BaseActivity act) {
			super(apiType, act);
		}

		public OnLoginResponseHandler(String apiType, BaseActivity act,
				Object clentData) {
			super(apiType, act, clentData);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			// A request failure clears the flag, but userVO keeps whatever it held before.
			UserData.this.isLogin = false;
			this.noticeFailPrompt();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			UserData.this.userVO = (UserVO) UserData.this.parseGosn(
					UserVO.class, responseString);

			// Only status 0 signs in; a status of 1, for example, leaves isLogin false and saves
			// nothing.
			UserData.this.isLogin = UserData.this.userVO != null
					&& UserData.this.userVO.getStatus() == 0;

			if (UserData.this.isLogin) {
				UserData.this.saveUserInfo(this.getAct(),
						(String) this.getClentData(),
						UserData.this.userVO.getData().getNickname(),
						UserData.this.userVO.getData().getUser_thumb());
			}

			this.noticeView();

			// notify listeners that the user's collection data changed
			Intent intent = new Intent("com.mycollect.data.change");
			// Sent after every parsed login response, whether or not sign-in succeeded.
			this.getAct().sendBroadcast(intent);
		}
	}

	/**
	 * 用户校验回调
	 * 
	 */
	private class OnCheckUserResponseHandler extends BaseResponseHandler {

		public OnCheckUserResponseHandler(String apiType, BaseActivity act) {
			super(apiType, act);
		}

		/**
		 * A failed check does nothing: no notification, and checkUserVO keeps its earlier value.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			UserData.this.checkUserVO = (CheckUserVO) UserData.this.parseGosn(
					CheckUserVO.class, responseString);
			this.noticeView();
		}
	}

	/**
	 * 获取用户信息回调
	 * 
	 */
	private class OnGetUserResponseHandler extends BaseResponseHandler {

		public OnGetUserResponseHandler(String apiType, BaseActivity act) {
			super(apiType, act);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			// Unlike the other handlers, a failure notifies the view without showing the fail
			// prompt.
			this.noticeView();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			// userVO is overwritten with the fetched user, whichever uid was asked for.
			UserData.this.userVO = (UserVO) UserData.this.parseGosn(
					UserVO.class, responseString);
			// This only raises the flag; once signed in, a nonzero status here does not sign out.
			if (UserData.this.isLogin == false) {
				UserData.this.isLogin = (UserData.this.userVO != null && UserData.this.userVO
						.getStatus() == 0);
			}
			this.noticeView();
		}
	}
}
