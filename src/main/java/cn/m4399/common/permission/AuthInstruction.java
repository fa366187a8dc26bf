/*
 * Shows the permission instruction layout as a full-screen, title-less dialog, with its title
 * taken from a string resource and one button that only dismisses it.
 */
package cn.m4399.common.permission;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.m4399.operate.ui.widget.NavigationBarView;
import cn.m4399.recharge.utils.common.ResourceHelper;

public class AuthInstruction extends Dialog {
    public AuthInstruction(Context context) {
        super(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getLayoutId("m4399_com_auth_instruction"));

        NavigationBarView navigationBarView = (NavigationBarView) findViewById(ResourceHelper.getIdId("usercenter_navigation_bar"));
        navigationBarView.setTitle(ResourceHelper.getString("m4399_com_auth_instruction_title"));

        Button btn = (Button) findViewById(ResourceHelper.getIdId("back_to_game"));
        // The button reuses the deny option's label, yet clicking it only closes this dialog and
        // reports nothing to any callback.
        btn.setText(ResourceHelper.getString("m4399_rationale_deny_anyway"));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
