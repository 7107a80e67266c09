/*
 * Shows the comic comment list in a pull-to-refresh list that can be pulled from both ends. The
 * adapter keeps no copy of the data: each of its calls reads CommentData.getInstance().commentVO
 * afresh, so whoever changes that shared object must call refresh, or resetAdapter for a new
 * adapter, to redraw. Rows show nickname, time, reply count, content and avatar, and reuse their
 * views through a holder kept in each row's tag.
 */
package com.ralnozo.app.ui.comment.sub;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnozo.app.R;
import com.ralnozo.app.data.comment.CommentData;
import com.ralnozo.app.struct.CommentVO;
import com.ralnozo.app.ui.common.AvatarImage;
import com.ralnozo.app.ui.common.TimeTextView;
import com.ralnozo.app.util.ReplaceUtil;

//评论列表
public class CommentListView extends PullToRefreshListView
{
	/**
	 * Created by resetAdapter from initView, which every constructor calls, so it is set once
	 * construction ends.
	 */
	private MyAdapter myAdapter=null;
	
	public CommentListView(Context context,Mode mode,AnimationStyle style)
	{
		super(context,mode,style);
		initView();
	}
	
	public CommentListView(Context context,Mode mode)
	{
		super(context,mode);
		initView();
	}
	
	public CommentListView(Context context)
	{
		super(context);
		initView();
	}
	
	public CommentListView(Context context,AttributeSet attrs)
	{
		super(context,attrs);
		initView();
	}
	

	/*********************************************************************
	 * 方法功能：初始化视图
	 * 输入参数：无
	 * 返回类型：无
	 ********************************************************************/
	private void initView()
	{
		// Mode.BOTH enables pulling at both the top and the bottom of the list.
		setMode(Mode.BOTH);
		resetAdapter();
	}
	
	/*********************************************************************
	 * 方法功能：刷新数据
	 * 输入参数：无
	 * 返回类型：无
	 ********************************************************************/
	public void refresh()
	{
		myAdapter.notifyDataSetChanged();
	}
	
	/*********************************************************************
	 * 方法功能：重置适配器
	 * 输入参数：无
	 * 返回类型：无
	 ********************************************************************/
	public void resetAdapter()
	{
		myAdapter=new MyAdapter();
		// Setting a new adapter makes the list rebuild its rows from the current commentVO.
		setAdapter(myAdapter);
	}
	
	/*********************************************************************
	 * 方法功能：根据索引获取一条数据
	 * 输入参数：posi-数据位置
	 * 返回类型：评论数据
	 ********************************************************************/
	public CommentVO.CommentItem getItem(int posi)
	{
		if(myAdapter==null)
			return null;
		// Reads through the inner ListView, so the position counts any header rows that list
		// holds, unlike MyAdapter.getItem, which indexes the comment list directly.
		return (CommentVO.CommentItem)getRefreshableView().getItemAtPosition(posi);
	}
	
	/*********************************************************************
	 * 类说明：适配器
	 ********************************************************************/
	private class MyAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			CommentVO data=CommentData.getInstance().commentVO;
			// A missing commentVO yields an empty list rather than an error.
			return data==null?0:data.getCommentCount();
		}
		
		@Override
		public CommentVO.CommentItem getItem(int posi)
		{
			CommentVO vo=CommentData.getInstance().commentVO;
			// Returns null when there is no commentVO or its count is below 1, and getView then
			// skips filling the row.
			if(vo!=null&&vo.getCommentCount()>=1)
			{
				return vo.getCommentList().get(posi);
			}
			return null;
		}
		
		@Override
		public long getItemId(int posi)
		{
			CommentVO vo=CommentData.getInstance().commentVO;
			if(vo!=null&&vo.getCommentCount()>=1)
			{
				return vo.getCommentList().get(posi).getId();
			}
			// -1 is the id used when there is no data.
			return -1;
		}
		
		@Override
		public View getView(int posi,View view,ViewGroup viewGroup)
		{
			MyItem item=null;
			// A recycled row already carries its MyItem holder in its tag, so the findViewById
			// lookups run only when a new row is inflated.
			if(view!=null)
			{
				item=(MyItem)view.getTag();
			}else
			{
				view=LayoutInflater.from(getContext()).inflate(R.layout.user_comment_item,null);
				item=new MyItem();
				item.avatar=(AvatarImage)view.findViewById(R.id.commentItem_img0);
				item.nicknameTxt=(TextView)view.findViewById(R.id.commentItem_txt0);
				item.timeTxt=(TimeTextView)view.findViewById(R.id.commentItem_txt1);
				item.replyCountTxt=(TextView)view.findViewById(R.id.commentItem_txt2);
				item.contentTxt=(TextView)view.findViewById(R.id.commentItem_txt3);
				view.setTag(item);
			}
			CommentVO.CommentItem data=getItem(posi);
			if(item!=null&&data!=null)
			{
				// Null nickname or content is set as empty text, so a reused row shows no stale
				// value.
				if(data.getNickname()==null)item.nicknameTxt.setText("");
				else item.nicknameTxt.setText(data.getNickname());
				
				if(data.getContent()==null)item.contentTxt.setText("");
				else item.contentTxt.setText(data.getContent());
				
				item.timeTxt.setTime(data.getPost_time());

				//回复数量
				String text=getResources().getString(R.string.comment_txt_2);
				// The comment_txt_2 template is filled with the reply count through
				// ReplaceUtil.replace.
				item.replyCountTxt.setText(ReplaceUtil.replace(text,data.getReply_no()));
				
				item.avatar.setSource(data.getUser_thumb());//设置头像信息
			}
			return view;
		}
		
		private class MyItem
		{
			public AvatarImage avatar=null;
			public TextView nicknameTxt=null;//昵称
			public TimeTextView timeTxt=null;//时间
			public TextView replyCountTxt=null;//回复数
			public TextView contentTxt=null;//内容
		}

	}
	
}
