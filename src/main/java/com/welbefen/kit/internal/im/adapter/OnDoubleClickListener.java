/*
 * Detects a double tap on a message view and opens the chat detail screen for that message when
 * two touch-downs land less than 500 ms apart.
 */
package com.welbefen.kit.internal.im.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.im.ConversationChatDetailActivity;

public class OnDoubleClickListener implements View.OnTouchListener {
	private Context mContext;

	private ConversationMessage msg;

	int count = 0;

	long firClick = 0;

	long secClick = 0;

	public OnDoubleClickListener(Context mContext, ConversationMessage msg){
		this.mContext = mContext;
		this.msg = msg;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() ==MotionEvent.ACTION_DOWN){
				count++;
				if(count == 1){
					firClick = System.currentTimeMillis();
					Handler handler = new Handler();
					// Resets the tap count after 500 ms. A tap at 0 ms followed by one at 600 ms
					// counts as a new first tap, while a second tap at 300 ms opens the detail and
					// returns true to consume the event.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							count = 0;
						}
					}, 500);
				}else if(count == 2){
					secClick = System.currentTimeMillis();
					if(secClick - firClick < 500){
						Intent intent = new Intent(mContext,ConversationChatDetailActivity.class);
						intent.putExtra("mx_conversation_show_detail_msg", msg);
						mContext.startActivity(intent);
					}
					count = 0;
					firClick = 0;
					secClick = 0;
					return true;
				}
			}
		return false;
	}
}
