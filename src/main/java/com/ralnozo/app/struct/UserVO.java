package com.ralnozo.app.struct;

public class UserVO extends BaseResult {

	private User data;

	public User getData() {
		return data;
	}

	/**
	 * Builds a User from values kept on the device (Setting), for callers that have no server
	 * answer at hand.
	 */
	public User getUser(int uid, String ssid, String userName, String nickName,
			String thumb, int role, int gender) {
		User user = new User();
		user.uid = uid;
		user.ssid = ssid;
		user.userName = userName;
		user.nickname = nickName;
		user.user_thumb = thumb;
		user.role = role;
		user.gender = gender;
		return user;
	}

	/**
	 * Non-static inner class, like the other VOs' items.
	 */
	public class User {
		private int uid;
		private String ssid;
		private String userName;
		public String nickname;
		private String user_thumb;
		private int role;
		private int gender;

		public int getUid() {
			return uid;
		}

		public String getSsid() {
			return ssid;
		}

		public String getNickname() {
			return nickname;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}

		public String getUser_thumb() {
			return user_thumb;
		}

		public int getGender() {
			return gender;
		}
	}
}
