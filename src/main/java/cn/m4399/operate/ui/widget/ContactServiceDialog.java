/*
 * A dialog that shows customer-service contacts read from DeviceManager: a QQ number that can be
 * copied and a phone number that opens the dialer. onCreate uses the user's own service QQ when
 * one is set and falls back to a bundled string otherwise. It also fills the phone label from the
 * game's "number,hours" service phone. The chosen QQ number is kept in a field, so a later tap
 * copies the same number that was shown.
 */
package cn.m4399.operate.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.util.ToastUtils;
import cn.m4399.recharge.utils.common.DeviceHelper;
import cn.m4399.recharge.utils.common.ResourceHelper;

public class ContactServiceDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private TextView qqText, phoneText, qqLabel, phoneLabel;
    private String qqNumber;

    public ContactServiceDialog(Context context) {
        super(context, ResourceHelper.getStyleId("m4399ActivityTheme"));
        // Any Context other than an Activity makes the constructor throw IllegalArgumentException.
        // The stored context is later used for copying, toasts and starting the dialer.
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException(
                    "Only Activity context can be used to create ContactServiceDialog");
        }
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutInflater.from(getContext()).inflate(
                ResourceHelper.getLayoutId("m4399_ope_contact_service_dialog"), null, false));
        // A tap outside the content cancels the dialog.
        setCanceledOnTouchOutside(true);

        phoneText = (TextView) findViewById(ResourceHelper.getIdId("contact_phone"));
        qqText = (TextView) findViewById(ResourceHelper.getIdId("contact_qq"));
        qqLabel = (TextView) findViewById(ResourceHelper.getIdId("contact_qq_label"));
        phoneLabel = (TextView) findViewById(ResourceHelper.getIdId("contact_phone_label"));

        phoneText.setOnClickListener(this);
        qqText.setOnClickListener(this);

        // qq number
        if (TextUtils.isEmpty(DeviceManager.getInstance().getUserInfo().getServiceQq())) {
            qqNumber = ResourceHelper.getString("m4399_ope_game_client_qq");
            qqLabel.setText(String.format(ResourceHelper.getString("m4399_ope_contact_qq"), "",
                    qqNumber));
        } else {
            qqNumber = DeviceManager.getInstance().getUserInfo().getServiceQq();
            qqLabel.setText(String.format(ResourceHelper.getString("m4399_ope_contact_qq"), "专属",
                    qqNumber));
        }

        // phone number
        if (!TextUtils.isEmpty(DeviceManager.getInstance().getGameInfo().getServicePhone())) {
            // The service phone is read as "number,hours". For example, "123,9:00-18:00" gives
            // number "123" and time "9:00-18:00"; a phone without hours gives an empty time.
            String[] phone = DeviceManager.getInstance().getGameInfo().getServicePhone().split(",");
            String number = phone[0];
            String time = phone.length > 1 ? phone[1] : "";

            phoneLabel.setText(String.format(
                    ResourceHelper.getString("m4399_ope_game_contact_phone"), number, time));
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceHelper.getIdId("contact_qq")) {
            DeviceHelper.copyText(context, qqNumber);
            ToastUtils.showToast(context,
                    ResourceHelper.getString("m4399_ope_copy_qq_success"));
        } else if (v.getId() == ResourceHelper.getIdId("contact_phone")) {
            // The tel URI takes only the number, the part before the comma.
            Intent phoneIntent = new Intent(
                    "android.intent.action.DIAL",
                    Uri.parse("tel:" + DeviceManager.getInstance().getGameInfo().getServicePhone().split(",")[0]));
            // FLAG_ACTIVITY_NEW_TASK is added to the dial intent before it is started from the
            // stored context.
            phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(phoneIntent);
            // Only the phone tap closes the dialog; copying the QQ number leaves it open.
            dismiss();
        }
    }
}
