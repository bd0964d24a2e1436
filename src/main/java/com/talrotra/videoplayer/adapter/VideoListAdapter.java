/*
 * Turns the caller's list of private videos into rows, and runs the actions chosen from each row's
 * popup menu. Each more button is tagged with its row position; the click stores that position in
 * selectedPosition, and menuListener then acts on that item. Rename, unhide and delete change the
 * file on disk first, then VideoDao, then the list. Files are found as getPath() + "/" +
 * getTitle(), and titles are stored encoded and shown decoded through FileUtils.
 */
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
 * Rows of private videos, each with a menu to replay, rename, unhide or delete. Every change to the
 * list sends message 0 to the caller's handler. The context must be an Activity for the inflater
 * cast.
 */
public class VideoListAdapter
        extends BaseAdapter
{
    private Context context = null;
    private Handler handler;
    /**
     * The position of the row whose menu was opened last; menuListener reads it when an entry is
     * chosen.
     */
    private int selectedPosition = 0;
    private List<VideoItem> videos;
    private View.OnClickListener moreClickListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            // getView sets this tag to the row position on every bind.
            VideoListAdapter.this.selectedPosition = (Integer)view.getTag();
            PopupMenu popup = new PopupMenu(VideoListAdapter.this.context, view);
            popup.getMenuInflater().inflate(R.menu.private_popup_menu_list, popup.getMenu());
            popup.setOnMenuItemClickListener(VideoListAdapter.this.menuListener);
            popup.show();
        }
    };

    private PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener(){
        public boolean onMenuItemClick(MenuItem item)
        {
            // An unknown menu id returns at default without doing anything. The delete case has no
            // statements, so it falls out of the switch to deleteVideo.
            VideoItem video = VideoListAdapter.this.videos.get(VideoListAdapter.this.selectedPosition);
            switch (item.getItemId())
            {
                default:
                    return true;
                case R.id.replay:
                    // Replay resets the saved position so playback starts from the beginning. It
                    // also shares this list through the static VideoPlayerActivity.videoList, so
                    // the player can move through the same items.
                    video.setPlayPosition(0L);
                    VideoPlayerActivity.videoList = VideoListAdapter.this.videos;
                    IntentHelper.playVideo(VideoListAdapter.this.context, video, VideoListAdapter.this.selectedPosition);
                    return true;
                case R.id.rename:
                    VideoListAdapter.this.renameVideo(video);
                    return true;
                case R.id.hide:
                    VideoListAdapter.this.unhideVideo(video);
                    return true;
                case R.id.delete:
            }
            VideoListAdapter.this.deleteVideo(video);
            return true;
        }
    };

    public VideoListAdapter(Context context, List<VideoItem> videos, Handler handler)
    {
        this.context = context;
        this.handler = handler;
        this.videos = videos;
    }

    /**
     * An empty decoded name stops the method with no change. The file is renamed to its decoded
     * name in the same directory, and an existing file with that name blocks the rename. On
     * success the item is marked public, its position reset, the row saved, and the item removed
     * from this list. On failure a toast is shown and the list is unchanged.
     */
    private void unhideVideo(VideoItem video)
    {
        String name = FileUtils.decodeName(video.getTitle());
        if (name.equals("")) {
            return;
        }
        File file = new File(video.getPath() + "/" + video.getTitle());
        File newFile = new File(video.getPath() + "/" + name);
        if (newFile.exists())
        {
            Toast.makeText(this.context, R.string.file_rename_exists, Toast.LENGTH_LONG).show();
            return;
        }
        if (file.renameTo(newFile))
        {
            video.setTitle(name);
            video.setPrivate(false);
            video.setPlayPosition(0L);
            VideoDao.update(this.context, video);
            this.videos.remove(video);
            notifyDataSetChanged();
            this.handler.sendEmptyMessage(0);
            return;
        }
        Toast.makeText(this.context, R.string.unhide_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * The field is filled with the decoded title without its extension, and the cursor is placed
     * at the end. On confirm, the trimmed text is re-encoded with the original extension. Example:
     * a title that decodes to "clip.mp4" renamed to "holiday" becomes encodeName("holiday.mp4").
     * The item stays in the list with its new stored title.
     */
    private void renameVideo(final VideoItem item)
    {
        View dialogView = LayoutInflater.from(this.context).inflate(R.layout.rename_dialog, null);

        final EditText editText = (EditText)dialogView.findViewById(R.id.edit_text);

        final String originalName = FileUtils.decodeName(item.getTitle());
        editText.setText(FileUtils.getBaseName(originalName));
        Editable text = editText.getText();
        Selection.setSelection(text, text.length());

        new AlertDialog.Builder(this.context).setTitle(R.string.menu_rename)
                                             .setIcon(android.R.drawable.ic_dialog_info)
                                             .setView(dialogView)
                                             .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                             {
                                                 // This handler is on the negative button, which
                                                 // shows the system "yes" label; the other button
                                                 // only dismisses the dialog.
                                                 public void onClick(DialogInterface dialog, int which)
                                                 {
                                                     String newName = editText.getText().toString().trim();
                                                     if ((newName == null) || (newName.equals(""))) {
                                                         return;
                                                     }
                                                     // Confirming with the name unchanged touches neither
                                                     // the file nor the database.
                                                     if (newName.equals(FileUtils.getBaseName(originalName))) {
                                                         return;
                                                     }
                                                     String encodedName = FileUtils.encodeName(newName + "." + FileUtils.getExtension(originalName));
                                                     try {
                                                         File file = new File(item.getPath() + "/" + item.getTitle());
                                                         File newFile = new File(file.getParent(), encodedName.trim());
                                                         if (newFile.exists())
                                                         {
                                                             Toast.makeText(VideoListAdapter.this.context, R.string.file_rename_exists, Toast.LENGTH_LONG).show();
                                                             return;
                                                         }
                                                         if (file.renameTo(newFile))
                                                         {
                                                             item.setTitle(newFile.getName());
                                                             VideoDao.update(VideoListAdapter.this.context, item);
                                                             VideoListAdapter.this.notifyDataSetChanged();
                                                             VideoListAdapter.this.handler.sendEmptyMessage(0);
                                                             return;
                                                         }
                                                         // Both paths are logged so a failed rename can be
                                                         // traced.
                                                         Log.e("VideoListAdapter", file.getAbsolutePath());
                                                         Log.e("VideoListAdapter", newFile.getAbsolutePath());
                                                         Toast.makeText(VideoListAdapter.this.context, R.string.file_rename_failed, Toast.LENGTH_LONG).show();
                                                         return;
                                                     }
                                                     catch (Exception e)
                                                     {
                                                         e.printStackTrace();
                                                         Toast.makeText(VideoListAdapter.this.context, R.string.file_rename_failed, Toast.LENGTH_LONG).show();
                                                     }
                                                 }
                                             }).setPositiveButton(android.R.string.no, null).show().setCanceledOnTouchOutside(false);
    }

    /**
     * Asks for confirmation, showing the decoded name. Deletion happens only in the confirm
     * handler, which is on the negative button with the "yes" label.
     */
    private void deleteVideo(final VideoItem item)
    {
        new AlertDialog.Builder(this.context).setIcon(android.R.drawable.ic_dialog_alert)
                                             .setTitle(R.string.file_delete)
                                             .setMessage(this.context.getString(R.string.file_delete_confirm, FileUtils.decodeName(item.getTitle())))
                                             .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                             {
                                                 public void onClick(DialogInterface dialog, int which)
                                                 {
                                                     try
                                                     {
                                                         File file = new File(item.getPath() + "/" + item.getTitle());
                                                         // The database row and the list entry are removed
                                                         // even when the file is missing or unreadable. A
                                                         // failed delete or an exception keeps the item listed.
                                                         if ((file.canRead()) && (file.exists()) && (!file.delete())) {
                                                             Toast.makeText(VideoListAdapter.this.context, R.string.file_delete_failed, Toast.LENGTH_LONG).show();
                                                             return;
                                                         }
                                                         VideoDao.delete(VideoListAdapter.this.context, item);
                                                         VideoListAdapter.this.videos.remove(item);
                                                         VideoListAdapter.this.notifyDataSetChanged();
                                                         VideoListAdapter.this.handler.sendEmptyMessage(0);
                                                         return;
                                                     }
                                                     catch (Exception e)
                                                     {
                                                         e.printStackTrace();
                                                     }
                                                 }
                                             }).setPositiveButton(android.R.string.no, null).show().setCanceledOnTouchOutside(false);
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

    /**
     * The click listener is attached once, when a row is inflated. The position tag is reset on
     * every bind because a recycled row can show a different item.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        VideoViewHolder holder;
        if (convertView == null)
        {
            convertView = ((Activity)this.context).getLayoutInflater().inflate(R.layout.video_item, parent, false);
            holder = new VideoViewHolder();
            holder.thumbnailView = ((ImageView)convertView.findViewById(R.id.thumbnail));
            holder.titleView = ((TextView)convertView.findViewById(R.id.file_title));
            holder.timeView = ((TextView)convertView.findViewById(R.id.file_time));
            holder.sizeView = ((TextView)convertView.findViewById(R.id.file_size));
            holder.moreButton = ((ImageView)convertView.findViewById(R.id.more_btn));
            holder.moreButton.setOnClickListener(this.moreClickListener);
            convertView.setTag(holder);
        }
        else
        {
            holder = (VideoViewHolder)convertView.getTag();
        }
        VideoItem video = this.videos.get(position);
        holder.moreButton.setTag(position);
        // Glide loads the thumbnail from the video file's own path, and shows the default
        // thumbnail both while loading and on error.
        Glide.with(this.context).load(video.getPath() + "/" + video.getTitle()).centerCrop().placeholder(R.mipmap.default_thumbnail).error(R.mipmap.default_thumbnail).into(holder.thumbnailView);

        holder.titleView.setText(FileUtils.decodeName(video.getTitle()));
        holder.timeView.setText("" + video.getModifyDate());
        holder.sizeView.setText(FileUtils.formatSize(video.getSize()));
        return convertView;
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
