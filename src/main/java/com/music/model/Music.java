/*
 * Holds one song's display name and playable url. Also defines the action strings and extra keys
 * shared by the notification buttons, MusicService, MusicReceiver and EventBus listeners.
 */
package com.music.model;

import com.fenvitor.model.ServerFile;
import com.fenvitor.utils.FileUtils;

import java.io.File;

public class Music {
    private String url;
    private String name;

    /**
     * Sent as a command it toggles between play and pause; sent back by the service it reports a
     * pause.
     */
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_NEXT = "action_next";
    public static final String ACTION_PRE = "action_pre";
    public static final String ACTION_CLOSE = "action_close";
    public static final String ACTION_SWITCH = "action_switch";
    public static final String ACTION_PLAYING = "action_playing";
    public static final String ACTION_ORDER = "action_order";
    public static final String ACTION_REPEAT = "action_repet";
    public static final String ACTION_PROGRESS = "action_progress";
    public static final String KEY_NAME = "key_name";
    /**
     * Carries the seek position in milliseconds for ACTION_PROGRESS, which is passed to
     * MediaPlayer.seekTo.
     */
    public static final String KEY_PROGRESS = "key_progress";

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The name is the file name with any extension, and the url is the absolute path, which
     * MediaPlayer accepts as a data source.
     */
    public static Music parseFromFile(File file){
        Music music = new Music();

        music.setName(file.getName());
        music.setUrl(file.getAbsolutePath());

        return  music;
    }

    public static Music parseFromServerFile(ServerFile file){
        String url = FileUtils.getHttpUrlByServerFile(file);
        Music music = new Music();

        music.setName(file.getName());
        music.setUrl(url);

        return  music;
    }

}
