package com.fenvitor.event;

/**
 * Music playback state sent from MusicService to the audio panel. The action is one of the
 * Music.ACTION_* values, and only the fields that action needs are set.
 */
public class AudioEvent {

    private String action;
    private String audioName;
    /**
     * Milliseconds, as MediaPlayer reports them.
     */
    private int duration;
    private int position;
    private int repeat;
    private int order;

    public AudioEvent() {
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAudioName() {
        return audioName;
    }

    public void setAudioName(String audioName) {
        this.audioName = audioName;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getRepeat() {
        return repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
