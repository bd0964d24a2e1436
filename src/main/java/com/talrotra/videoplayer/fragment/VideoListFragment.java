/*
 * Builds the video page from a full scan of external storage. loadVideos walks the tree on a
 * background thread, groups video files by the folder that directly holds them and fills each item
 * from VideoDao. It then hands the result to the main thread, where it replaces folders and show
 * redraws. show picks the folder adapter or the video adapter by folderPath and applies the search
 * to the open folder. busy and scanAgain fold any calls made during a scan into one more scan
 * afterwards. A long press on a video enters a multi-choice mode, and deleteSelected removes the
 * checked rows from disk and from VideoDao.
 */
package com.talrotra.videoplayer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.creativestudio.blueplayer.R;
import com.talrotra.videoplayer.activity.MainActivity;
import com.talrotra.videoplayer.activity.VideoPlayerActivity;
import com.talrotra.videoplayer.adapter.FolderAdapter;
import com.talrotra.videoplayer.adapter.VideoAdapter;
import com.talrotra.videoplayer.bean.VideoFolder;
import com.talrotra.videoplayer.bean.VideoItem;
import com.talrotra.videoplayer.util.FileUtils;
import com.talrotra.videoplayer.util.IntentHelper;
import com.talrotra.videoplayer.util.VideoDao;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The video page: the folders that hold videos in external storage, and the videos of one folder.
 * It tells MainActivity its page through updateMenu: 0 on the folders, 1 in a folder, 2 while
 * selecting videos to delete.
 */
public class VideoListFragment extends Fragment {
    private ListView listView;
    private FolderAdapter folderAdapter;
    private VideoAdapter videoAdapter;
    /**
     * Replaced, not changed in place, when a scan ends; show hands the new list to folderAdapter.
     */
    private List<VideoFolder> folders = new ArrayList<>();
    // The folder shown, or null on the folder list.
    private String folderPath;
    /**
     * Filter text for the open folder's videos; empty means no filter.
     */
    private String query = "";
    private boolean selecting = false;
    /**
     * Set and cleared on the main thread around each scan; isBusy reports it.
     */
    private volatile boolean busy = false;
    // A change that came during a scan, which the scan may have missed.
    private boolean scanAgain = false;

    // VideoAdapter sends message 0 after each change on disk.
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            loadVideos();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = (ListView) inflater.inflate(R.layout.fragment_list, container, false);
        folderAdapter = new FolderAdapter(getActivity(), folders);
        videoAdapter = new VideoAdapter(getActivity(), new ArrayList<VideoItem>(), handler);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (folderPath == null) {
                    folderPath = folders.get(position).getPath();
                    show();
                    ((MainActivity) getActivity()).updateMenu(1, true);
                } else if (!selecting) {
                    // The player reads this static list, so it gets the same list the adapter
                    // shows, filtered or not, and position indexes it directly.
                    VideoPlayerActivity.videoList = videoAdapter.getVideos();
                    IntentHelper.playVideo(getActivity(), videoAdapter.getVideos().get(position), position);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press starts selection only inside a folder, and only once.
                if (folderPath == null || selecting) {
                    return false;
                }
                setSelecting(true);
                listView.setItemChecked(position, true);
                return true;
            }
        });
        show();
        return listView;
    }

    private void setSelecting(boolean selecting) {
        this.selecting = selecting;
        // Choices are cleared both on entering and on leaving, so no old checks carry over; the
        // data change redraws the rows for the new mode.
        listView.clearChoices();
        listView.setChoiceMode(selecting ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        videoAdapter.notifyDataSetChanged();
        ((MainActivity) getActivity()).updateMenu(selecting ? 2 : 1, true);
    }

    /**
     * Shows the folder list, or the videos of the open folder that match the search.
     */
    private void show() {
        if (folderPath == null) {
            listView.setAdapter(folderAdapter);
            folderAdapter.setFolders(folders);
            return;
        }
        List<VideoItem> videos = new ArrayList<>();
        for (VideoFolder folder : folders) {
            // If the open folder vanished in the last scan, no path matches and the list stays
            // empty.
            if (folder.getPath().equals(folderPath)) {
                // With no search active, this is the folder's own list object, not a copy.
                videos = folder.getVideos();
            }
        }
        if (!query.equals("")) {
            List<VideoItem> found = new ArrayList<>();
            // Matching ignores case in the default locale: the query Cat finds my_cat.mp4.
            String lowerQuery = query.toLowerCase(Locale.getDefault());
            for (VideoItem video : videos) {
                if (video.getTitle().toLowerCase(Locale.getDefault()).contains(lowerQuery)) {
                    found.add(video);
                }
            }
            videos = found;
        }
        // Setting the adapter again would reset the list, so it is set only when switching from
        // the folder list.
        if (listView.getAdapter() != videoAdapter) {
            listView.setAdapter(videoAdapter);
        }
        videoAdapter.setVideos(videos);
    }

    private static void scan(File dir, Map<String, VideoFolder> found) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // Sorting by the File natural order makes the walk, and so the folder order, repeatable.
        // Under /sdcard/A, a subfolder B sorts before x.mp4, so the folder A/B is recorded before
        // A.
        Arrays.sort(files);
        for (File file : files) {
            // Skipping dot names also skips whole hidden folders.
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                scan(file, found);
            } else if (FileUtils.isVideoFile(file.getName())) {
                // A folder is created at its first video, so folders without videos never appear,
                // and the map keeps that first-found order.
                VideoFolder folder = found.get(dir.getPath());
                if (folder == null) {
                    folder = new VideoFolder(dir.getPath(), dir.getName());
                    found.put(dir.getPath(), folder);
                }
                folder.getVideos().add(new VideoItem(dir.getPath(), file.getName(), file.length(),
                        new Date(file.lastModified())));
            }
        }
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Scans external storage on a background thread, then shows what it found on the same page.
     * Called during a scan, it scans again once that one ends.
     */
    public void loadVideos() {
        // A call during a scan only marks that another scan is needed; the running scan starts it
        // when it completes.
        if (busy) {
            scanAgain = true;
            return;
        }
        // Without an activity, nothing is scanned and no later scan is queued.
        if (getActivity() == null) {
            return;
        }
        busy = true;
        ((MainActivity) getActivity()).setFabVisible(false);
        // The application context outlives the fragment, so the background thread can keep using
        // it after the fragment is detached.
        final Context context = getActivity().getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                // Built only on this thread and published through handler.post, so the main thread
                // never sees a half-filled map.
                Map<String, VideoFolder> found = new LinkedHashMap<>();
                scan(Environment.getExternalStorageDirectory(), found);
                for (VideoFolder folder : found.values()) {
                    for (VideoItem video : folder.getVideos()) {
                        VideoDao.load(context, video);
                    }
                }
                final List<VideoFolder> result = new ArrayList<>(found.values());
                // handler runs on the main looper, so folders, busy and scanAgain change only
                // there. A posted Runnable runs directly and does not pass through handleMessage.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        folders = result;
                        busy = false;
                        // The scan result is kept even when the fragment has lost its activity;
                        // the next call to show draws it.
                        if (getActivity() != null) {
                            show();
                            ((MainActivity) getActivity()).setFabVisible(true);
                        }
                        // Only one extra scan runs, however many calls came during this one.
                        if (scanAgain) {
                            scanAgain = false;
                            loadVideos();
                        }
                    }
                });
            }
        }.start();
    }

    public void refresh() {
        loadVideos();
    }

    /**
     * Returns to the folder list and rescans. listView is null before onCreateView, so drawing is
     * skipped then.
     */
    public void reset() {
        folderPath = null;
        if (listView != null) {
            show();
        }
        loadVideos();
    }

    /**
     * The folder list is never filtered; the query is kept and applied whenever a folder is shown.
     */
    public void search(String query) {
        this.query = query;
        if (folderPath != null) {
            show();
        }
    }

    /**
     * Back first leaves selection, then leaves the open folder; false means this page has nothing
     * to undo.
     */
    public boolean handleBack() {
        if (selecting) {
            setSelecting(false);
            return true;
        }
        if (folderPath != null) {
            folderPath = null;
            show();
            ((MainActivity) getActivity()).updateMenu(0, true);
            return true;
        }
        return false;
    }

    public void deleteSelected() {
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        List<VideoItem> videos = videoAdapter.getVideos();
        // Walks from the end, so removing index i does not shift the positions still to be
        // checked: with rows 1 and 3 checked, 3 is removed before 1.
        for (int i = videos.size() - 1; i >= 0; i--) {
            if (checked.get(i)) {
                File file = new File(videos.get(i).getPath(), videos.get(i).getTitle());
                // A delete that fails because the file is already gone still counts as deleted. On
                // any other failure the record and the row are kept and a toast is shown.
                if (!file.delete() && file.exists()) {
                    Toast.makeText(getActivity(), R.string.file_delete_failed, Toast.LENGTH_LONG).show();
                    continue;
                }
                VideoDao.delete(getActivity(), videos.get(i));
                videos.remove(i);
            }
        }
        // Leaving selection clears the checks, and the rescan rebuilds folders from disk.
        setSelecting(false);
        loadVideos();
    }
}
