/*
 * Lets a first-time user pick a gender. Two images and two labels share one touch listener, which
 * changes the image border while pressed. They also share one click listener, which stores 1 or 2
 * in Setting and opens RoleAct. RecomFrg reads the stored 2 to label its girls' list. The back key
 * sends the whole task to the background instead of closing this screen.
 */
package com.ralnozo.app.ui.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralnozo.app.CccomicApp;
import com.ralnozo.app.R;
import com.ralnozo.app.ui.BaseActivity;
import com.ralnozo.app.ui.common.CircleImageView;
import com.ralnozo.app.util.Setting;

public class GenderAct extends BaseActivity {
	
	private CircleImageView boy = null;
	private CircleImageView girl = null;
	private Setting mSetting = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gender);
		((CccomicApp) getApplication()).addActivity(this);
		mSetting = new Setting(this);
		boy = (CircleImageView) findViewById(R.id.boy);
		// The touch listener returns false, so the same tap still reaches the click listener.
		// Every view gets both listeners.
		boy.setOnTouchListener(mTouchListener);
		boy.setOnClickListener(mClickListener);
		TextView boyTxt = (TextView) findViewById(R.id.boyTxt);
		boyTxt.setOnTouchListener(mTouchListener);
		boyTxt.setOnClickListener(mClickListener);
		
		girl = (CircleImageView) findViewById(R.id.girl);
		girl.setOnTouchListener(mTouchListener);
		girl.setOnClickListener(mClickListener);
		TextView girlTxt = (TextView) findViewById(R.id.girlTxt);
		girlTxt.setOnTouchListener(mTouchListener);
		girlTxt.setOnClickListener(mClickListener);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
		// The repeat count check makes a held back key act once. moveTaskToBack hides the app
		// without finishing this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            moveTaskToBack(true);
            return true;
        }  
		return super.onKeyDown(keyCode, event);
	}
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The image and label of each choice share a case, so tapping either one stores the
			// same value: 1 for boy, 2 for girl.
			switch (v.getId()) {
	    	case R.id.boy:
	    	case R.id.boyTxt:
	    		mSetting.setGender(1);
	    		break;
	    	case R.id.girl:
	    	case R.id.girlTxt:
	    		mSetting.setGender(2);
	    		break;
	    	}
			// RoleAct opens after any of the four views is tapped. This activity is not finished,
			// so it stays on the back stack behind RoleAct.
			startActivity(new Intent(GenderAct.this, RoleAct.class));
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
		}
	};
	
	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (v.getId()) {
	    	case R.id.boy:
	    	case R.id.boyTxt:
	    		setBoyBg(event);
	    		break;
	    		
	    	case R.id.girl:
	    	case R.id.girlTxt:
	    		setGirlBg(event);
	    		break;
	    	}
	        return false;
		}
    };
	
    /**
     * Press shows one border colour and release sets another. Other actions leave the border as it
     * is.
     */
    private void setBoyBg(MotionEvent event){
    	switch (event.getAction()) {
    	case MotionEvent.ACTION_DOWN:
    		boy.setBorderColor(Color.rgb(0xd7,0xe4,0xe4));
			break;
		case MotionEvent.ACTION_UP:
			boy.setBorderColor(Color.rgb(0xa2,0xda,0xdb));
			break;
    	}
    }
    private void setGirlBg(MotionEvent event){
    	switch (event.getAction()) {
    	case MotionEvent.ACTION_DOWN:
    		girl.setBorderColor(Color.rgb(0xe7,0xd7,0xd7));
			break;
		case MotionEvent.ACTION_UP:
			girl.setBorderColor(Color.rgb(0xe7,0xbd,0xbf));
			break;
    	}
    }
}
