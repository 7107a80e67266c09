/*
 * Shows two ranked comic lists, a weekly likes list and a daily searches list, picked by the
 * user's stored gender. onActivityCreated styles both headers and asks RecomEditorData for one
 * rank, passing a ResponseHandler. A reply with what 0 carries a RecomRankVO, which updateView
 * spreads over both LinearLayouts. Each list keeps its existing rows and rebinds them by index,
 * inflates rows it lacks and trims the surplus. Every row shares one touch listener that tells a
 * tap from a drag and opens the comic's detail screen.
 */
package com.ralnozo.app.ui.recom;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.app.R;
import com.ralnozo.app.data.BaseDataLoader;
import com.ralnozo.app.data.ComicInfoData;
import com.ralnozo.app.data.RecomEditorData;
import com.ralnozo.app.struct.RecomRankVO;
import com.ralnozo.app.ui.CCComicInfoAct;
import com.ralnozo.app.util.AppUtil;
import com.ralnozo.app.util.DisplayUtil;
import com.ralnozo.app.util.Setting;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class EditorRecomNewFrg extends Fragment {
    private TextView mSearchTxt = null;
    private TextView mLikeTxt = null;
    private LinearLayout mSearchList = null;
    private LinearLayout mLikeList = null;
    /**
     * Scaled touch slop in pixels, the distance a finger may move and still count as a tap.
     */
    private int mTouchSlop = 0;
    /**
     * One listener serves every row of both lists, so its tap state describes only the gesture in
     * progress.
     */
    private View.OnTouchListener mItemTouchListener = new View.OnTouchListener() {
        // Y of the DOWN point in the row's own coordinates. MOVE never updates it, so drift is
        // measured from the start: with DOWN at 100 and a slop of 16, a MOVE to 110 keeps the tap
        // and a MOVE to 117 ends it.
        private float mLastY = 0.0f;
        /** Cleared once a MOVE goes past the touch slop from the DOWN point: the touch is a drag. */
        private boolean mIsTap = false;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float y = event.getY();
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    mLastY = y;
                    mIsTap = true;
                    // Pressed highlight, restored on both UP and CANCEL below.
                    v.setBackgroundResource(R.color.cc_common_comic_list_select_bg);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Once cleared, the flag stays cleared even if the finger comes back inside
                    // the slop.
                    if (Math.abs(y-mLastY) >= mTouchSlop) mIsTap = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Only an UP that never left the slop around the DOWN point is a tap; a CANCEL
                    // (the parent took the gesture) opens nothing. mTouchSlop stays 0 until
                    // onActivityCreated sets it, and no distance is below 0, so no click fires
                    // before then.
                    if (event.getAction() == MotionEvent.ACTION_UP && mIsTap && Math.abs(y-mLastY) < mTouchSlop){
                        onClick(v);
                    }
                    v.setBackgroundResource(R.color.recom_item_bg);
                    break;
            }
            // Consuming every event keeps the row receiving the rest of the gesture after DOWN.
            return true;
        }

        // Reads the comic that getItemView stored as the row's tag. A null tag or an id below 1
        // only shows a toast. Otherwise the id goes both into the intent extra and into the shared
        // ComicInfoData instance before the detail activity starts with a slide transition.
        private void onClick(View v){
            RecomRankVO.Comic vo = (RecomRankVO.Comic) v.getTag();
            if (vo != null && vo.getComicId() >=1 ){
                Intent it = new Intent(getActivity(), CCComicInfoAct.class);
                it.putExtra("comicId", vo.getComicId());
                ComicInfoData.getInstance().comicId = vo.getComicId();
                startActivity(it);
                getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            } else {
                Toast.makeText(getActivity(), "获取漫画ID失败", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to container here; the fragment framework adds the returned view itself.
        View v = inflater.inflate(R.layout.cc_recom_editor_new, container, false);
        mSearchList = (LinearLayout) v.findViewById(R.id.searchList);
        mLikeList = (LinearLayout) v.findViewById(R.id.likeList);
        mSearchTxt = (TextView) v.findViewById(R.id.searchTxt);
        mLikeTxt = (TextView) v.findViewById(R.id.likeTxt);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Setting setting = new Setting(getActivity());
        RecomEditorData recomData = new RecomEditorData(getActivity());
        // The handler holds the fragment only weakly, so a pending request does not keep it alive.
        // A reply arriving after the fragment has been detached or collected is dropped.
        ResponseHandler responseHandler = new ResponseHandler(this);

        // Gender 2 selects the girls' texts, colour and rank 2. Every other value selects the
        // boys' set and rank 1.
        int gender = setting.getGender();
        if (gender==2){ //女
            mLikeTxt.setBackgroundResource(R.color.recom_girl);
            mLikeTxt.setText("本周女生喜欢");
            mSearchTxt.setBackgroundResource(R.color.recom_girl);
            mSearchTxt.setText("今日女生搜索");
            // The rank number passed here is what getRank receives; its reply arrives in
            // ResponseHandler.handleMessage.
            recomData.getRank(2, responseHandler);
        }
        else { //男
            mLikeTxt.setBackgroundResource(R.color.recom_boy);
            mLikeTxt.setText("本周男生喜欢");
            mSearchTxt.setBackgroundResource(R.color.recom_boy);
            mSearchTxt.setText("今日男生搜索");
            recomData.getRank(1, responseHandler);
        }

        mTouchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
    }

    /**
     * Brings mLikeList into line with likes by index. With 3 rows and 5 comics, rows 0 to 2 are
     * rebound and rows 3 and 4 are inflated and appended. With 5 rows and 2 comics, rows 0 and 1
     * are rebound and the trim loop removes three. A null list removes every row at once, and an
     * empty one reaches the same result through the trim loop.
     */
    private void updateLikesRank(ArrayList<RecomRankVO.Comic> likes){
        if (likes==null) {
            mLikeList.removeAllViews();
            return;
        }

        int count = likes.size();
        int itemCount = mLikeList.getChildCount();
        View v;
        for (int i=0; i<count; ++i){
            v = null;
            if (i<itemCount) v = mLikeList.getChildAt(i);
            v = getItemView(i, likes.get(i), v, mLikeList);
            // Every row after the first gets a 10dp top margin, written into its existing layout
            // params. The first row keeps whatever margin its layout gives.
            if (i>0){
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)v.getLayoutParams();
                lp.topMargin = DisplayUtil.dip2px(getActivity(), 10);
            }
        }

        // Removes at index count each time because later children shift down. itemCount counts
        // down until only count rows remain.
        for (; count<itemCount; --itemCount){
            mLikeList.removeViewAt(count);
        }
    }

    /**
     * Same reconciliation as updateLikesRank, applied to mSearchList.
     */
    private void updateSearchRank(ArrayList<RecomRankVO.Comic> search){
        if (search==null) {
            mSearchList.removeAllViews();
            return;
        }

        int count = search.size();
        int itemCount = mSearchList.getChildCount();
        View v;

        for (int i=0; i<count; ++i){
            v = null;
            if (i<itemCount) v = mSearchList.getChildAt(i);
            v = getItemView(i, search.get(i), v, mSearchList);
            if (i>0){
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)v.getLayoutParams();
                lp.topMargin = DisplayUtil.dip2px(getActivity(), 10);
            }
        }

        for (; count<itemCount; --itemCount){
            mSearchList.removeViewAt(count);
        }
    }

    private void updateView(RecomRankVO vo){
        // A null response or null data leaves both lists untouched. A null list inside the data
        // clears only that list.
        if (vo==null || vo.getData()==null) return;
        updateLikesRank(vo.getData().getLikes());
        updateSearchRank(vo.getData().getSearch());
    }

    /**
     * Rebinds convertView when one is given. Otherwise it inflates a row and appends it to parent.
     * The callers reach this only for indexes at or past the existing child count, so the append
     * lands at index position.
     */
    private View getItemView(int position, RecomRankVO.Comic vo, View convertView, ViewGroup parent){
        if (convertView==null) {
            convertView = View.inflate(getActivity(), R.layout.cc_recom_editor_new_item, null);
            // The listener is attached only on inflation. Reused items already carry it, and
            // are already children of parent.
            convertView.setOnTouchListener(mItemTouchListener);
            parent.addView(convertView);
        }
        // onClick reads this tag; a null comic therefore makes a tap show the error toast.
        convertView.setTag(vo);

        ImageView rank = (ImageView) convertView.findViewById(R.id.rank);
        setRankIcon(position, rank);

        ImageView thumb = (ImageView) convertView.findViewById(R.id.thumb);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView author = (TextView) convertView.findViewById(R.id.author);
        TextView type = (TextView) convertView.findViewById(R.id.type);
        TextView lastCharpter = (TextView) convertView.findViewById(R.id.lastCharpter);

        // A null comic blanks every field, so a reused row shows nothing of its previous comic.
        if (vo==null) {
            thumb.setImageResource(R.drawable.default_thumb);
            title.setText("");
            author.setText("");
            type.setText("");
            lastCharpter.setText("");
        }
        else {
            if (vo.getThumb()==null) thumb.setImageResource(R.drawable.default_thumb);
            else ImageLoader.getInstance().displayImage(vo.getThumb(),
                    thumb, AppUtil.getCommonUILoptions());

            if (vo.getTitle()==null) title.setText("");
            else title.setText(vo.getTitle());

            if (vo.getAuthorName()==null) author.setText(null);
            else author.setText(vo.getAuthorName());

            if (vo.getComicType()==null) type.setText(null);
            else type.setText(vo.getComicType());

            if (vo.getLastCharpter()==null || vo.getLastCharpter().getTitle()==null)
                lastCharpter.setText("");
            else lastCharpter.setText(vo.getLastCharpter().getTitle());
        }

        return convertView;
    }

    /**
     * Positions 0 to 9 map to the icons numbered 1 to 10. Any other position leaves the
     * ImageView's current image unchanged.
     */
    private void setRankIcon(int position, ImageView rank){
        switch (position){
            case 0:
                rank.setImageResource(R.drawable.num1);
                break;
            case 1:
                rank.setImageResource(R.drawable.num2);
                break;
            case 2:
                rank.setImageResource(R.drawable.num3);
                break;
            case 3:
                rank.setImageResource(R.drawable.num4);
                break;
            case 4:
                rank.setImageResource(R.drawable.num5);
                break;
            case 5:
                rank.setImageResource(R.drawable.num6);
                break;
            case 6:
                rank.setImageResource(R.drawable.num7);
                break;
            case 7:
                rank.setImageResource(R.drawable.num8);
                break;
            case 8:
                rank.setImageResource(R.drawable.num9);
                break;
            case 9:
                rank.setImageResource(R.drawable.num10);
                break;
        }
    }

    /**
     * Built in onActivityCreated with the no-argument Handler constructor, so it is bound to the
     * main thread's looper and handleMessage runs there.
     */
    private static class ResponseHandler extends Handler {
        private WeakReference<EditorRecomNewFrg> mReference = null;

        public ResponseHandler(EditorRecomNewFrg fragment) { mReference = new WeakReference<>(fragment); }

        @Override
        public void handleMessage(Message msg) {
            EditorRecomNewFrg frg = get();
            // A page detached by now (its screen left) has no activity to build rows with.
            if (frg == null || frg.getActivity() == null) return;
            // Only what 0 is handled. Its obj must be a LoaderInfo whose server data is a
            // RecomRankVO; any other what value is ignored.
            switch (msg.what){
                case 0:
                    BaseDataLoader.LoaderInfo info = (BaseDataLoader.LoaderInfo) msg.obj;
                    frg.updateView((RecomRankVO) info.getServerData());
                    break;
            }
        }

        public EditorRecomNewFrg get(){ return mReference.get(); }
    }
}
