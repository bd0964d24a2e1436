/*
 * Starts the activities behind the pages' share, store and play actions. Playing a single path
 * builds a one-item list, fills in its saved state from VideoDao, puts it in the static
 * VideoPlayerActivity.videoList, and then starts the player at index 0. The player's list
 * therefore comes from that static field, not from the intent. Opening the store is handed to
 * SmartSystem.
 */
package com.talrotra.videoplayer.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.rensara.smartsystem.SmartSystem;
import com.talrotra.videoplayer.activity.VideoPlayerActivity;
import com.talrotra.videoplayer.bean.VideoItem;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Intents that the pages start.
 */
public class IntentHelper {

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The shared text is the store page address built from this app's own package name.
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        context.startActivity(Intent.createChooser(intent, null));
    }

    public static void openMarket(Context context, String packageName) {
        SmartSystem.getInstance().openMarket(context, packageName);
    }

    /**
     * Plays the video at index in VideoPlayerActivity.videoList, which the caller sets first.
     */
    public static void playVideo(Context context, VideoItem video, int index) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        // Only the index goes into the intent.
        intent.putExtra(VideoPlayerActivity.EXTRA_INDEX, index);
        context.startActivity(intent);
    }

    /**
     * Plays one file path or URL, from its saved play position.
     */
    public static void playPath(Context context, String path) {
        int slash = path.lastIndexOf('/');
        // Text before the last slash becomes the folder and the rest becomes the title. For
        // example, "/sdcard/Movies/a.mp4" gives "/sdcard/Movies" and "a.mp4". Size and date start
        // at zero.
        VideoItem video = new VideoItem(path.substring(0, slash), path.substring(slash + 1), 0, new Date(0));
        // Runs before the list is published so that the item already carries its saved position.
        // When no record matches this folder and title, the item is left unchanged.
        VideoDao.load(context, video);
        VideoPlayerActivity.videoList = new ArrayList<>(Collections.singletonList(video));
        playVideo(context, video, 0);
    }

    public static void shareVideo(Context context, VideoItem video) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        // The stream is a file URI joined from the video's folder and title.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(video.getPath(), video.getTitle())));
        context.startActivity(Intent.createChooser(intent, null));
    }
}
