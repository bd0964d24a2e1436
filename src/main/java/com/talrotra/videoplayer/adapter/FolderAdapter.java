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

/**
 * Lists video folders with their video counts. The context must be an Activity, because getView
 * casts it to inflate rows.
 */
public class FolderAdapter
        extends BaseAdapter
{
    private Context context = null;
    private List<VideoFolder> folders;

    public FolderAdapter(Context paramContext, List<VideoFolder> paramList)
    {
        this.context = paramContext;
        this.folders = paramList;
    }

    /**
     * Replaces the list without copying and redraws. Null must not be passed, because getCount
     * reads its size.
     */
    public void setFolders(List<VideoFolder> paramList)
    {
        this.folders = paramList;
        notifyDataSetChanged();
    }

    public int getCount()
    {
        return this.folders.size();
    }

    public Object getItem(int paramInt)
    {
        return this.folders.get(paramInt);
    }

    public long getItemId(int paramInt)
    {
        return paramInt;
    }

    public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
    {
        FolderViewHolder localFolderViewHolder;
        if (paramView == null)
        {
            paramView = ((Activity)this.context).getLayoutInflater().inflate(R.layout.folder_item, paramViewGroup, false);
            localFolderViewHolder = new FolderViewHolder();
            localFolderViewHolder.nameView = ((TextView)paramView.findViewById(R.id.folder_name));
            localFolderViewHolder.countView = ((TextView)paramView.findViewById(R.id.child_num));
            paramView.setTag(localFolderViewHolder);
        }
        else
        {
            localFolderViewHolder = (FolderViewHolder)paramView.getTag();
        }
        VideoFolder localVideoFolder = (VideoFolder)this.folders.get(paramInt);
        localFolderViewHolder.nameView.setText(localVideoFolder.getName());
        // Singular only for counts of 0 and 1: 1 gives "1 Video", 0 gives "0 Video", 3 gives "3
        // Videos".
        localFolderViewHolder.countView.setText(localVideoFolder.getVideoCount() + (localVideoFolder.getVideoCount() > 1 ? " Videos" : " Video"));
        return paramView;
    }

    private class FolderViewHolder
    {
        TextView countView;
        TextView nameView;
    }
}
