/*
 * Grid adapter for downloadable games. Each cell shows the item's name, an icon that Universal
 * Image Loader loads asynchronously, and a download button; empty or failing image URLs fall back
 * to a default drawable. Pressing the button reports an event and passes the item's download link,
 * with the adapter's context, to DownloadHelper.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.device.EventStatistics;
import cn.m4399.operate.model.DownloadItem;
import cn.m4399.operate.util.DownloadHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import cn.m4399.recharge.utils.common.ResourceHelper;

import java.util.List;

/**
 * Adapter for the game grid.
 */
public class GameAdapter extends BaseItemAdapter {

    public GameAdapter(Context context, List<DownloadItem> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The cast inside getItemAt relies on the constructor's list holding DownloadItem
        // elements.
        final DownloadItem item = getItemAt(position);
        View game = inflateLayout("m4399_ope_index_game_gv_item");
        ImageView iconImageView = findView(game, "index_game_pic");
        TextView titleTextView = findView(game, "index_game_name");
        TextView downloadButton = findView(game, "index_download");
        titleTextView.setText(item.getName());
        // The options are rebuilt for every cell; memory and disk caching let a cell that is drawn
        // again reuse an icon already fetched instead of downloading it again.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(ResourceHelper.getDrawableId("m4399_ope_img_default"))
                .showImageOnFail(ResourceHelper.getDrawableId("m4399_ope_img_default"))
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().displayImage(item.getImageUrl(), iconImageView, options);
        // item is final, so each listener captures its own cell's item; every cell is newly
        // inflated, so no listener from another position lingers.
        downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // report the download button click
                EventStatistics.reportEvent(20);
                DownloadHelper.download(context, item.getDownloadLink());
            }
        });

        return game;
    }

}
