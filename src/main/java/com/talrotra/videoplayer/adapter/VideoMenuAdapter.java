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

/**
 * Video list for the player's menu, highlighting the row at selectedIndex. The context must be an
 * Activity for the inflater cast.
 */
public class VideoMenuAdapter
        extends BaseAdapter
{
    private Context context = null;
    private int selectedIndex = 0;
    private View.OnClickListener itemClickListener;
    private List<VideoItem> videos;

    public VideoMenuAdapter(Context paramContext, List<VideoItem> paramList, int paramInt, View.OnClickListener paramOnClickListener)
    {
        this.context = paramContext;
        this.videos = paramList;
        this.selectedIndex = paramInt;
        this.itemClickListener = paramOnClickListener;
    }

    public int getCount()
    {
        return this.videos.size();
    }

    public Object getItem(int paramInt)
    {
        return this.videos.get(paramInt);
    }

    public long getItemId(int paramInt)
    {
        return paramInt;
    }

    public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
    {
        MenuViewHolder localMenuViewHolder;
        if (paramView == null)
        {
            paramView = ((Activity)this.context).getLayoutInflater().inflate(R.layout.video_menu_item, paramViewGroup, false);
            localMenuViewHolder = new MenuViewHolder();
            localMenuViewHolder.titleView = ((TextView)paramView.findViewById(R.id.file_title));
            // One shared listener is attached only when a row is created. It finds the row's
            // position through the R.id.index tag.
            paramView.setOnClickListener(this.itemClickListener);
            paramView.setTag(localMenuViewHolder);
        }
        else
        {
            localMenuViewHolder = (MenuViewHolder)paramView.getTag();
        }
        if (paramView != null)
        {
            // Set on every bind, not only at creation, because a recycled row moves to a new
            // position.
            paramView.setTag(R.id.index, Integer.valueOf(paramInt));
            if (paramInt == this.selectedIndex) {
                paramView.setBackgroundResource(R.color.video_menu_list_pressed);
            } else {
                paramView.setBackgroundResource(R.drawable.video_menu_list_bg);
            }
        }
        VideoItem localVideoItem = (VideoItem)this.videos.get(paramInt);

        String str = localVideoItem.getTitle();
        // Hidden files start with a dot and carry an encoded name
        if (str.startsWith(".")) {
            // A title that starts with a dot but lacks the marker is shown raw.
            if (str.indexOf("#vvuu#") != -1)
            {
                localMenuViewHolder.titleView.setText(FileUtils.decodeName(str));
                return paramView;
            }
        }
        localMenuViewHolder.titleView.setText(localVideoItem.getTitle());

        return paramView;
    }

    private class MenuViewHolder
    {
        TextView titleView;
    }
}
