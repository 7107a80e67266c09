/*
 * Sends comment-list and new-comment requests for a comic through the inherited get and post
 * helpers, and keeps the fetched list in one shared instance reached through getInstance.
 * getComment asks for top-level comments, with root and parent both 0. Its handler merges each
 * successful page into commentVO and stamps it with the comic id passed as client data. doComment
 * posts a top-level comment with the uid and ssid read from Setting, and hands the parsed
 * BaseResult to the view.
 */
package com.ralnozo.app.data.comment;

import com.loopj.android.http.RequestParams;
import com.ralnozo.app.data.BaseData;
import com.ralnozo.app.data.BaseResponseHandler;
import com.ralnozo.app.struct.BaseResult;
import com.ralnozo.app.struct.CommentVO;
import com.ralnozo.app.ui.BaseActivity;
import com.ralnozo.app.util.Setting;

import org.apache.http.Header;

/**
 * 评论数据操作模型
 * 
 */

public class CommentData extends BaseData {
	/**
	 * Created on the first getInstance call; the null check has no locking.
	 */
	private static CommentData instance = null;
	/**
	 * Pages build up here one after another. Nothing in this class clears it, so a later list,
	 * even for another comic, is appended unless a caller first sets it to null.
	 */
	public CommentVO commentVO;
	private Setting setting = null;

	public static CommentData getInstance() {
		if (null == instance) {
			instance = new CommentData();
		}
		return instance;
	}

	/**
	 * 获取评论列表
	 * 
	 * @param act
	 * @param cId
	 * @param page
	 */
	public void getComment(BaseActivity act, int cId, int page) {
		String api = "http://api.example:21889/android/comment/getCommentList";

		RequestParams params = new RequestParams();
		params.put("comicid", cId);
		params.put("root_id", 0);
		params.put("parent_id", 0);
		// Caller pages start at 0 while the request is one-based, so page 0 asks the server for
		// page 1; the key below keeps the caller's value.
		params.put("page", page + 1);
		params.put("pagesize", 30);

		// For cId 12 and page 0 the key is "CommentData_GetComment_12_0".
		String key = "CommentData_GetComment_" + cId + "_" + page;
		// cId goes in as client data so onSuccess can stamp it on the merged list.
		this.getRequest(api, key, params, new OnGetCommentResponseHandler(
				"GET_COMMENT", act, cId));
	}

	/**
	 * 发表评论
	 * 
	 * @param act
	 * @param cId
	 * @param msg
	 */
	public void doComment(BaseActivity act, long cId, String msg) {
		// Setting is built once from the first activity passed in and reused on every later call.
		if (this.setting == null) {
			this.setting = new Setting(act);
		}
		int uid = this.setting.getUid();
		String ssid = this.setting.getSsid();
		String api = "http://api.example:21889/android/comment/addComment";

		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("ssid", ssid);
		params.put("comicid", cId);
		params.put("parent_id", 0);
		params.put("content", msg);

		this.postRequest(api, null, params, new OnCommentResponseHandler(
				"COMMENT", act));
	}

	/**
	 * 评论回调
	 * 
	 */
	private class OnCommentResponseHandler extends BaseResponseHandler {

		public OnCommentResponseHandler(String apiType, BaseActivity act) {
			super(apiType, act);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			this.noticeFailPrompt();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			BaseResult vo = (BaseResult) parseGosn(BaseResult.class,
					responseString);
			this.noticeView(vo);
		}
	}

	/**
	 * 获取评论回调
	 * 
	 */
	private class OnGetCommentResponseHandler extends BaseResponseHandler {

		public OnGetCommentResponseHandler(String apiType, BaseActivity act,
				Object clentData) {
			super(apiType, act, clentData);
		}

		public OnGetCommentResponseHandler(String apiType, BaseActivity act) {
			super(apiType, act);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			this.noticeFailPrompt();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			CommentVO vo = (CommentVO) parseGosn(CommentVO.class, responseString);
			if (vo.getStatus() == 0) {
				// The first successful page becomes the list. Later pages append their data and
				// set status to 0, and a page with null data leaves the entries unchanged.
				if (commentVO == null) {
					commentVO = vo;
				} else {
					if (vo.getData() == null) {
						commentVO.setStatus(vo.getStatus());
					} else {
						commentVO.setStatus(vo.getStatus());
						commentVO.addCommentData(vo.getData());
					}
				}
				// The client data is the int cId boxed to Integer, so this cast matches it.
				commentVO.comicId = (Integer) this.getClentData();
			}

			// The view is notified after every parsed response, including a nonzero status where
			// the list is left untouched.
			this.noticeView();
		}
	}
}
