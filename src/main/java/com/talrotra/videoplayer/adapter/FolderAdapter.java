/*
 * Lists video folders, one row for each folder showing its name and video count. Rows are recycled
 * through a holder stored in the view tag, so findViewById runs only when a row is first inflated.
 */
package com.talrotra.videoplayer.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.creativestudio.blueplayer.R;
import com.talrotra.videoplayer.bean.VideoFolder;

import java.util.List;

public class FolderAdapter
        extends BaseAdapter
{
    private Context context = null;
    private List<VideoFolder> folders;

    public FolderAdapter(Context context, List<VideoFolder> folders)
    {
        this.context = context;
        this.folders = folders;
    }

    /**
     * Keeps the caller's list itself, not a copy, and redraws the list.
     */
    public void setFolders(List<VideoFolder> folders)
    {
        this.folders = folders;
        notifyDataSetChanged();
    }

    public int getCount()
    {
        return this.folders.size();
    }

    public Object getItem(int position)
    {
        return this.folders.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    /**
     * The context is cast to Activity to get its inflater, so this adapter needs an Activity
     * context.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        FolderViewHolder holder;
        if (convertView == null)
        {
            convertView = ((Activity)this.context).getLayoutInflater().inflate(R.layout.folder_item, parent, false);
            holder = new FolderViewHolder();
            holder.nameView = ((TextView)convertView.findViewById(R.id.folder_name));
            holder.countView = ((TextView)convertView.findViewById(R.id.child_num));
            convertView.setTag(holder);
        }
        else
        {
            holder = (FolderViewHolder)convertView.getTag();
        }
        VideoFolder folder = this.folders.get(position);
        holder.nameView.setText(folder.getName());
        // Only counts above 1 get the plural: 1 shows "1 Video", 0 shows "0 Video" and 3 shows "3
        // Videos".
        holder.countView.setText(folder.getVideoCount() + (folder.getVideoCount() > 1 ? " Videos" : " Video"));
        return convertView;
    }

    private class FolderViewHolder
    {
        TextView countView;
        TextView nameView;
    }
}
