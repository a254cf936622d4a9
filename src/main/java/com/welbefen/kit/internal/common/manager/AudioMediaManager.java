/*
 * Plays one local audio file at a time through a single shared MediaPlayer, and routes the sound
 * to either the earpiece or the speaker. Callers set the file and an optional completion listener,
 * then call playAudio, which tears down the previous player and builds a fresh one. stopAudio,
 * pauseAudio and the completion callback set the status field back to idle, and isPlaying and
 * getCurrentAudioPosition read that field. backgroundPlayFlag is shared by playAudio and
 * setPlayVoiceMode, and it forces the voice-call stream and earpiece routing. checkOccupyAudio
 * asks WindowManagerHelper whether any floating view is showing before audio is used.
 */
package com.welbefen.kit.internal.common.manager;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.io.FileInputStream;

public class AudioMediaManager {

    private static AudioMediaManager instance;

    /**
     * Created on the first call and reused on every later call.
     */
    public static AudioMediaManager getInstance(){
        if(instance == null){
            instance = new AudioMediaManager();
        }
        return instance;
    }

    public static int STATUS_PLAYING = 1;
    public static int STATUS_IDLE = 0;

    private File audioFile;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    /**
     * Holds STATUS_PLAYING or STATUS_IDLE and starts at 0, which is STATUS_IDLE. stopAudio,
     * pauseAudio, isPlaying and getCurrentAudioPosition decide from this field, not from the
     * player's own state.
     */
    private int status;
    /**
     * Replaced by a new instance on every playAudio call, so any reference to an earlier player
     * goes stale.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean backgroundPlayFlag = false;

    /**
     * Wraps the caller's listener. The status is reset to idle only when a caller listener is
     * registered, so without one the status stays STATUS_PLAYING after the file ends.
     */
    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if(onCompletionListener != null){
                status = STATUS_IDLE;
                onCompletionListener.onCompletion(mp);
            }
        }
    };

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        this.onCompletionListener = onCompletionListener;
    }

    public void setAudioFile(File audioFile) {
        this.audioFile = audioFile;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Passing true requests transient focus on the music stream with no focus listener, so other
     * background audio pauses. Passing false abandons focus that was requested with a null
     * listener.
     */
    public void stopBackgroundAudioFocus(Context context, boolean play){
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(play){
            //临时申请音频焦点，使其他后台音乐暂停
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }else{
            audioManager.abandonAudioFocus(null);
        }
    }

    /**
     * Returns without doing anything when no file has been set. streamType is ignored while
     * backgroundPlayFlag is on, because that flag forces STREAM_VOICE_CALL. Exceptions are logged,
     * not thrown to the caller.
     */
    public void playAudio(int streamType, int playPosition){

        if(mediaPlayer == null || audioFile == null){
            return;
        }
        try{
            // Must run before the new player is created: stopAudio stops and releases a playing
            // player, and the release below also frees a paused one, which stopAudio skips.
            this.stopAudio();
            mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
            // Set before the file is prepared, so isPlaying already reports playing while
            // preparation runs.
            status = STATUS_PLAYING;

            mediaPlayer.setOnCompletionListener(mOnCompletionListener);
            if(backgroundPlayFlag){
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            }else{
                mediaPlayer.setAudioStreamType(streamType);
            }
            this.playAudio(playPosition);
        }catch(Exception e){
            MXLog.e("mx_app_warning", e);
        }
    }

    private void playAudio(int playPosition){
        try{
            // Each call opens a new FileInputStream for the descriptor. prepare runs
            // synchronously, so this call blocks until the file is ready.
            mediaPlayer.setDataSource(new FileInputStream(audioFile).getFD());
            mediaPlayer.prepare();
            // playPosition is in milliseconds: 12500 seeks 12.5 s in, while 0 or a negative value
            // starts from the beginning.
            if(playPosition > 0){
                mediaPlayer.seekTo(playPosition);
            }
            mediaPlayer.start();
        }catch(Exception e){
            MXLog.e("mx_app_warning", e);
        }
    }

    /**
     * 获取已经播放的时间
     * @return 播放的时间
     */
    public int getCurrentAudioPosition(){
        // Returns -1 whenever isPlaying is false, including after pauseAudio, so a paused position
        // can't be read here. Otherwise it returns the player's position in milliseconds.
        int position = -1;
        if(this.isPlaying()){
            position = mediaPlayer.getCurrentPosition();
        }
        return position;
    }

    /**
     * Acts only when status is not idle. The status is cleared before the calls, so it reads idle
     * even if stop throws, and exceptions are ignored. The released player stays in the field
     * until the next playAudio replaces it.
     */
    public void stopAudio(){
        if(mediaPlayer != null && status != STATUS_IDLE){
            status = STATUS_IDLE;
            try{
                mediaPlayer.stop();
                mediaPlayer.release();
            }catch(Exception e){

            }
        }
    }

    public final boolean isPlaying(){
        // Decides from the status field rather than asking the player, so the answer follows the
        // bookkeeping in this class.
        if(mediaPlayer == null || status == STATUS_PLAYING){
            return true;
        }
        return false;
    }

    /**
     * Sets status to idle, so a later stopAudio does nothing and getCurrentAudioPosition returns
     * -1. This class can only resume playback through playAudio with a position.
     */
    public void pauseAudio(){
        if(mediaPlayer != null && status != STATUS_IDLE){
            status = STATUS_IDLE;
            mediaPlayer.pause();
        }
    }

    /**
     * Read at the next playAudio and setPlayVoiceMode calls. A player that is already running
     * keeps the stream type it was created with.
     */
    public void setBackgroundPlayFlag (boolean flag){
        backgroundPlayFlag = flag;
    }

    /**
     * Earpiece routing turns the speakerphone off, picks MODE_IN_COMMUNICATION on Lollipop and
     * later or MODE_IN_CALL before it, and raises the voice-call stream to its maximum. Speaker
     * routing restores MODE_NORMAL and writes the music stream's current volume back unchanged. A
     * flags value of 0 shows no volume UI.
     */
    public void setPlayVoiceMode(Context context, boolean receiverVoice){
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(receiverVoice || backgroundPlayFlag){//使用听筒播放
            audioManager.setSpeakerphoneOn(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
            }else{
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
            }
        }else{//使用扬声器播放
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), 0);
        }
    }

    /**
     * 检查是否有正在进行的视频会议，有则提示用户
     * @param context 上下文
     * @return 有视频会议正在进行时返回true
     */
    public boolean checkOccupyAudio(Context context){
        //如果目前的语音被占用，则提示用户占用不可使用
        if(WindowManagerHelper.getInstance().checkExistConference()){
            // A true result means some floating window is registered with WindowManagerHelper,
            // which this method treats as an ongoing conference. The toast is shown here, so
            // callers only check the boolean.
            Toast.makeText(
                    context,
                    context.getResources().getString(R.string.video_conference_ongoing),
                    Toast.LENGTH_LONG).show();
            return true;
        }else{
            return false;
        }
    }

}
