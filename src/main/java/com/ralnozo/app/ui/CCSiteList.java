/*
 * Vertical view that lists the sources of one comic in a NoScrollListView and highlights the
 * source the reader last used. setData stores the comic id and the source list, then builds a new
 * SiteListAdapter. That adapter loads the read history for the comic id once, in its constructor.
 * Row clicks go to the OnClickItemListener set by the caller. A row with no item shows a toast
 * instead.
 */
package com.ralnozo.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.app.R;
import com.ralnozo.app.db.ReadHistoryDb;
import com.ralnozo.app.db.ReadHistoryDb.ReadHisthoryDbExcetion;
import com.ralnozo.app.struct.ComicInfo.Comic;
import com.ralnozo.app.struct.ComicInfo.Comic.ComicSrc;
import com.ralnozo.app.struct.ComicReadHistory;
import com.ralnozo.app.ui.common.NoScrollListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CCSiteList extends LinearLayout
{
    private int comicId;
    private NoScrollListView sitelist;
    private SiteListAdapter mAdapter = null;
    private OnClickItemListener mOnClickItemListener;
    private ArrayList<Comic.ComicSrc> mComicSrcs;

    public CCSiteList(Context context)
    {
        super(context);
        initView();
    }

    public CCSiteList(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView();
    }
    
    public CCSiteList(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    public CCSiteList(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }
    
    private void initView()
    {
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.setOrientation(LinearLayout.VERTICAL);   
        // Inflated with a null root, so the layout's root parameters are dropped; addView then
        // adds it with default parameters.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.cc_comic_site_list, null);
        sitelist = (NoScrollListView)view.findViewById(R.id.sitelist);
        this.addView(view);
        sitelist.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The item comes from the adapter's getItem, which returns null for an
                // out-of-range position, hence the check.
                Comic.ComicSrc comicSrc = (Comic.ComicSrc)sitelist.getItemAtPosition(position);
                if (comicSrc == null)
                {
                    Toast toast = Toast.makeText(getContext(), "无法获取站点参数!", Toast.LENGTH_SHORT);
                    toast.show();
                }else
                {
                    // With no listener set, a valid row click is ignored.
                    if (mOnClickItemListener != null)
                    {
                        mOnClickItemListener.OnClick(comicSrc);
                    }
                }
            }
        }); 
    }
    
    public void setOnClickItemListener(OnClickItemListener clickItemListener)
    {
        this.mOnClickItemListener = clickItemListener;
    }
    
    /**
     * Returns false for a null list and leaves the previous data and adapter in place. Otherwise
     * the adapter is replaced on every call, and an empty list shows no rows.
     */
    public boolean setData(int comicId, ArrayList<ComicSrc> comicSrcs)
    {
        boolean rc = false;
        if (comicSrcs == null)
        {
            rc = false;
        }else
        {
            // comicId must be set before the adapter is created, because the adapter constructor
            // reads it to look up the history.
            this.comicId = comicId;
            this.mComicSrcs = comicSrcs;
            mAdapter = new SiteListAdapter(this.mComicSrcs);
            sitelist.setAdapter(mAdapter);
            rc = true;
        }
        return rc;
    }
    
    public static interface OnClickItemListener
    {
        void OnClick(Comic.ComicSrc srcInfo);
    }

    private class SiteListAdapter extends BaseAdapter 
    {

        /**
         * Holds the same list object as mComicSrcs; it is not copied.
         */
        private ArrayList<Comic.ComicSrc> list = null;
        /**
         * Stays null when the lookup throws. In that case no row gets the read background.
         */
        private ComicReadHistory mReadHistory = null;
        
        private class ViewHolder{  
            TextView charpter_title;
            TextView site_title;
            TextView updatetime;  
        } 
        
        public SiteListAdapter(ArrayList<Comic.ComicSrc> list)
        {
            this.list = list;
            
            try
            {
                // Read once per setData, so history written later shows only after setData is
                // called again.
                mReadHistory = ReadHistoryDb.getInstance(CCSiteList.this.getContext()).getHistory(comicId);
            }catch (ReadHisthoryDbExcetion e)
            {
                mReadHistory = null;
            }
        }

        @Override
        public int getCount() 
        {
            return list.size();
        }

        @Override
        public Comic.ComicSrc getItem(int position) 
        {
            Comic.ComicSrc item = null;
            // An index outside the list yields null instead of an exception.
            try{
                item = list.get(position);
            }catch (IndexOutOfBoundsException e){
            }
            
            return item;
        }

        @Override
        public long getItemId(int position) 
        {
            ComicSrc item = getItem(position);
            // Rows with no item report id 0.
            return (item != null)? (item.getId()):0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            // A new row inflates its views and caches them in a ViewHolder tag. A recycled row
            // reuses the holder and skips the lookups.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(CCSiteList.this.getContext()).inflate(R.layout.cc_comic_sitelist_unit, null); 
                holder = new ViewHolder(); 
                holder.charpter_title = (TextView) convertView.findViewById(R.id.charpter_title); 
                holder.site_title = (TextView) convertView.findViewById(R.id.site_title); 
                holder.updatetime = (TextView) convertView.findViewById(R.id.updatetime); 
                convertView.setTag(holder);                 
            }else{
                holder = (ViewHolder) convertView.getTag();
            } 
            
            ComicSrc item = getItem(position); 
            if (item != null)
            {
                holder.site_title.setText(item.getTitle());
                String charpter_title = item.getLastCharpterTitle();
                // A null chapter title shows an empty label rather than the prefix alone.
                holder.charpter_title.setText((charpter_title == null)? "":("最新更新："+charpter_title));
                long last_update_time = item.getLastCharpterUpdateTime();
                String dateStr = "";
                if (last_update_time > 0)  // format the update time only if it is valid.
                {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    // The stored time is in seconds; the long multiplication gives milliseconds,
                    // for example 86400 becomes 86400000. It is then formatted as a date in the
                    // default time zone.
                    Date tmpDate = new Date(last_update_time*1000);
                    dateStr = df.format(tmpDate);
                }
                holder.updatetime.setText(dateStr);

                // Even rows get the read or alternate background by parity. Odd rows that are not
                // the read source get none, also when the row is recycled from another position.
                if (mReadHistory != null && (mReadHistory.getComicSrcId() == item.getId()))
                {
                    if (position %2 == 0)
                    {
                        convertView.setBackgroundResource(R.drawable.charpterlist_db_readed_status);
                    }else
                    {
                        convertView.setBackgroundResource(R.drawable.charpterlist_readed_status);
                    }
                }else if (position %2 == 0)
                {
                    convertView.setBackgroundResource(R.drawable.charpterlist_item_select_double_status);
                }else
                {
                    convertView.setBackgroundResource(0);
                }
            }
            
            return convertView;
        }
        
    }
}
