/*
 * Shows the replies to one comment in a pull-to-refresh list usable from both ends, fed from
 * ReplyData.getInstance().replyVO, which has the same CommentVO type as the comment list. The
 * adapter reads that shared object on every call, so after it changes the owner must call refresh
 * or resetAdapter to redraw. Rows show nickname, time, content and avatar, with no reply count,
 * and reuse views through a holder in the row's tag.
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
import com.ralnozo.app.data.comment.ReplyData;
import com.ralnozo.app.struct.CommentVO;
import com.ralnozo.app.ui.common.AvatarImage;
import com.ralnozo.app.ui.common.TimeTextView;

//回复列表
public class ReplyListView extends PullToRefreshListView
{
	/**
	 * Set by resetAdapter from initView, which every constructor calls.
	 */
	private MyAdapter myAdapter=null;
	
	public ReplyListView(Context context,Mode mode,AnimationStyle style)
	{
		super(context,mode,style);
		initView();
	}
	
	public ReplyListView(Context context,Mode mode)
	{
		super(context,mode);
		initView();
	}
	
	public ReplyListView(Context context)
	{
		super(context);
		initView();
	}
	
	public ReplyListView(Context context,AttributeSet attrs)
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
		// Enables pulling at both the top and the bottom of the list.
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
		setAdapter(myAdapter);
	}
	
	/*********************************************************************
	 * 方法功能：根据索引获取一条数据
	 * 输入参数：posi-数据位置
	 * 返回类型：回复数据
	 ********************************************************************/
	public CommentVO.CommentItem getItem(int posi)
	{
		if(myAdapter==null)
			return null;
		// The position is read through the inner ListView, so any header rows it holds are
		// counted, unlike MyAdapter.getItem.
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
			CommentVO data=ReplyData.getInstance().replyVO;
			// No replyVO means zero rows.
			return data==null?0:data.getCommentCount();
		}
		
		@Override
		public CommentVO.CommentItem getItem(int posi)
		{
			CommentVO vo=ReplyData.getInstance().replyVO;
			// Returns null when there is no replyVO or its count is below 1; getView then leaves
			// the row unfilled.
			if(vo!=null&&vo.getCommentCount()>=1)
			{
				return vo.getCommentList().get(posi);
			}
			return null;
		}
		
		@Override
		public long getItemId(int posi)
		{
			CommentVO vo=ReplyData.getInstance().replyVO;
			if(vo!=null&&vo.getCommentCount()>=1)
			{
				return vo.getCommentList().get(posi).getId();
			}
			// -1 stands for a row with no data.
			return -1;
		}
		
		@Override
		public View getView(int posi,View view,ViewGroup viewGroup)
		{
			MyItem item=null;
			if(view!=null)
			{
				// Reused rows bring their MyItem holder in the tag, so the view lookups happen
				// only for newly inflated user_reply_item rows.
				item=(MyItem)view.getTag();
			}else
			{
				view=LayoutInflater.from(getContext()).inflate(R.layout.user_reply_item,null);
				item=new MyItem();
				item.avatar=(AvatarImage)view.findViewById(R.id.replyItem_avatar);
				item.nicknameTxt=(TextView)view.findViewById(R.id.replyItem_txt0);
				item.timeTxt=(TimeTextView)view.findViewById(R.id.replyItem_txt1);
				item.contentTxt=(TextView)view.findViewById(R.id.replyItem_txt2);
				
				view.setTag(item);
			}
			CommentVO.CommentItem data=getItem(posi);
			if(item!=null&&data!=null)
			{
				// Null nickname or content becomes empty text, so no stale value from a reused row
				// remains.
				if(data.getNickname()==null)
					item.nicknameTxt.setText("");
				else
					item.nicknameTxt.setText(data.getNickname());
				
				if(data.getContent()==null)
					item.contentTxt.setText("");
				else
					item.contentTxt.setText(data.getContent());
				
				item.timeTxt.setTime(data.getPost_time());
				item.avatar.setSource(data.getUser_thumb());//设置头像信息
			}
			return view;
		}
		
		private class MyItem
		{
			public AvatarImage avatar=null;
			public TextView nicknameTxt=null;//昵称
			public TimeTextView timeTxt=null;//时间
			public TextView contentTxt=null;//内容
		}

	}
	
}
