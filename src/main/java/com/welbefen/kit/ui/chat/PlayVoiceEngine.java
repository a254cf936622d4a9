package com.welbefen.kit.ui.chat;

import android.os.Handler;
import android.widget.BaseAdapter;

/**
 * Voice playback state shared by a message list's voice rows: which row and message play, and
 * whether playback goes on to the next unheard voice message.
 */
public interface PlayVoiceEngine {

    int getPlayingVoicePosition();

    /**
     * A row of the adapter given to setAdapter. The message id names the same message.
     */
    void setPlayingVoicePosition(int playingVoicePosition);

    int getPlayingVoiceMessageId();

    void setPlayingVoiceMessageId(int playingVoiceMessageId);

    boolean isPlaying();

    void setPlaying(boolean isPlaying);

    boolean isNeedLoop();

    void setNeedLoop(boolean needLoop);

    void setHandler(Handler handler);

    void setAdapter(BaseAdapter adapter);

    /**
     * position indexes the rows of the adapter given to setAdapter.
     */
    void playVoice(int position);

    void stopPlayVoice();
}
