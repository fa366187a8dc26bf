/*
 * The game-card pay page inflates its own layout with two input fields. At submit it copies their
 * text onto the shared order and then hands over to TypeFragment's submitPay. The copy must come
 * first because the parent's submit sends whatever the order holds.
 */
package cn.m4399.recharge.ui.fragment.concrete.card;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.m4399.recharge.ui.fragment.abs.TypeFragment;

/**
 * Pay page of the game-card channels: the user types the card's serial and password, which go on
 * the order before it is paid.
 */
public class CardPayFragment extends TypeFragment {
    private EditText serialEdit;
    private EditText passwordEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On an invalid page the base view is returned and nothing is inflated or wired.
        if (this.finishIfInvalid()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        } else {
            // The two EditText lookups below need this rootView to be set first, since findView
            // searches it.
            this.rootView = inflater.inflate(getLayoutId("m4399_rec_page_pay_card"), container, false);
            this.serialEdit = (EditText) this.findView("edt_serial");
            this.passwordEdit = (EditText) this.findView("edt_password");
            this.setupViews();
            return this.rootView;
        }
    }

    @Override
    protected void submitPay() {
        // The text is copied as typed, with no trimming or check for empty input; any validation
        // is left to the parent's submit or the server.
        this.order.setSerial(this.serialEdit.getEditableText().toString());
        this.order.setPassword(this.passwordEdit.getEditableText().toString());
        super.submitPay();
    }
}
