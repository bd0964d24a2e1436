/*
 * Network stream page. The history is loaded from VideoDao into streams and shown by
 * StreamAdapter, and a row tap replays that row's URL. The play button checks the typed URL, saves
 * it, adds it to the list and plays it.
 */
package com.talrotra.videoplayer.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.creativestudio.blueplayer.R;
import com.talrotra.videoplayer.adapter.StreamAdapter;
import com.talrotra.videoplayer.bean.StreamItem;
import com.talrotra.videoplayer.util.IntentHelper;
import com.talrotra.videoplayer.util.VideoDao;

import java.util.Date;
import java.util.List;

/**
 * Plays a network stream from a typed URL and keeps the played ones as a history, newest first.
 */
public class StreamFragment extends Fragment {
    private StreamAdapter adapter;
    private List<StreamItem> streams;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stream, container, false);
        final EditText urlText = (EditText) view.findViewById(R.id.stream_url);
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        streams = VideoDao.getStreams(getActivity());
        adapter = new StreamAdapter(getActivity(), streams);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are looked up in streams, the list the adapter was built with.
                IntentHelper.playPath(getActivity(), streams.get(position).getPath());
            }
        });
        view.findViewById(R.id.stream_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are trimmed before both the empty check and parsing.
                String url = urlText.getText().toString().trim();
                Uri uri = Uri.parse(url);
                if (url.equals("")) {
                    Toast.makeText(getActivity(), R.string.stream_empty, Toast.LENGTH_SHORT).show();
                } else if (uri.getScheme() == null || uri.getHost() == null) {
                    Toast.makeText(getActivity(), R.string.stream_invalid, Toast.LENGTH_SHORT).show();
                } else {
                    // A new record starts with id 0 and the current time, and VideoDao.save stores
                    // it before the adapter adds it.
                    StreamItem stream = new StreamItem(0, url, new Date());
                    VideoDao.save(getActivity(), stream);
                    adapter.addItem(stream);
                    IntentHelper.playPath(getActivity(), url);
                }
            }
        });
        return view;
    }
}
