/*
 * Builds one row per coupon, choosing texts, colours, corner mark and mask from the coupon's
 * state. Coupons that are not ready split on their delay minutes: with minutes they show their
 * condition in disabled colours, and without minutes the row is covered by a mask. Ready coupons
 * either use the normal colours when available, or the disabled colours with one reason. The
 * reason is picked in this order: another game, expired, locked, then a positive delay.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.device.DeviceManager;
import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.utils.common.ResourceHelper;

import java.util.List;

/**
 * Adapter for the coupon list.
 */
public class CouponAdapter extends CouponBaseAdapter {

    /**
     * Fills the fields inherited from CouponBaseAdapter, whose constructor leaves them unset; the
     * list is kept by reference, so later changes to it appear after notifyDataSetChanged.
     */
    public CouponAdapter(Context context, List<Coupon> couponList) {
        this.context = context;
        this.items = couponList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a new row is inflated on every call, so colours, visibility
        // and texts always start from the layout defaults and never carry over from another
        // coupon.
        View item = LayoutInflater.from(context).inflate(ResourceHelper
                .getLayoutId("m4399_ope_coupon_item"), null);
        TextView gameName = (TextView) item.findViewById(ResourceHelper.getIdId
                ("coupon_game_name"));
        TextView tvCanUseDate = (TextView) item.findViewById(ResourceHelper.getIdId
                ("coupon_des"));
        TextView tvConsumptionAmount = (TextView) item.findViewById(ResourceHelper.getIdId
                ("coupon_limit"));
        TextView couponAmount = (TextView) item.findViewById(ResourceHelper.getIdId
                ("coupon_amount"));
        TextView amountUnit = (TextView) item.findViewById(ResourceHelper.getIdId
                ("coupon_amount_unit"));
        ImageView cornerMark = (ImageView) item.findViewById(ResourceHelper.getIdId
                ("coupon_corner_icon"));
        // couponList item Set data
        Coupon coupon = items.get(position);
        gameName.setText(coupon.getGameName());
        // Appending an empty string gives the amount's text form; for example, an amount of 10
        // shows as "10".
        couponAmount.setText(coupon.getAmount() + "");
        // The limit line is filled before the state checks so every branch shows it; the branches
        // below mostly change colours and the date line.
        tvConsumptionAmount.setText(String.format(ResourceHelper.getString
                ("m4399_ope_coupon_consumption_amount"), coupon.getLimit()));
        // delayed coupon not drawn yet
        if (!coupon.isReady()) {
            // This colour is set before the delay-minutes check; when the minutes are positive,
            // applyDisabledColors below overwrites it with the disabled limit colour.
            tvConsumptionAmount.setTextColor(context.getResources().getColor(ResourceHelper
                    .getColorId("m4399_ope_perfect_nickname_text")));
            tvConsumptionAmount.setText(String.format(ResourceHelper.getString
                    ("m4399_ope_coupon_consumption_amount"), coupon.getLimit()));
            // A positive delay in minutes selects the disabled look with the condition text; zero
            // or a negative value falls through to the masked row.
            if (coupon.getDelayMinutes() > 0) {
                // operation time coupon
                applyDisabledColors(gameName, tvCanUseDate, couponAmount, tvConsumptionAmount,
                        amountUnit);
                // Runs after applyDisabledColors so that this colour replaces the disabled colour
                // just given to the date line.
                tvCanUseDate.setTextColor(context.getResources().getColor(ResourceHelper
                        .getColorId("m4399_ope_coupon_on_count")));

                tvCanUseDate.setText(coupon.getCondition());
            } else {
                tvCanUseDate.setText(String.format(ResourceHelper.getString
                        ("m4399_ope_coupon_valid_date"), coupon.getExpiryText()));
                // The mask is only looked up and shown here; because rows are never reused, every
                // other row keeps the layout's default visibility for it.
                RelativeLayout getCouponMask = (RelativeLayout) item.findViewById(ResourceHelper
                        .getIdId("coupon_get_mask"));
                // cover the item with the mask
                getCouponMask.setVisibility(View.VISIBLE);
            }
        } else {
            tvCanUseDate.setText(String.format(ResourceHelper.getString
                    ("m4399_ope_coupon_valid_date"), coupon.getExpiryText()));
            // equals is called on the current game's key, so that key must be non-null; the result
            // is read only when the coupon is not available.
            boolean sameGame = DeviceManager.getInstance().getGameInfo()
                    .getGameKey().equals(coupon.getGameKey());
            // Available coupons get the normal palette, which leaves the amount unit in its layout
            // colour.
            if (coupon.isAvailable()) {
                applyNormalColors(gameName, tvCanUseDate, couponAmount, tvConsumptionAmount);
                tvCanUseDate.setText(String.format(ResourceHelper.getString
                        ("m4399_ope_coupon_valid_date"), coupon.getExpiryText()));
            } else {
                // Reasons are tested in priority order, so a coupon from another game shows only
                // that message even if it is also expired or locked; an expired and locked coupon
                // of this game shows only the overdue text and mark. If no reason matches, the
                // date line keeps the valid-date text set above.
                applyDisabledColors(gameName, tvCanUseDate, couponAmount, tvConsumptionAmount,
                        amountUnit);
                if (!sameGame) {
                    // coupon belongs to another game
                    tvCanUseDate.setText(ResourceHelper.getString
                            ("m4399_ope_coupon_game_diff"));
                } else if (coupon.isExpired()) {
                    // overdue coupon
                    tvCanUseDate.setText(ResourceHelper.getString("m4399_ope_coupon_overdue"));
                    // The corner mark appears only on expired or locked rows of the current game.
                    cornerMark.setVisibility(View.VISIBLE);
                    cornerMark.setImageResource(ResourceHelper
                            .getDrawableId("m4399_ope_coupon_overdue"));
                } else if (coupon.isLocked()) {
                    // lock Coupon
                    tvCanUseDate.setText(ResourceHelper.getString
                            ("m4399_ope_coupon_item_tip_locked"));
                    cornerMark.setVisibility(View.VISIBLE);
                    cornerMark.setImageResource(ResourceHelper.getDrawableId
                            ("m4399_ope_coupon_lock"));
                } else if (coupon.getDelay() > 0) {
                    // operation coupon
                    tvCanUseDate.setText(ResourceHelper.getString
                            ("m4399_ope_draw_coupon_has_empty"));
                }
            }

        }

        return item;
    }

    /**
     * Normal palette for four of the row's views; amountUnit is not among them.
     */
    private void applyNormalColors(TextView gameName, TextView tvCanUseDate,
                                   TextView couponAmount, TextView tvConsumptionAmount) {
        gameName.setTextColor(context.getResources()
                .getColor(ResourceHelper.getColorId("m4399_ope_coupon_name")));
        tvCanUseDate.setTextColor(context.getResources()
                .getColor(ResourceHelper.getColorId("m4399_ope_coupon_des")));
        tvConsumptionAmount.setTextColor(context.getResources()
                .getColor(ResourceHelper.getColorId("m4399_ope_coupon_des")));
        couponAmount.setTextColor(context.getResources()
                .getColor(ResourceHelper.getColorId("m4399_ope_coupon_amount")));
    }

    /**
     * Disabled palette; the amount and its unit share one colour so they dim together.
     */
    private void applyDisabledColors(TextView gameName, TextView tvCanUseDate, TextView
            couponAmount, TextView tvConsumptionAmount, TextView amountUnit) {
        gameName.setTextColor(context.getResources()
                .getColor(ResourceHelper.getColorId("m4399_ope_coupon_name_cannot_use")));
        tvCanUseDate.setTextColor(context.getResources()
                .getColor(ResourceHelper.getColorId("m4399_ope_coupon_des_cannot_use")));
        tvConsumptionAmount.setTextColor(context.getResources()
                .getColor(ResourceHelper.getColorId("m4399_ope_coupon_limit_cannot_use")));
        couponAmount.setTextColor(context.getResources()
                .getColor(ResourceHelper.getColorId("m4399_ope_coupon_amount_cannot_use")));
        amountUnit.setTextColor(context.getResources()
                .getColor(ResourceHelper.getColorId("m4399_ope_coupon_amount_cannot_use")));
    }
}
