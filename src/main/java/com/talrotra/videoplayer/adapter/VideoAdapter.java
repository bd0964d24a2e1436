/*
 * Binds a list of VideoItem records to rows with a thumbnail, title, modify date and size, and a
 * more button that opens a popup of per-video actions. The more button stores its row in
 * selectedPosition before the popup opens, and the popup listener reads the video from that field,
 * so the two listeners share this state. Hide, rename and delete change the file on disk first,
 * then the VideoDao record and the list, and finally send empty message 0 to the handler given at
 * construction. Replay hands the whole list to the player.
 */
package com.talrotra.videoplayer.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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
import com.talrotra.videoplayer.activity.AdDialog;
import com.talrotra.videoplayer.activity.VideoPlayerActivity;
import com.talrotra.videoplayer.bean.VideoItem;
import com.talrotra.videoplayer.util.FileUtils;
import com.talrotra.videoplayer.util.IntentHelper;
import com.talrotra.videoplayer.util.VideoDao;

import java.io.File;
import java.util.List;

/**
 * Video list view adapter
 */
public class VideoAdapter extends BaseAdapter {
    private Context context = null;
    private Handler handler;
    private List<VideoItem> videos;
    /**
     * Row of the last opened popup; written by moreClickListener and read by menuClickListener.
     */
    private int selectedPosition = 0;

    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the position set in getView, so a recycled row points at the video it
            // currently shows.
            selectedPosition = (Integer) v.getTag();

            PopupMenu popup = new PopupMenu(context, v);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.popup_menu_list, popup.getMenu());

            popup.setOnMenuItemClickListener(menuClickListener);
            popup.show();
        }
    };

    private PopupMenu.OnMenuItemClickListener menuClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The video is looked up when a menu item is picked, using the position saved when the
            // popup opened.
            final VideoItem video = videos.get(selectedPosition);

            switch (item.getItemId()) {
                case R.id.replay:
                    // Replay starts from position 0 and gives the player this adapter's list
                    // through a static field, along with the index.
                    video.setPlayPosition(0);
                    VideoPlayerActivity.videoList = videos;
                    IntentHelper.playVideo(context, video, selectedPosition);
                    break;
                case R.id.hide:
                    hideVideo(video);
                    break;
                case R.id.share:
                    IntentHelper.shareVideo(context, video);
                    break;
                case R.id.delete:
                    deleteVideo(video);
                    break;
                case R.id.rename:
                    // Rename runs in the ad dialog callback whatever the result; the context must
                    // be an Activity.
                    AdDialog.show((Activity) context, new AdDialog.Callback() {
                        @Override
                        public void onResult(int result) {
                            renameVideo(video);
                        }
                    });
                    break;
                default:
                    break;
            }

            return true;
        }
    };

    public VideoAdapter(Context context, List<VideoItem> videos, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.videos = videos;
    }

    /**
     * Hide video by renaming it to a private name
     *
     * @param video item
     */
    private void hideVideo(VideoItem video) {
        // An empty name from FileUtils.encodeName means nothing is done. On a successful rename
        // the record is saved as private with its play position reset, the row is dropped and the
        // handler gets message 0. A name clash or a failed rename only shows a toast.
        String keyName = FileUtils.encodeName(video.getTitle());
        if (!keyName.equals("")) {
            // Files are addressed as path plus "/" plus title, so the path holds the folder and
            // the title the file name.
            File file = new File(video.getPath() + "/" + video.getTitle());
            File newFile = new File(video.getPath() + "/" + keyName);
            if (newFile.exists()) {
                Toast.makeText(context, R.string.file_rename_exists, Toast.LENGTH_LONG).show();
            } else if (file.renameTo(newFile)) {
                video.setTitle(keyName);
                video.setPrivate(true);
                video.setPlayPosition(0);
                VideoDao.save(context, video);

                videos.remove(video);
                notifyDataSetChanged();

                handler.sendEmptyMessage(0);
                Toast.makeText(context, R.string.hide_success, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, R.string.hide_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Rename video name
     *
     * @param video item
     */
    private void renameVideo(final VideoItem video) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.rename_dialog, null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.edit_text);
        // The box starts with FileUtils.getBaseName of the title and the cursor after its last
        // character.
        editText.setText(FileUtils.getBaseName(video.getTitle()));
        Selection.setSelection(editText.getText(), editText.getText().length());

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.menu_rename)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(dialogView)
                .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = editText.getText().toString().trim();
                        // Blank input, or input equal to the current base name, does nothing.
                        // Otherwise the extension from FileUtils.getExtension is added after a
                        // dot: input clip with extension mp4 becomes clip.mp4 in the same folder.
                        if (newName != null && !newName.equals("") &&
                                !newName.equals(FileUtils.getBaseName(video.getTitle()))) {
                            newName = newName + "." + FileUtils.getExtension(video.getTitle());

                            try {
                                File file = new File(video.getPath() + "/" + video.getTitle());
                                File newFile = new File(file.getParent(), newName.trim());
                                // An existing target blocks the rename. On success the title is
                                // taken from the new file, the record is saved and the handler
                                // gets message 0; a failed rename or a SecurityException shows the
                                // same failure toast.
                                if (newFile.exists()) {
                                    Toast.makeText(context, R.string.file_rename_exists, Toast.LENGTH_LONG).show();
                                } else if (file.renameTo(newFile)) {
                                    video.setTitle(newFile.getName());
                                    VideoDao.save(context, video);
                                    notifyDataSetChanged();
                                    handler.sendEmptyMessage(0);
                                } else {
                                    Toast.makeText(context, R.string.file_rename_failed, Toast.LENGTH_LONG).show();
                                }
                            } catch (SecurityException e) {
                                Toast.makeText(context, R.string.file_rename_failed, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                })
                .setPositiveButton(android.R.string.no, null)
                .show();

        // Touching outside does not close the dialog, so the user has to choose a button.
        alertDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Delete video
     *
     * @param video item
     */
    private void deleteVideo(final VideoItem video) {
        // The confirm action sits in the negative slot, as in renameVideo, and the message
        // includes the title.
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.file_delete)
                .setMessage(context.getString(R.string.file_delete_confirm, video.getTitle()))
                .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            File file = new File(video.getPath() + "/" + video.getTitle());
                            // A file that is still there after a failed delete keeps its record
                            // and row, and the user is told.
                            if (file.canRead() && file.exists() && !file.delete()) {
                                Toast.makeText(context, R.string.file_delete_failed, Toast.LENGTH_LONG).show();
                                return;
                            }

                            // Reached when the file was deleted, does not exist or can't be read;
                            // in each case the record and the row are dropped and the handler gets
                            // message 0.
                            VideoDao.delete(context, video);
                            videos.remove(video);
                            notifyDataSetChanged();

                            handler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            // Any exception is only printed; steps already done before it stay
                            // done.
                            e.printStackTrace();
                        }
                    }
                })
                .setPositiveButton(android.R.string.no, null)
                .show();

        alertDialog.setCanceledOnTouchOutside(false);
    }

    public List<VideoItem> getVideos() {
        return videos;
    }

    public void setVideos(List<VideoItem> videos) {
        // Swaps the list reference rather than its contents; later hides and deletes act on this
        // new list.
        this.videos = videos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Object getItem(int i) {
        return videos.get(i);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when rows are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VideoViewHolder holder = null;
        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.video_item, parent, false);
            holder = new VideoViewHolder();

            holder.thumbnailView = (ImageView) convertView.findViewById(R.id.thumbnail);
            holder.titleView = (TextView) convertView.findViewById(R.id.file_title);
            holder.timeView = (TextView) convertView.findViewById(R.id.file_time);
            holder.sizeView = (TextView) convertView.findViewById(R.id.file_size);
            holder.moreButton = (ImageView) convertView.findViewById(R.id.more_btn);

            holder.moreButton.setOnClickListener(moreClickListener);
            convertView.setTag(holder); // 绑定ViewHolder对象
        } else {
            holder = (VideoViewHolder) convertView.getTag();
        }

        VideoItem item = videos.get(position);
        // Set on every bind because recycled views change rows.
        holder.moreButton.setTag(position);

        // Glide loads the file at the full path into the thumbnail, showing the default image
        // while loading and on error.
        Glide.with(context).load(item.getPath() + "/" + item.getTitle()).centerCrop().placeholder(R.mipmap.default_thumbnail).
                error(R.mipmap.default_thumbnail).into(holder.thumbnailView);

        holder.titleView.setText(item.getTitle());
        holder.timeView.setText(item.getModifyDate() + "");
        holder.sizeView.setText(FileUtils.formatSize(item.getSize()));
        return convertView;
    }

    private class VideoViewHolder {
        ImageView thumbnailView;
        TextView titleView;
        TextView timeView;
        TextView sizeView;
        ImageView moreButton;
    }
}
