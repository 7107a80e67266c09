/*
 * Shows one comment from the loaded comment list together with its paged replies, and opens the
 * input screen to reply to it. The comment is looked up by the id extra in the shared
 * CommentData.commentVO, while replies are requested through ReplyData and read back from
 * ReplyData.replyVO in update. Loading follows the same isLoading guard and page rules as the
 * comment list. If the id is not found, the header stays blank and neither loading nor replying
 * runs.
 */
package com.ralnozo.app.ui.comment;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ralnozo.app.R;
import com.ralnozo.app.data.comment.CommentData;
import com.ralnozo.app.data.comment.ReplyData;
import com.ralnozo.app.struct.CommentVO;
import com.ralnozo.app.ui.BaseActivity;
import com.ralnozo.app.ui.comment.sub.CommentInputAct;
import com.ralnozo.app.ui.comment.sub.ReplyListView;
import com.ralnozo.app.ui.common.AvatarImage;
import com.ralnozo.app.ui.common.TimeTextView;
import com.ralnozo.app.util.ReplaceUtil;

/**
 * 评论-回复列表
 *
 */
public class ReplyAct extends BaseActivity{
	/**
	 * Stays null when the shared comment list is missing or has no comment with the given id;
	 * loads and replies both check it.
	 */
	private CommentVO.CommentItem comment = null;
	private ReplyListView listView = null;
	private ImageView backButton = null;
	private Button replyButton = null;
	private TextView titleText = null;
	private TextView nicknameText = null;
	private TimeTextView timeText = null;
	private TextView contentText = null;
	private TextView replyCountText = null;
	private AvatarImage avatar = null;
	/**
	 * page and lastCount track reply pages from ReplyData, with the same next-page and adapter
	 * reset rules as the comment list.
	 */
	private int page = 0;
	private boolean isLoading = false;
	private int lastCount = 0;
	
	@Override
	protected void initView() {
		this.setContentView(R.layout.user_reply);
		
		//获取数据
		Intent intent = this.getIntent();
		long id = intent.getLongExtra("id", 0);
		CommentVO commentVO = CommentData.getInstance().commentVO;
		if(commentVO != null){
			this.comment = commentVO.getCommentById(id);
		}
		
		//按钮
		OnClickHandler clickHandler = new OnClickHandler();
		this.backButton = (ImageView)this.findViewById(R.id.reply_btn_0);
		this.backButton.setOnClickListener(clickHandler);
		
		this.replyButton = (Button)this.findViewById(R.id.reply_btn_1);
		this.replyButton.setOnClickListener(clickHandler);
		
		//标题
		this.titleText = (TextView)this.findViewById(R.id.reply_txt_0);
		this.titleText.setText(this.getText(R.string.reply_txt_0));
		
		//回复列表
		this.listView = (ReplyListView)this.findViewById(R.id.reply_gridView);
		this.listView.setOnItemClickListener(new OnClickItemHandler());
		this.listView.setOnRefreshListener(new OnRefreshHandler());
		this.listView.setOnLastItemVisibleListener(new OnLastHandler());
		
		//评论
		this.nicknameText = (TextView)this.findViewById(R.id.reply_txt_1);
		this.timeText = (TimeTextView)this.findViewById(R.id.reply_txt_2);
		this.contentText = (TextView)this.findViewById(R.id.reply_txt_3);
		this.replyCountText = (TextView)this.findViewById(R.id.reply_txt_4);
		this.avatar = (AvatarImage)this.findViewById(R.id.reply_avatar);

		String url = null;
		String prompt = this.getResources().getString(R.string.reply_txt_1);
		// Without a comment the header is blanked and the reply count prompt is filled with 0.
		if(this.comment == null){
			this.nicknameText.setText("");
			this.timeText.setText("");
			this.contentText.setText("");
			this.replyCountText.setText(ReplaceUtil.replace(prompt, 0));
		}else{
			this.nicknameText.setText(this.comment.getNickname());
			this.timeText.setTime(this.comment.getPost_time());
			this.contentText.setText(this.comment.getContent());
			this.replyCountText.setText(ReplaceUtil.replace(prompt, this.comment.getReply_no()));
			url = this.comment.getUser_thumb();
		}
		
		// url is null when no comment was found.
		this.avatar.setSource(url);
		
		//加载数据
		this.loadListData(0, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Result code 10 reloads replies from page 0 with the loading dialog, and is handed on so
		// the comment list reloads the changed reply count.
		if(resultCode == 10){
			this.setResult(10);
			this.loadListData(0, false);
		}
	}

	/**
	 * 加载回复数据
	 * @param page
	 * @param isKeepOldData
	 */
	private void loadListData(int page, boolean isKeepOldData){
		CommentVO commentVO = CommentData.getInstance().commentVO;
		
		// The load guard also needs the comment and the shared list, whose comicId the request
		// uses.
		if(this.isLoading || this.comment == null || commentVO == null){
			return;
		}
		
		if(page < 0){
			page = 0;
		}
		
		if(isKeepOldData == false){
			this.showLoading(R.string.reply_txt_4);
		}
		this.isLoading = true;
		// The comic id comes from the shared comment list rather than an intent extra.
		ReplyData.getInstance().getReply(this, commentVO.comicId, this.comment.getId(), page);
	}
	
	@Override
	public void update(String dispatchType, Object object) {
		this.hideLoading();
		this.isLoading = false;
		this.listView.onRefreshComplete();
		
		CommentVO commentVO = ReplyData.getInstance().replyVO;
		
		// A null result only releases the guard; this screen has no empty layout to switch to.
		if(commentVO != null){
			switch(commentVO.getStatus()){
				case 1:
					break;
				case 2002:
					this.showPrompt(R.string.comment_prompt_0);
					break;
				default:
					this.page = commentVO.getPage();//更新当前页码
					int curCount = commentVO.getCommentCount();
					// Example: first reply page with lastCount 0 and 5 replies rebuilds the
					// adapter; a pull-down still returning 5 only refreshes.
					if(this.page == 0 && this.lastCount != curCount){//首页
						this.listView.resetAdapter();
						
					}else{
						this.listView.refresh();
					}
					
					this.lastCount = curCount;
					break;
			}
		}
	}
	
	/**
	 * 回复
	 * @param nickname
	 */
	private void onReply(String nickname){
		// parentId is always the shown comment's id, even when replying to a listed reply; only
		// the title carries that reply's nickname.
		CommentVO commentVO = CommentData.getInstance().commentVO;
		
		if(commentVO != null && this.comment != null){
			Intent intent = new Intent(this, CommentInputAct.class);
			intent.putExtra("title", nickname);
			intent.putExtra("comicId", commentVO.comicId);
			intent.putExtra("parentId", this.comment.getId());
			intent.putExtra("type", CommentInputAct.TYPE_REPLY);
			this.startActivityForResult(intent, 0);
		}
	}
	
	private class OnClickHandler implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.reply_btn_0://返回
					ReplyAct.this.finish();
					break;
				case R.id.reply_btn_1://回复
					// The button does nothing when no comment was found, since onReply would also
					// skip.
					if(ReplyAct.this.comment != null){
						ReplyAct.this.onReply(ReplyAct.this.comment.getNickname());
					}
					break;
			}
		}
	}
	
	private class OnClickItemHandler implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CommentVO.CommentItem item = ReplyAct.this.listView.getItem(position);
			
			// Taps that resolve to no item are ignored.
			if(item != null){
				ReplyAct.this.onReply(item.getNickname());
			}
		}
	}
	
	private class OnRefreshHandler implements PullToRefreshBase.OnRefreshListener2<ListView>{
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			//下拉刷新
			ReplyAct.this.loadListData(0, true);
		}
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Shares the next-page request with the last-item handler; isLoading keeps it to one
			// request.
			ReplyAct.this.loadListData(ReplyAct.this.page + 1, true);
		}
	}
	
	private class OnLastHandler implements PullToRefreshBase.OnLastItemVisibleListener{
		@Override
		public void onLastItemVisible() {
			ReplyAct.this.loadListData(ReplyAct.this.page + 1, true);
		}
	}
}
