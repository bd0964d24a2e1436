/*
 * File browser over external storage. open lists one folder into the adapter and records it as
 * current; a row tap opens a folder, plays a video file or launches a picker; and handleBack walks
 * up until it reaches the root. Below the root the first row is the parent .. entry, and at the
 * root it is a placeholder whose path EXPLORER_PATH marks it as the picker row. A picked video
 * comes back through onActivityResult and is played by its URI string.
 */
package com.talrotra.videoplayer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.creativestudio.blueplayer.R;
import com.talrotra.videoplayer.adapter.SdcardAdapter;
import com.talrotra.videoplayer.bean.FileEntry;
import com.talrotra.videoplayer.util.FileUtils;
import com.talrotra.videoplayer.util.IntentHelper;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Browses external storage from its root. The root's first row asks another app for a video.
 */
public class SdcardFragment extends Fragment {
    /**
     * Not a real path: the click handler compares against it to tell the picker row from file
     * rows.
     */
    private static final String EXPLORER_PATH = "-100";
    private static final int PICK_VIDEO = 1;
    private File root;
    private File current;
    private SdcardAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_list, container, false);
        adapter = new SdcardAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileEntry entry = (FileEntry) adapter.getItem(position);
                // Checked before isDirectory, since the placeholder row is built as a
                // non-directory.
                if (entry.getPath().equals(EXPLORER_PATH)) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("video/*");
                    startActivityForResult(intent, PICK_VIDEO);
                } else if (entry.isDirectory()) {
                    open(new File(entry.getPath()));
                } else if (FileUtils.isVideoFile(entry.getName())) {
                    // Reached only for files that FileUtils.isVideoFile accepts; a tap on any
                    // other file does nothing.
                    IntentHelper.playPath(getActivity(), entry.getPath());
                }
            }
        });
        root = Environment.getExternalStorageDirectory();
        open(root);
        return listView;
    }

    private void open(File dir) {
        current = dir;
        List<FileEntry> entries = new ArrayList<>();
        // Placeholder rows carry a zero date and size. The .. row points at the parent path, so
        // tapping it opens the parent through the directory branch.
        if (dir.equals(root)) {
            entries.add(new FileEntry(EXPLORER_PATH, getString(R.string.explorer), false, 0, new Date(0), 0));
        } else {
            entries.add(new FileEntry(dir.getParent(), "..", true, 0, new Date(0), 0));
        }
        // listFiles returns null for an unreadable folder, which leaves only the first row.
        File[] files = dir.listFiles();
        if (files != null) {
            // Folders first, then files, each by name.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Example: a folder b, a file A.mp4 and a folder a sort as a, b, A.mp4, since
                    // folders come first and names are compared ignoring case.
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File file : files) {
                // Hidden entries, whose names start with a dot, are left out.
                if (!file.getName().startsWith(".")) {
                    String[] children = file.list();
                    entries.add(new FileEntry(file.getPath(), file.getName(), file.isDirectory(),
                            children == null ? 0 : children.length, new Date(file.lastModified()), file.length()));
                }
            }
        }
        adapter.setEntries(entries);
    }

    public boolean handleBack() {
        // At the root it reports false, so the caller can handle back itself.
        if (current.equals(root)) {
            return false;
        }
        open(current.getParentFile());
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick that carries a data URI is played.
        if (requestCode == PICK_VIDEO && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            IntentHelper.playPath(getActivity(), data.getData().toString());
        }
    }
}
