/*
 * Grid adapter for video links. Each cell shows the item's name and a thumbnail that Universal
 * Image Loader loads asynchronously, with a video placeholder drawable for empty or failing URLs.
 * Unlike GameAdapter, the cell sets no click handling of its own.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.model.LinkItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import cn.m4399.recharge.utils.common.ResourceHelper;

import java.util.List;

/**
 * Adapter for the video grid.
 */
public class VideoAdapter extends BaseItemAdapter {

    public VideoAdapter(Context context, List<LinkItem> items) {

        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The cast inside getItemAt relies on the constructor's list holding LinkItem elements;
        // each call inflates a fresh cell.
        final LinkItem item = getItemAt(position);
        View video = inflateLayout("m4399_ope_index_video_gv_item");
        ImageView iconImageView = findView(video, "index_video_pic");
        TextView titleTextView = findView(video, "index_video_name");
        titleTextView.setText(item.getName());
        DisplayImageOptions videoPicOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(ResourceHelper.getDrawableId("m4399_ope_default_img_video"))
                .showImageOnFail(ResourceHelper.getDrawableId("m4399_ope_default_img_video"))
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // Thumbnails are cached in memory and on disk, so cells that are drawn again reuse them.
        ImageLoader.getInstance().displayImage(item.getImageUrl(), iconImageView, videoPicOptions);
        return video;
    }

}
