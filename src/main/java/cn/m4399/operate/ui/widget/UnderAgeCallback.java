/*
 * On a tip for an under-age submit, opens UnderAgeDialog with the originating dialog's context,
 * binder, listener, texts and the entered name and ID, then dismisses that dialog and calls
 * setActive(false); ConfirmClickListener takes this path only while isActive() returns true.
 */
package cn.m4399.operate.ui.widget;

import cn.m4399.operate.model.auth.AuthStats;
import cn.m4399.operate.model.auth.TipInfo;
import cn.m4399.operate.device.DeviceManager;

class UnderAgeCallback implements AuthStats.ResultCallback {
    final ConfirmClickListener owner;
    final String realName;
    final String idNumber;

    UnderAgeCallback(ConfirmClickListener owner, String realName, String idNumber) {
        this.owner = owner;
        this.realName = realName;
        this.idNumber = idNumber;
    }

    @Override
    public void onTip(TipInfo tip) {
        new UnderAgeDialog(
                owner.dialog.context,
                owner.dialog.fromAccountCenter,
                owner.dialog.accountPresenter,
                owner.dialog.authListener,
                realName,
                idNumber,
                owner.dialog.textProvider,
                tip).show();
        owner.dialog.dismiss();
        DeviceManager.getInstance().setActive(false);
    }
}
