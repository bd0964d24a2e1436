/*
 * Shows the player's video menu, one title for each item, with the row at selectedIndex
 * highlighted. All rows share one click listener, which learns the clicked position from the
 * R.id.index tag; the holder uses the plain tag. Titles of hidden files are decoded before
 * display.
 */
package com.talrotra.videoplayer.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.creativestudio.blueplayer.R;
import com.talrotra.videoplayer.bean.VideoItem;
import com.talrotra.videoplayer.util.FileUtils;

import java.util.List;

public class VideoMenuAdapter
        extends BaseAdapter
{
    private Context context = null;
    /**
     * Set only in the constructor, so the highlighted row changes only when a new adapter is made.
     */
    private int selectedIndex = 0;
    private View.OnClickListener itemClickListener;
    private List<VideoItem> videos;

    public VideoMenuAdapter(Context context, List<VideoItem> videos, int selectedIndex, View.OnClickListener itemClickListener)
    {
        this.context = context;
        this.videos = videos;
        this.selectedIndex = selectedIndex;
        this.itemClickListener = itemClickListener;
    }

    public int getCount()
    {
        return this.videos.size();
    }

    public Object getItem(int position)
    {
        return this.videos.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        MenuViewHolder holder;
        if (convertView == null)
        {
            convertView = ((Activity)this.context).getLayoutInflater().inflate(R.layout.video_menu_item, parent, false);
            holder = new MenuViewHolder();
            holder.titleView = ((TextView)convertView.findViewById(R.id.file_title));
            // One shared listener serves every row; it reads the clicked position from the
            // R.id.index tag set below.
            convertView.setOnClickListener(this.itemClickListener);
            convertView.setTag(holder);
        }
        else
        {
            holder = (MenuViewHolder)convertView.getTag();
        }
        if (convertView != null)
        {
            // A keyed tag is used so the holder stored by setTag is not overwritten.
            convertView.setTag(R.id.index, position);
            // Both branches set a background, so a recycled row does not keep an old highlight.
            if (position == this.selectedIndex) {
                convertView.setBackgroundResource(R.color.video_menu_list_pressed);
            } else {
                convertView.setBackgroundResource(R.drawable.video_menu_list_bg);
            }
        }
        VideoItem video = this.videos.get(position);

        String title = video.getTitle();
        // Hidden files start with a dot and carry an encoded name
        if (title.startsWith(".")) {
            // A name that starts with a dot but lacks the marker falls through and is shown as
            // stored.
            if (title.indexOf(FileUtils.PRIVATE_MARKER) != -1)
            {
                holder.titleView.setText(FileUtils.decodeName(title));
                return convertView;
            }
        }
        holder.titleView.setText(video.getTitle());

        return convertView;
    }

    private class MenuViewHolder
    {
        TextView titleView;
    }
}
