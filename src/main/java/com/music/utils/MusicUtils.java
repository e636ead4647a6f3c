package com.music.utils;

import com.fenvitor.model.ServerFile;
import com.fenvitor.utils.FileUtils;
import com.music.model.Music;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Collects the audio files of a folder (recognised by MIME type) as a play list, in name order.
 */
public class MusicUtils {

    /**
     * Local files play from their absolute path.
     */
    public static List<Music> getMusics(File folder) {
        List<Music> musics = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files == null) {
            return musics;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        for (File file : files) {
            if (file.isFile() && FileUtils.getMIMEType(file.getName()).startsWith("audio")) {
                musics.add(Music.parseFromFile(file));
            }
        }
        return musics;
    }

    /**
     * Server files (SMB or FTP) play from their HTTP URL. Lists over the network, so call it off
     * the main thread.
     */
    public static List<Music> getMusics(ServerFile folder) {
        List<Music> musics = new ArrayList<>();
        List<ServerFile> files = folder.listServerFiles();
        if (files == null) {
            return musics;
        }
        Collections.sort(files, new Comparator<ServerFile>() {
            @Override
            public int compare(ServerFile o1, ServerFile o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        for (ServerFile file : files) {
            if (file.isFile() && FileUtils.getMIMEType(file.getName()).startsWith("audio")) {
                musics.add(Music.parseFromServerFile(file));
            }
        }
        return musics;
    }
}
