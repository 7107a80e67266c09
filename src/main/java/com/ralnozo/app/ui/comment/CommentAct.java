/*
 * Shows the paged comment list for one comic and opens the reply screen or the comment input
 * screen from it. loadListData starts a request through CommentData, passing this activity, and
 * update later reads the shared CommentData.commentVO to pick the empty or list layout. isLoading
 * is set before each request and cleared only in update, so one request runs at a time. Pull-down
 * reloads page 0, while pull-up and reaching the last item ask for the page after the last one
 * returned.
 */
package com.ralnozo.app.ui.comment;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ralnozo.app.R;
import com.ralnozo.app.data.comment.CommentData;
import com.ralnozo.app.struct.CommentVO;
import com.ralnozo.app.ui.BaseActivity;
import com.ralnozo.app.ui.comment.sub.CommentInputAct;
import com.ralnozo.app.ui.comment.sub.CommentListView;
import com.ralnozo.app.util.ReplaceUtil;

/**
 * 评论-评论列表
 * 
 */
public class CommentAct extends BaseActivity{
	/**
	 * Indexes accepted by openView; any other value leaves both layouts as they are.
	 */
	private static final int VIEW_EMPTY = 0;
	private static final int VIEW_LIST = 1;
	
	/**
	 * Stays 0 when the intent has no comicId extra, and then the write button does nothing because
	 * it needs comicId > 0.
	 */
	private int comicId = 0;
	private String comicName = "";
	
	/**
	 * Page number taken from the last data response, not the one requested, so next-page loads ask
	 * for this value plus one.
	 */
	private int page = 0;
	/**
	 * While true, loadListData returns at once, so pull-up and last-item events firing together
	 * send only one request.
	 */
	private boolean isLoading = false;
	private int curIndex = 0;
	private ImageView backButton = null;
	private Button inputButton = null;
	private TextView titleText = null;
	private CommentListView listView = null;
	/**
	 * Comment count from the previous data response; on page 0 it decides between rebuilding the
	 * adapter and refreshing it.
	 */
	private int lastCount = 0;
	
	@Override
	protected void initView() {
		this.setContentView(R.layout.user_comment);
		
		//获取数据
		Intent intent = this.getIntent();
		this.comicId = intent.getIntExtra("comicId", 0);
		this.comicName = intent.getStringExtra("comicName");
		
		//标题
		this.titleText = (TextView)this.findViewById(R.id.comment_txt_0);
		String prompt = this.getResources().getString(R.string.comment_txt_1);
		this.titleText.setText(ReplaceUtil.replace(prompt, this.comicName));
		
		//按钮
		OnClickHandler clickHandler = new OnClickHandler();
		this.backButton = (ImageView)this.findViewById(R.id.comment_btn_0);
		this.backButton.setOnClickListener(clickHandler);
		
		this.inputButton = (Button)this.findViewById(R.id.comment_btn_1);
		this.inputButton.setOnClickListener(clickHandler);
		
		//评论列表
		this.listView = (CommentListView)this.findViewById(R.id.comment_gridView);
		this.listView.setOnItemClickListener(new OnClickItemHandler());
		this.listView.setOnRefreshListener(new OnRefreshHandler());
		this.listView.setOnLastItemVisibleListener(new OnLastHandler());

		//加载数据
		this.loadListData(0, false);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only result code 10 from a child started here reloads page 0; ReplyAct passes this code
		// on after a reply is posted.
		if(resultCode == 10){
			this.loadListData(0, false);
		}
	}
	
	/**
	 * 加载评论数据
	 * @param page
	 * @param isKeepOldData
	 */
	private void loadListData(int page, boolean isKeepOldData){
		if(this.isLoading){
			return;
		}
		
		if(page < 0){
			page = 0;
		}
		
		// Pull and scroll loads keep the current rows and skip the dialog; update hides the dialog
		// either way.
		if(isKeepOldData == false){
			this.showLoading(R.string.comment_txt_5);
		}
		this.isLoading = true;
		CommentData.getInstance().getComment(this, this.comicId, page);
	}
	
	@Override
	public void update(String dispatchType, Object object) {
		// Runs before any status check, so a null or failed result still releases the load guard
		// and stops the pull indicator.
		this.hideLoading();
		this.isLoading = false;
		this.listView.onRefreshComplete();
		
		CommentVO commentVO = CommentData.getInstance().commentVO;
		
		// A null result shows the empty layout and keeps page and lastCount unchanged.
		if(commentVO == null){
			this.openView(VIEW_EMPTY);
			return;
		}
		
		// Statuses 1 and 2002 change neither page, count nor layout; only other statuses are
		// handled as data.
		switch(commentVO.getStatus()){
		case 1:
			break;
		case 2002:
			this.showPrompt(R.string.comment_prompt_0);
			break;
		default:
			this.page = commentVO.getPage();//更新当前页码
			
			int curCount = commentVO.getCommentCount();
			if(curCount == 0){
				this.openView(VIEW_EMPTY);
				
			}else{
				this.openView(VIEW_LIST);
				// Example: first load with lastCount 0 and 20 comments rebuilds the adapter; a
				// pull-down returning 20 again only refreshes, as does any later page.
				if(this.page == 0 && this.lastCount != curCount){//首页
					this.listView.resetAdapter();
					
				}else{
					this.listView.refresh();
				}
			}
			
			// Saved even when the count is 0, so a later page 0 with comments rebuilds the
			// adapter.
			this.lastCount = curCount;
			break;
		}
	}
	
	/**
	 * 页面切换
	 * @param index
	 */
	private void openView(int index){
		LinearLayout emptyView = (LinearLayout)this.findViewById(R.id.comment_view_0);
		LinearLayout listLayout = (LinearLayout)this.findViewById(R.id.comment_view_1);
		
		switch(index){
			case VIEW_EMPTY://空
				this.curIndex = VIEW_EMPTY;
				emptyView.setVisibility(View.VISIBLE);
				listLayout.setVisibility(View.GONE);
				break;
				
			case VIEW_LIST://列表
				this.curIndex = VIEW_LIST;
				emptyView.setVisibility(View.GONE);
				listLayout.setVisibility(View.VISIBLE);
				break;
		}
	}
	
	private class OnClickHandler implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.comment_btn_0://返回
					CommentAct.this.finish();
					break;
				case R.id.comment_btn_1://写评论
					if(CommentAct.this.comicId > 0){
						Intent intent = new Intent(CommentAct.this, CommentInputAct.class);
						intent.putExtra("title", CommentAct.this.comicName);
						intent.putExtra("comicId", CommentAct.this.comicId);
						intent.putExtra("type", CommentInputAct.TYPE_COMMENT);
						CommentAct.this.startActivityForResult(intent, 0);
					}
					break;
			}
		}
	}
	
	private class OnClickItemHandler implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(CommentAct.this.getBaseContext(), ReplyAct.class);
			// ReplyAct looks this id up in CommentData.commentVO, so it only finds comments
			// present in the currently loaded data.
			intent.putExtra("id", CommentAct.this.listView.getItem(position).getId());
			CommentAct.this.startActivityForResult(intent, 0);
		}
	}
	
	private class OnRefreshHandler implements PullToRefreshBase.OnRefreshListener2<ListView>{
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			//下拉刷新
			CommentAct.this.loadListData(0, true);
		}
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Same request as the last-item handler; the isLoading guard drops whichever comes
			// second.
			CommentAct.this.loadListData(CommentAct.this.page + 1, true);
		}
	}
	
	private class OnLastHandler implements PullToRefreshBase.OnLastItemVisibleListener{
		@Override
		public void onLastItemVisible() {
			CommentAct.this.loadListData(CommentAct.this.page + 1, true);
		}
	}
}
