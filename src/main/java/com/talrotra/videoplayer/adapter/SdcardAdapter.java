/*
 * Lists the entries of a file browser, one row for each FileEntry, with an icon, name, child
 * count, modification time and size. setEntries swaps in the caller's list and redraws. An entry
 * whose path is null or "-100" gets a short row labelled "Third-party explorer". The parent entry
 * ".." and entries dated at epoch zero show no time.
 */
package com.talrotra.videoplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.creativestudio.blueplayer.R;
import com.talrotra.videoplayer.bean.FileEntry;
import com.talrotra.videoplayer.util.FileUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public class SdcardAdapter
        extends BaseAdapter
{
    private Context context = null;
    /**
     * Starts with an empty list, so getCount returns 0 before setEntries is called.
     */
    private List<FileEntry> entries = new ArrayList();

    public SdcardAdapter(Context paramContext)
    {
        this.context = paramContext;
    }

    public void setEntries(List<FileEntry> paramList)
    {
        this.entries = paramList;
        notifyDataSetChanged();
    }

    public int getCount()
    {
        return this.entries.size();
    }

    public Object getItem(int paramInt)
    {
        return this.entries.get(paramInt);
    }

    public long getItemId(int paramInt)
    {
        return paramInt;
    }

    public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
    {
        SdcardViewHolder localSdcardViewHolder;
        if (paramView == null)
        {

            // The row is inflated with a null parent, so the layout_ attributes on the root of
            // sdcard_item do not apply.
            paramView = LayoutInflater.from(this.context).inflate(R.layout.sdcard_item, null);
            localSdcardViewHolder = new SdcardViewHolder();
            localSdcardViewHolder.iconView = ((ImageView)paramView.findViewById(R.id.thumbnail));
            localSdcardViewHolder.nameView = ((TextView)paramView.findViewById(R.id.file_name));
            localSdcardViewHolder.countView = ((TextView)paramView.findViewById(R.id.file_count));
            localSdcardViewHolder.timeView = ((TextView)paramView.findViewById(R.id.file_time));
            localSdcardViewHolder.sizeView = ((TextView)paramView.findViewById(R.id.file_size));
            localSdcardViewHolder.infoLayout = ((LinearLayout)paramView.findViewById(R.id.file_info));
            paramView.setTag(localSdcardViewHolder);
        }
        else
        {
            localSdcardViewHolder = (SdcardViewHolder)paramView.getTag();
        }
        FileEntry localFileEntry = (FileEntry)this.entries.get(paramInt);
        // Directories get the folder icon. Other entries get the video icon if their path is
        // "-100" or their name passes isVideoFile, and the generic icon otherwise; a null path
        // with a name that is not a video gives the generic icon.
        if (localFileEntry.isDirectory()) {
            localSdcardViewHolder.iconView.setImageResource(R.mipmap.filetype_dir);
        } else if (((localFileEntry.getPath() == null) || (!localFileEntry.getPath().equals("-100"))) && (!FileUtils.isVideoFile(localFileEntry.getName()))) {
            localSdcardViewHolder.iconView.setImageResource(R.mipmap.filetype_generic);
        } else {
            localSdcardViewHolder.iconView.setImageResource(R.mipmap.filetype_video);
        }
        localSdcardViewHolder.nameView.setText(localFileEntry.getName());
        // The count is cleared on every bind because recycled rows may still show an earlier
        // entry's count.
        localSdcardViewHolder.countView.setText("");
        // Such entries return before the count, time and size steps, so their size is cleared here
        // by hand.
        if ((localFileEntry.getPath() == null) || (localFileEntry.getPath().equals("-100")))
        {
            localSdcardViewHolder.timeView.setText("Third-party explorer");
            localSdcardViewHolder.sizeView.setText("");
            return paramView;
        }
        // A directory with no children shows no count, not "(0)".
        if ((localFileEntry.isDirectory()) && (localFileEntry.getChildCount() > 0)) {
            localSdcardViewHolder.countView.setText("(" + localFileEntry.getChildCount() + ")");
        }
        // new Date(0L) is the epoch instant, which marks an entry with no known modification time.
        if ((localFileEntry.getName().equals("..")) || (new Date(0L).equals(localFileEntry.getModifyDate()))) {
            localSdcardViewHolder.timeView.setText("");
        } else {
            localSdcardViewHolder.timeView.setText(localFileEntry.getModifyDate() + "");
        }
        // Only files show a size; directory rows clear theirs so a recycled row does not keep an
        // old size.
        if (!localFileEntry.isDirectory()) {
            localSdcardViewHolder.sizeView.setText(FileUtils.formatSize(localFileEntry.getSize()));
        } else {
            localSdcardViewHolder.sizeView.setText("");
        }
        return paramView;
    }

    private class SdcardViewHolder
    {
        TextView countView;
        ImageView iconView;
        LinearLayout infoLayout;
        TextView nameView;
        TextView timeView;
        TextView sizeView;
    }
}
