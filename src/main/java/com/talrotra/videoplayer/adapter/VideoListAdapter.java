package com.talrotra.videoplayer.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.creativestudio.blueplayer.R;
import com.talrotra.videoplayer.activity.VideoPlayerActivity;
import com.talrotra.videoplayer.bean.VideoItem;
import com.talrotra.videoplayer.util.FileUtils;
import com.talrotra.videoplayer.util.IntentHelper;
import com.talrotra.videoplayer.util.VideoDao;

import java.io.File;
import java.util.List;

/**
 * Rows of private videos, each with a menu to replay, rename, hide or delete. Every change to the
 * list sends message 0 to the caller's handler. The context must be an Activity for the inflater
 * cast.
 */
public class VideoListAdapter
        extends BaseAdapter
{
    private Context context = null;
    private Handler handler;
    private int selectedPosition = 0;
    private List<VideoItem> videos;
    private View.OnClickListener moreClickListener = new View.OnClickListener()
    {
        public void onClick(View paramAnonymousView)
        {
            // The position comes from the tag set in getView. It is kept in selectedPosition
            // because menuListener runs later.
            VideoListAdapter.this.selectedPosition = ((Integer)paramAnonymousView.getTag()).intValue();
            PopupMenu localPopupMenu = new PopupMenu(VideoListAdapter.this.context, paramAnonymousView);
            localPopupMenu.getMenuInflater().inflate(R.menu.private_popup_menu_list, localPopupMenu.getMenu());
            localPopupMenu.setOnMenuItemClickListener(VideoListAdapter.this.menuListener);
            localPopupMenu.show();
        }
    };

    private PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener(){
        public boolean onMenuItemClick(MenuItem paramAnonymousMenuItem)
        {
            VideoItem localVideoItem = (VideoItem)VideoListAdapter.this.videos.get(VideoListAdapter.this.selectedPosition);
            switch (paramAnonymousMenuItem.getItemId())
            {
                // Unknown ids do nothing. R.id.delete has no body and falls out of the switch to
                // deleteVideo below.
                default:
                    return true;
                case R.id.replay:
                    // Replay restarts from 0. The static list is set before launch so the player
                    // steps through the same videos.
                    localVideoItem.setPlayPosition(0L);
                    VideoPlayerActivity.videoList = VideoListAdapter.this.videos;
                    IntentHelper.playVideo(VideoListAdapter.this.context, localVideoItem, VideoListAdapter.this.selectedPosition);
                    return true;
                case R.id.rename:
                    VideoListAdapter.this.renameVideo(localVideoItem);
                    return true;
                case R.id.hide:
                    VideoListAdapter.this.hideVideo(localVideoItem);
                    return true;
                case R.id.delete:
            }
            VideoListAdapter.this.deleteVideo(localVideoItem);
            return true;
        }
    };

    public VideoListAdapter(Context paramContext, List<VideoItem> paramList, Handler paramHandler)
    {
        this.context = paramContext;
        this.handler = paramHandler;
        this.videos = paramList;
    }

    /**
     * Restores a private video under its decoded name in the same folder. An empty decoded name
     * aborts, and an existing file of that name is never overwritten. On success the item is
     * marked not private, its position is reset, it is saved and it is dropped from this list.
     */
    private void hideVideo(VideoItem paramVideoItem)
    {
        String str = FileUtils.decodeName(paramVideoItem.getTitle());
        if (str.equals("")) {
            return;
        }
        File localFile1 = new File(paramVideoItem.getPath() + "/" + paramVideoItem.getTitle());
        File localFile2 = new File(paramVideoItem.getPath() + "/" + str);
        if (localFile2.exists())
        {
            Toast.makeText(this.context, R.string.file_rename_exists, Toast.LENGTH_LONG).show();
            return;
        }
        if (localFile1.renameTo(localFile2))
        {
            paramVideoItem.setTitle(str);
            paramVideoItem.setPrivate(false);
            paramVideoItem.setPlayPosition(0L);
            VideoDao.update(this.context, paramVideoItem);
            this.videos.remove(paramVideoItem);
            notifyDataSetChanged();
            this.handler.sendEmptyMessage(0);
            return;
        }
        Toast.makeText(this.context, R.string.unhide_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * The field is prefilled with the decoded base name, with the cursor at the end. The negative
     * slot, labelled yes, performs the rename. The positive slot, labelled no, only dismisses.
     */
    private void renameVideo(final VideoItem item)
    {
        View dialogView = LayoutInflater.from(this.context).inflate(R.layout.rename_dialog, null);

        final EditText editText = (EditText)dialogView.findViewById(R.id.edit_text);

        final String originalName = FileUtils.decodeName(item.getTitle());
        editText.setText(FileUtils.getBaseName(originalName));
        Editable localEditable = editText.getText();
        Selection.setSelection(localEditable, localEditable.length());

        new AlertDialog.Builder(this.context).setTitle(R.string.menu_rename)
                                             .setIcon(android.R.drawable.ic_dialog_info)
                                             .setView(dialogView)
                                             .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                             {
                                                 public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
                                                 {
                                                     String str1 = editText.getText().toString().trim();
                                                     // Blank or unchanged input leaves the file
                                                     // untouched.
                                                     if ((str1 == null) || (str1.equals(""))) {
                                                         return;
                                                     }
                                                     if (str1.equals(FileUtils.getBaseName(originalName))) {
                                                         return;
                                                     }
                                                     // Keeps the original extension and encodes again:
                                                     // typing "trip" for "clip.mp4" encodes "trip.mp4".
                                                     // The item stays in this list because the new name
                                                     // is still encoded.
                                                     String str2 = FileUtils.encodeName(str1 + "." + FileUtils.getExtension(originalName));
                                                     try {
                                                         File localFile1 = new File(item.getPath() + "/" + item.getTitle());
                                                         File localFile2 = new File(localFile1.getParent(), str2.trim());
                                                         if (localFile2.exists())
                                                         {
                                                             Toast.makeText(VideoListAdapter.this.context, R.string.file_rename_exists, Toast.LENGTH_LONG).show();
                                                             return;
                                                         }
                                                         if (localFile1.renameTo(localFile2))
                                                         {
                                                             item.setTitle(localFile2.getName());
                                                             VideoDao.update(VideoListAdapter.this.context, item);
                                                             VideoListAdapter.this.notifyDataSetChanged();
                                                             VideoListAdapter.this.handler.sendEmptyMessage(0);
                                                             return;
                                                         }
                                                         // Both paths are logged so a failed rename can be
                                                         // traced.
                                                         Log.e("VideoListAdapter", localFile1.getAbsolutePath());
                                                         Log.e("VideoListAdapter", localFile2.getAbsolutePath());
                                                         Toast.makeText(VideoListAdapter.this.context, R.string.file_rename_failed, Toast.LENGTH_LONG).show();
                                                         return;
                                                     }
                                                     catch (Exception localException)
                                                     {
                                                         localException.printStackTrace();
                                                         Toast.makeText(VideoListAdapter.this.context, R.string.file_rename_failed, Toast.LENGTH_LONG).show();
                                                     }
                                                 }
                                             }).setPositiveButton(android.R.string.no, null).show().setCanceledOnTouchOutside(false);
    }

    /**
     * Asks for confirmation, showing the decoded name. Tapping outside does not dismiss it.
     */
    private void deleteVideo(final VideoItem item)
    {
        new AlertDialog.Builder(this.context).setIcon(android.R.drawable.ic_dialog_alert)
                                             .setTitle(R.string.file_delete)
                                             .setMessage(this.context.getString(R.string.file_delete_confirm, new Object[] { FileUtils.decodeName(item.getTitle()) }))
                                             .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                             {
                                                 public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
                                                 {
                                                     try
                                                     {
                                                         File localFile = new File(item.getPath() + "/" + item.getTitle());
                                                         // The database row and the list entry are removed
                                                         // even when the file is missing or unreadable. A
                                                         // failed delete or an exception keeps the item listed.
                                                         if ((localFile.canRead()) && (localFile.exists()) && (!localFile.delete())) {
                                                             Toast.makeText(VideoListAdapter.this.context, R.string.file_delete_failed, Toast.LENGTH_LONG).show();
                                                             return;
                                                         }
                                                         VideoDao.delete(VideoListAdapter.this.context, item);
                                                         VideoListAdapter.this.videos.remove(item);
                                                         VideoListAdapter.this.notifyDataSetChanged();
                                                         VideoListAdapter.this.handler.sendEmptyMessage(0);
                                                         return;
                                                     }
                                                     catch (Exception localException)
                                                     {
                                                         localException.printStackTrace();
                                                     }
                                                 }
                                             }).setPositiveButton(android.R.string.no, null).show().setCanceledOnTouchOutside(false);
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
        VideoViewHolder localVideoViewHolder;
        if (paramView == null)
        {
            paramView = ((Activity)this.context).getLayoutInflater().inflate(R.layout.video_item, paramViewGroup, false);
            localVideoViewHolder = new VideoViewHolder();
            localVideoViewHolder.thumbnailView = ((ImageView)paramView.findViewById(R.id.thumbnail));
            localVideoViewHolder.titleView = ((TextView)paramView.findViewById(R.id.file_title));
            localVideoViewHolder.timeView = ((TextView)paramView.findViewById(R.id.file_time));
            localVideoViewHolder.sizeView = ((TextView)paramView.findViewById(R.id.file_size));
            localVideoViewHolder.moreButton = ((ImageView)paramView.findViewById(R.id.more_btn));
            localVideoViewHolder.moreButton.setOnClickListener(this.moreClickListener);
            paramView.setTag(localVideoViewHolder);
        }
        else
        {
            localVideoViewHolder = (VideoViewHolder)paramView.getTag();
        }
        VideoItem localVideoItem = (VideoItem)this.videos.get(paramInt);
        // Refreshed on every bind because recycled rows change position, and moreClickListener
        // reads it.
        localVideoViewHolder.moreButton.setTag(Integer.valueOf(paramInt));
        Glide.with(this.context).load(localVideoItem.getPath() + "/" + localVideoItem.getTitle()).centerCrop().placeholder(R.mipmap.default_thumbnail).error(R.mipmap.default_thumbnail).into(localVideoViewHolder.thumbnailView);

        // Names are stored encoded on disk; only the decoded form is shown.
        localVideoViewHolder.titleView.setText(FileUtils.decodeName(localVideoItem.getTitle()));
        localVideoViewHolder.timeView.setText("" + localVideoItem.getModifyDate());
        localVideoViewHolder.sizeView.setText(FileUtils.formatSize(localVideoItem.getSize()));
        return paramView;
    }

    private class VideoViewHolder
    {
        ImageView moreButton;
        ImageView thumbnailView;
        TextView timeView;
        TextView titleView;
        TextView sizeView;
    }
}
