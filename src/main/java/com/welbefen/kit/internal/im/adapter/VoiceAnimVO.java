/*
 * Holds a voice message's progress bar, play icon, running flag and duration, so playback
 * animation state can be kept and later re-pointed at other views through the setters.
 */
package com.welbefen.kit.internal.im.adapter;

import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * 类似view
 */
public class VoiceAnimVO {
    private ProgressBar progressBar;
    private ImageView playImage;
    /**
     * Only stored here; the getter and setter let callers track whether playback is active.
     */
    private boolean isRunning;
    private int duration;
    public VoiceAnimVO(ProgressBar progressBar, ImageView playImage, boolean isRunning, int duration) {
        this.progressBar = progressBar;
        this.isRunning = isRunning;
        this.duration = duration;
        this.playImage = playImage;
    }

    public int getDuration() {
        return duration;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean running) {
        isRunning = running;
    }

    public ImageView getPlayImage() {
        return playImage;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setPlayImage(ImageView playImage) {
        this.playImage = playImage;
    }

    /**
     * No unit is set here; callers decide it.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }
}
