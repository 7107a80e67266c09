/*
 * Fetches and posts replies under one comment, mirroring the comment model but with a root id on
 * reads and a parent id on writes. getReply requests the list for root rId of comic cId. Its
 * handler merges each successful page into the shared replyVO and records the comic id. doReply
 * posts the content under parent pId using the uid and ssid from a lazily built Setting, and
 * passes the parsed BaseResult to the view.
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
 * 回复数据操作模型
 * 
 */

public class ReplyData extends BaseData {
	private static ReplyData instance = null;
	/**
	 * Holds replies across pages and across root comments. Nothing here resets it, so switching to
	 * another root appends to the old list unless replyVO is set to null first.
	 */
	public CommentVO replyVO = null;
	private Setting setting = null;

	public static ReplyData getInstance() {
		if (null == instance) {
			instance = new ReplyData();
		}
		return instance;
	}

	public void getReply(BaseActivity act, int cId, long rId, int page) {
		String api = "http://api.example:21889/android/comment/getCommentList";

		RequestParams params = new RequestParams();
		params.put("comicid", cId);
		params.put("root_id", rId);
		params.put("parent_id", 0);
		// Zero-based caller page, one-based request: page 2 sends 3.
		params.put("page", page + 1);
		params.put("pagesize", 30);

		// For cId 5, rId 40 and page 0 the key is "ReplyData_getReply_5_40_0", so each root gets
		// its own keys.
		String key = "ReplyData_getReply_" + cId + "_" + rId + "_" + page;
		this.getRequest(api, key, params, new OnGetReplyResponseHandler(
				"GET_REPLY", act, cId));
	}

	public void doReply(BaseActivity act, int cId, long pId, String msg) {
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
		// Unlike doComment, parent_id carries the target id here, which places the new reply under
		// that comment.
		params.put("parent_id", pId);
		params.put("content", msg);

		this.postRequest(api, null, params, new OnReplyResponseHandler(
				"REPLY", act));
	}

	/**
	 * 评论回复回调
	 * 
	 */
	private class OnReplyResponseHandler extends BaseResponseHandler {

		public OnReplyResponseHandler(String apiType, BaseActivity act) {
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
	 * 评论回复列表 回调
	 * 
	 */
	private class OnGetReplyResponseHandler extends BaseResponseHandler {

		public OnGetReplyResponseHandler(String apiType, BaseActivity act,
				Object clentData) {
			super(apiType, act, clentData);
		}

		public OnGetReplyResponseHandler(String apiType, BaseActivity act) {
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
				// Same merge as the comment list: the first page is assigned, later pages are
				// appended, and null data only resets the status.
				if (replyVO == null) {
					replyVO = vo;
				} else {
					if (vo.getData() == null) {
						replyVO.setStatus(vo.getStatus());
					} else {
						replyVO.setStatus(vo.getStatus());
						replyVO.addCommentData(vo.getData());
					}
				}
				// cId was boxed from an int when the handler was built, so the Integer cast holds.
				replyVO.comicId = (Integer) getClentData();
			}
			this.noticeView();
		}
	}
}
