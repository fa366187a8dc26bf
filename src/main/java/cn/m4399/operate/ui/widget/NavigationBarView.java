/*
 * Inflates the navigation bar layout into itself and keeps a reference only to the title view,
 * which setTitle updates.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceHelper;

public class NavigationBarView extends LinearLayout {

    /**
     * Package-private and set in initViews; setTitle skips the update while it is null.
     */
    TextView titleView = null;

    public NavigationBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        int layoutId = ResourceHelper.getLayoutId("m4399_ope_view_navigation_bar");
        // With this view as root, the inflated layout attaches here and inflate returns this view,
        // so the lookups below search this bar.
        View view = LayoutInflater.from(context).inflate(layoutId, this);
        LinearLayout navigationLayout = (LinearLayout) view.findViewById(
                ResourceHelper.getIdId("navigation_right_view_group"));
        titleView = (TextView) view.findViewById(ResourceHelper.getIdId("navigation_title"));
        Button backToGameButton = (Button) view.findViewById(ResourceHelper.getIdId("back_to_game"));
        ImageView imageView = (ImageView) view.findViewById(ResourceHelper.getIdId("navigation_logo"));
        ImageView naviBackView = (ImageView) view.findViewById(ResourceHelper.getIdId("navigation_back"));
        LinearLayout naviBackLayout = (LinearLayout) view.findViewById(ResourceHelper.getIdId("navigation_left"));

    }

    /**
     * Set the navigation title.
     *
     * @param title The title string.
     */
    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }
}
