/*
 * Binds a list of StreamItem records to rows that show each item's path and modify date, with a
 * remove button on each row. The adapter keeps the caller's list reference and changes it
 * directly: addItem inserts at the top, and remove deletes through VideoDao before dropping the
 * row, each followed by notifyDataSetChanged. Rows are recycled with a view holder, and the remove
 * button carries its row position in its tag.
 */
package com.talrotra.videoplayer.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.creativestudio.blueplayer.R;
import com.talrotra.videoplayer.bean.StreamItem;
import com.talrotra.videoplayer.util.VideoDao;

import java.util.List;

/**
 * Streaming list view adapter
 */
public class StreamAdapter extends BaseAdapter {
    private Context context = null;
    private List<StreamItem> items;

    /**
     * Remove item from storage and from the list
     */
    private View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position comes from the tag that getView sets on each bind, so a recycled row
            // removes the item it currently shows.
            int position = (Integer) v.getTag();
            StreamItem item = items.get(position);
            VideoDao.delete(context, item);

            items.remove(item);
            notifyDataSetChanged();
        }
    };

    public StreamAdapter(Context context, List<StreamItem> items) {
        this.context = context;
        this.items = items;
    }

    public void addItem(StreamItem item) {
        // Inserting at index 0 puts the newest item first.
        items.add(0, item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StreamViewHolder holder = null;
        if (convertView == null) {
            // The context must be an Activity, because the inflater is taken from it.
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.stream_item, parent, false);
            holder = new StreamViewHolder();

            holder.urlText = (TextView) convertView.findViewById(R.id.url);
            holder.watchTimeText = (TextView) convertView.findViewById(R.id.watch_time);
            holder.removeButton = (ImageView) convertView.findViewById(R.id.remove_btn);

            holder.removeButton.setOnClickListener(removeClickListener);
            convertView.setTag(holder);
        } else {
            holder = (StreamViewHolder) convertView.getTag();
        }

        // Set on every bind, not only on inflate, because recycled views move between positions.
        holder.removeButton.setTag(position);

        StreamItem item = items.get(position);
        holder.urlText.setText(item.getPath());
        holder.watchTimeText.setText(item.getModifyDate().toString());

        return convertView;
    }

    private class StreamViewHolder {
        TextView urlText;
        TextView watchTimeText;
        ImageView removeButton;
    }
}
