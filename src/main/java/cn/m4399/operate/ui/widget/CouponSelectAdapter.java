/*
 * Lists coupons for picking one. A row gets the chosen icon when its coupon serial equals
 * selectedId, and every other row gets the unchosen icon. setSelectedId and inflateLayout both
 * only store the id, so the icons change only when the rows are next drawn, for example after
 * notifyDataSetChanged.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.utils.common.ResourceHelper;

import java.util.List;

public class CouponSelectAdapter extends CouponBaseAdapter {
    /**
     * Until another id is set, only a coupon whose serial is exactly "-3" would show as chosen.
     */
    private String selectedId = "-3";

    public CouponSelectAdapter(Context context, List<Coupon> couponList) {
        this.context = context;
        this.items = couponList;
    }

    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
    }

    public void inflateLayout(String selectedId) {
        setSelectedId(selectedId);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call and convertView is unused, so the icon is always set
        // fresh from the current selectedId.
        View item = LayoutInflater.from(context).inflate(ResourceHelper
                .getLayoutId("m4399_ope_coupon_select_item"), null);
        Coupon coupon = items.get(position);
        TextView gameName = (TextView) item.findViewById(ResourceHelper.getIdId
                ("coupon_game_name"));
        TextView couponPeriod = (TextView) item.findViewById(ResourceHelper.getIdId
                ("coupon_expire_date"));
        TextView couponLimit = (TextView) item.findViewById(ResourceHelper.getIdId
                ("coupon_limit"));
        TextView couponAmount = (TextView) item.findViewById(ResourceHelper.getIdId
                ("coupon_amount"));
        ImageView chooseIcon = (ImageView) item.findViewById(ResourceHelper.getIdId
                ("coupon_choose_icon"));

        gameName.setText(coupon.getGameName());
        couponPeriod.setText(String.format(ResourceHelper.getString
                ("m4399_ope_coupon_valid_date"),
                coupon.getExpiryText()));
        couponAmount.setText(coupon.getAmount() + "");
        couponLimit.setText(String.format(ResourceHelper.getString
                ("m4399_ope_coupon_use_condition"), coupon.getLimit()));
        // getSerial must return non-null; a null selectedId is tolerated because equals(null)
        // returns false, leaving every row unchosen.
        if (coupon.getSerial().equals(selectedId)) {
            chooseIcon.setImageResource(ResourceHelper.getDrawableId
                    ("m4399_rec_coupon_chosed"));
        } else {
            chooseIcon.setImageResource(ResourceHelper.getDrawableId
                    ("m4399_rec_coupon_unchosed"));
        }
        return item;
    }
}
