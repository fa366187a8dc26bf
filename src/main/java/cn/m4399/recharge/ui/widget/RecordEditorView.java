/*
 * Content view of the order-record dialog: it inflates a layout with a paste and a cancel button,
 * and setEditor routes their clicks to an EditorListener.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.m4399.recharge.utils.common.ResourceHelper;

public class RecordEditorView extends LinearLayout {
    public RecordEditorView(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(
                ResourceHelper.getLayoutId("m4399_rec_sec_record_editor"), this);

    }

    /**
     * Must be called after construction for the buttons to do anything. A null listener or a
     * button missing from the layout leaves that button without a handler, and calling it again
     * replaces both handlers.
     */
    public void setEditor(final EditorListener listener) {
        Button btnPaste = (Button) findViewById(ResourceHelper.getIdId("btn_paste"));
        if (btnPaste != null && listener != null) {
            btnPaste.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPaste();
                }
            });
        }

        Button btnCancel = (Button) findViewById(ResourceHelper.getIdId("btn_cancel"));
        if (btnCancel != null && listener != null) {
            btnCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCancel();
                }
            });
        }
    }

    public interface EditorListener {
        void onPaste();

        void onCancel();
    }
}
