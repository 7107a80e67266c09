/*
 * Role picker: each of five image buttons stores a role number from 0 to 4 in Setting. The screen
 * then closes and starts CCMainAct with a slide transition. The back button only closes the
 * screen, without changing the role or opening the main screen. The Setting instance is created in
 * onCreate, before any click can use it.
 */
package com.ralnozo.app.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.ralnozo.app.R;
import com.ralnozo.app.ui.BaseActivity;
import com.ralnozo.app.ui.CCMainAct;
import com.ralnozo.app.util.Setting;

public class RoleAct extends BaseActivity {
	private Setting mSetting = null;
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Ids not listed here fall through to the same close-and-open path as a role button
			// and leave the role unchanged.
			switch (v.getId()) {
			
			case R.id.btn0:
				mSetting.setRole(0);
				break;
				
			case R.id.btn1:
				mSetting.setRole(1);
				break;
			case R.id.btn2:
				mSetting.setRole(2);
				break;
			case R.id.btn3:
				mSetting.setRole(3);
				break;
			case R.id.btn4:
				mSetting.setRole(4);;
				break;

			case R.id.backBtn:
				finish();
				// Returns instead of breaking, so the navigation below is skipped.
				return;
				
			default:
				break;
			}
			
			finish();
			startActivity(new Intent(RoleAct.this, CCMainAct.class));
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.role);
				
		mSetting = new Setting(this);
		
		ImageButton btn0 = (ImageButton)findViewById(R.id.btn0);
		btn0.setOnClickListener(mClickListener);
		
		ImageButton btn1 = (ImageButton)findViewById(R.id.btn1);
		btn1.setOnClickListener(mClickListener);
		
		ImageButton btn2 = (ImageButton)findViewById(R.id.btn2);
		btn2.setOnClickListener(mClickListener);
		
		ImageButton btn3 = (ImageButton)findViewById(R.id.btn3);
		btn3.setOnClickListener(mClickListener);
		
		ImageButton btn4 = (ImageButton)findViewById(R.id.btn4);
		btn4.setOnClickListener(mClickListener);
		
		ImageButton backBtn = (ImageButton)findViewById(R.id.backBtn);
		backBtn.setOnClickListener(mClickListener);
	}
}
