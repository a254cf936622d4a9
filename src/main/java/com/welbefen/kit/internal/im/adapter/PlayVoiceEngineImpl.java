/*
 * Holds the voice-playback state that a chat list adapter reads while drawing rows, with -1
 * meaning no message or position. playVoice hands the start request to the Handler, while
 * stopPlayVoice stops the audio manager directly; both redraw the adapter so rows reflect the new
 * state. playVoice does nothing until both setHandler and setAdapter have been called.
 */
package com.welbefen.kit.internal.im.adapter;

import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;

import com.welbefen.kit.internal.common.manager.AudioMediaManager;
import com.welbefen.kit.ui.chat.PlayVoiceEngine;

public class PlayVoiceEngineImpl implements PlayVoiceEngine{
	private Handler handler = null;

	private BaseAdapter adapter = null;

	private int playingVoicePosition = -1;

	private int playingVoiceMessageId = -1;

	private boolean isPlaying = false;

	private boolean needLoop = false;

	@Override
	public int getPlayingVoicePosition() {
		return playingVoicePosition;
	}

	@Override
	public void setPlayingVoicePosition(int playingVoicePosition) {
		this.playingVoicePosition = playingVoicePosition;
	}

	@Override
	public int getPlayingVoiceMessageId() {
		return playingVoiceMessageId;
	}

	@Override
	public void setPlayingVoiceMessageId(int playingVoiceMessageId) {
		this.playingVoiceMessageId = playingVoiceMessageId;
	}

	@Override
	public boolean isPlaying() {
		return isPlaying;
	}

	@Override
	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}

	@Override
	public boolean isNeedLoop() {
		return needLoop;
	}

	@Override
	public void setNeedLoop(boolean needLoop) {
		this.needLoop = needLoop;
	}
	@Override
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	    public void playVoice(int position) {

	        if (handler == null || adapter == null)
	            return;

	        Message message = null;

	        // Sends what 1 with the position as a string, e.g. position 3 as "3". isPlaying is not
	        // set here and is left to setPlaying.
	        message = handler.obtainMessage(1, String.valueOf(position));
	        playingVoicePosition = position;
	        handler.sendMessage(message);

	        adapter.notifyDataSetChanged();
	    }

	    @Override
	    public void stopPlayVoice() {

	        // Does nothing when no audio is playing; the position and flag are reset only when an
	        // adapter is attached.
	        if (AudioMediaManager.getInstance().isPlaying()) {
	            AudioMediaManager.getInstance().stopAudio();
	            if (adapter != null) {
	            	playingVoicePosition = -1;
	                isPlaying = false;
	                adapter.notifyDataSetChanged();
	            }
	        }

	    }

}
