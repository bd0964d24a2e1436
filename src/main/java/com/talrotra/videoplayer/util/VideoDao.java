/*
 * Stores video records and played-stream records in two SQLite tables of one database, opened on
 * first use through a single shared helper. Videos are matched by id for update and delete. In
 * load they are matched by folder and title, and the record's id, play position and private flag
 * are copied onto an item found on disk. Save inserts when the id is not positive and writes the
 * new row id back onto the item, so later saves of that item become updates. Streams are only
 * inserted, deleted and listed.
 */
package com.talrotra.videoplayer.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talrotra.videoplayer.bean.StreamItem;
import com.talrotra.videoplayer.bean.VideoItem;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the play position and private flag of videos, and the played network streams, in SQLite.
 */
public class VideoDao {
    /**
     * This column order fixes the cursor indexes that toVideo reads: 0 is _id, 1 path, 2 title, 3
     * size, 4 modify_date, 5 play_position and 6 private.
     */
    private static final String VIDEO_COLUMNS = "_id, path, title, size, modify_date, play_position, private";
    /**
     * Created once on the first getDb call and then shared by every call. getDb is synchronized,
     * so two threads cannot each create a helper.
     */
    private static DbHelper helper;

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            // Both tables are created only when the database file is first made. onUpgrade leaves
            // an existing file as it is.
            super(context, "videos.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, title TEXT,"
                    + " size INTEGER, modify_date INTEGER, play_position INTEGER, private INTEGER)");
            db.execSQL("CREATE TABLE stream (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, modify_date INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static synchronized SQLiteDatabase getDb(Context context) {
        if (helper == null) {
            // The application context keeps the long-lived helper from holding on to a short-lived
            // activity.
            helper = new DbHelper(context.getApplicationContext());
        }
        return helper.getWritableDatabase();
    }

    private static ContentValues toValues(VideoItem video) {
        ContentValues values = new ContentValues();
        values.put("path", video.getPath());
        values.put("title", video.getTitle());
        values.put("size", video.getSize());
        // Dates are stored as milliseconds since the epoch, and toVideo turns them back into a
        // Date.
        values.put("modify_date", video.getModifyDate().getTime());
        values.put("play_position", video.getPlayPosition());
        // The flag is stored as 1 or 0, and toVideo treats only 1 as private.
        values.put("private", video.isPrivate() ? 1 : 0);
        return values;
    }

    private static VideoItem toVideo(Cursor cursor) {
        VideoItem video = new VideoItem(cursor.getString(1), cursor.getString(2), cursor.getLong(3),
                new Date(cursor.getLong(4)));
        video.setId(cursor.getLong(0));
        video.setPlayPosition(cursor.getLong(5));
        video.setPrivate(cursor.getInt(6) == 1);
        return video;
    }

    /**
     * Inserts the video's record, or updates it when the video has one.
     */
    public static void save(Context context, VideoItem video) {
        // A new item has id 0 or less. SQLite's insert returns -1 on failure; that value is
        // stored, so the next save tries an insert again.
        if (video.getId() > 0) {
            update(context, video);
        } else {
            video.setId(getDb(context).insert("video", null, toValues(video)));
        }
    }

    public static void update(Context context, VideoItem video) {
        getDb(context).update("video", toValues(video), "_id = ?", new String[]{String.valueOf(video.getId())});
    }

    public static void delete(Context context, VideoItem video) {
        getDb(context).delete("video", "_id = ?", new String[]{String.valueOf(video.getId())});
    }

    /**
     * Gives a video found on disk the id, play position and private flag of its record, if any.
     */
    public static void load(Context context, VideoItem video) {
        Cursor cursor = getDb(context).rawQuery("SELECT " + VIDEO_COLUMNS + " FROM video WHERE path = ? AND title = ?",
                new String[]{video.getPath(), video.getTitle()});
        // When several rows share the folder and title, only the first one returned is used.
        if (cursor.moveToFirst()) {
            VideoItem record = toVideo(cursor);
            video.setId(record.getId());
            video.setPlayPosition(record.getPlayPosition());
            video.setPrivate(record.isPrivate());
        }
        cursor.close();
    }

    public static List<VideoItem> getPrivateVideos(Context context) {
        List<VideoItem> videos = new ArrayList<>();
        // ORDER BY title uses SQLite's default binary collation, so upper-case titles sort before
        // lower-case ones.
        Cursor cursor = getDb(context).rawQuery("SELECT " + VIDEO_COLUMNS + " FROM video WHERE private = ? ORDER BY title",
                new String[]{"1"});
        while (cursor.moveToNext()) {
            videos.add(toVideo(cursor));
        }
        cursor.close();
        return videos;
    }

    public static void save(Context context, StreamItem stream) {
        ContentValues values = new ContentValues();
        values.put("path", stream.getPath());
        values.put("modify_date", stream.getModifyDate().getTime());
        // Every call adds a new row, so playing the same stream twice lists it twice.
        stream.setId(getDb(context).insert("stream", null, values));
    }

    public static void delete(Context context, StreamItem stream) {
        getDb(context).delete("stream", "_id = ?", new String[]{String.valueOf(stream.getId())});
    }

    /**
     * The played streams, newest first.
     */
    public static List<StreamItem> getStreams(Context context) {
        List<StreamItem> streams = new ArrayList<>();
        // Streams with the same modify_date fall back to the higher, newer _id.
        Cursor cursor = getDb(context).rawQuery("SELECT _id, path, modify_date FROM stream ORDER BY modify_date DESC, _id DESC", null);
        while (cursor.moveToNext()) {
            streams.add(new StreamItem(cursor.getLong(0), cursor.getString(1), new java.util.Date(cursor.getLong(2))));
        }
        cursor.close();
        return streams;
    }
}
