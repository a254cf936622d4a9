/*
 * Settings screen with one switch that lets the current account follow the sensor orientation or
 * stay in portrait. The switch starts from the stored setting read through MXAPI. Each toggle
 * writes the new value back and applies the matching requested orientation to this activity at
 * once. Account id 0 is used when no user is logged in.
 */
package com.welbefen.client.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.welbefen.client.R;
import com.welbefen.client.RootActivity;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;

public class OpenHorizontalScreenActivity extends RootActivity{
	
	private Switch open_horizontal_screen_on;
	private ImageButton backButton = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.open_horizontal_screen);
		init();
		
	}
	
	private void init(){
		
		TextView title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText(R.string.open_horizontal_screen_on);
		backButton = (ImageButton) findViewById(R.id.title_left_button);
		open_horizontal_screen_on = (Switch) findViewById(R.id.mx_system_setting_open_horizontal_screen_on);
		
		// Stays 0 when currentUser() is null, so the setting is then read and written under id 0.
		int currentAccountID = 0;
		final MXCurrentUser currentUser = MXAPI.getInstance(OpenHorizontalScreenActivity.this).currentUser();
		if(currentUser != null) {
			currentAccountID = currentUser.getAccountId();
		}
		// The Boolean is unboxed in the if below, so getScreenOrientation must not return null.
		Boolean sameOrientation = MXAPI.getInstance(this).getScreenOrientation(this,currentAccountID);
		if (sameOrientation) {
			open_horizontal_screen_on.setChecked(true);
		} else {
			open_horizontal_screen_on.setChecked(false);
		}
		// Copied into a final local so the anonymous listener can capture it.
		final int finalCurrentAccountID = currentAccountID;
		open_horizontal_screen_on
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						if (isChecked) {
							MXAPI.getInstance(OpenHorizontalScreenActivity.this).setScreenOrientation(OpenHorizontalScreenActivity.this,finalCurrentAccountID,true);
							// SENSOR lets this screen rotate at once, while the stored flag covers
							// later screens.
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						} else {
							MXAPI.getInstance(OpenHorizontalScreenActivity.this).setScreenOrientation(OpenHorizontalScreenActivity.this,finalCurrentAccountID,false);
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                    }
                });
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:{
				finish();
            }
            break;
        }
        // Returns false for every key, back included, after calling finish().
        return false;
    }

}
