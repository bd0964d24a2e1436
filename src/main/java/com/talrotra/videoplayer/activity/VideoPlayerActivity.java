/*
 * Plays from the static videoList, which the caller fills before starting this activity; index
 * points into it. play switches to a video and seeks to its stored position, and savePosition
 * writes the current position back through VideoDao. Both a switch and a pause save before leaving
 * the video.
 */
package com.talrotra.videoplayer.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.creativestudio.blueplayer.R;
import com.talrotra.videoplayer.adapter.VideoMenuAdapter;
import com.talrotra.videoplayer.bean.VideoItem;
import com.talrotra.videoplayer.util.VideoDao;

import java.util.List;

/**
 * Plays videoList from the index in the intent. A tap on the video shows or hides the list of
 * videos; a tap on a row plays that one. Each video starts at its play position, which is saved
 * when the player leaves it.
 */
public class VideoPlayerActivity extends AppCompatActivity {
    public static final String EXTRA_INDEX = "index";
    /**
     * Static and shared: set by the list screen before launch, so the index passed in the intent
     * must refer to this list.
     */
    public static List<VideoItem> videoList;

    private VideoView videoView;
    private ListView menuList;
    private int index;

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Saving before play changes index stores the position of the video being left, not of
            // the new one.
            savePosition();
            play((Integer) v.getTag(R.id.index));
        }
    };

    private void play(int position) {
        index = position;
        VideoItem video = videoList.get(index);
        // The menu adapter is rebuilt with the new index on every switch.
        menuList.setAdapter(new VideoMenuAdapter(this, videoList, index, menuClickListener));
        // path is the folder and title the file name, so both are joined, for example
        // /sdcard/Movies + / + a.mp4.
        videoView.setVideoPath(video.getPath() + "/" + video.getTitle());
        // Positions are milliseconds, as VideoView.getCurrentPosition returns them; a video with
        // no saved position starts at 0.
        videoView.seekTo((int) video.getPlayPosition());
        videoView.start();
    }

    private void savePosition() {
        VideoItem video = videoList.get(index);
        video.setPlayPosition(videoView.getCurrentPosition());
        VideoDao.save(this, video);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        menuList = (ListView) findViewById(R.id.video_menu);
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuList.setVisibility(menuList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        // Without the extra, playback starts at the first video.
        play(getIntent().getIntExtra(EXTRA_INDEX, 0));
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
    }
}
