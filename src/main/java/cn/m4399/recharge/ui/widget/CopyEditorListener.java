/*
 * Handles the two buttons of the order-record dialog. One copies the row's order number to the
 * system clipboard, closes the dialog and confirms with a short toast; the other just closes the
 * dialog.
 */
package cn.m4399.recharge.ui.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import cn.m4399.common.control.BaseDialog;

class CopyEditorListener implements RecordEditorView.EditorListener {
    final RecordLongClickListener listener;
    final BaseDialog dialog;

    CopyEditorListener(RecordLongClickListener listener,
                       BaseDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPaste() {
        ClipboardManager copy = (ClipboardManager) listener.row.getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);

        // ClipData exists from API 11 (HONEYCOMB); older devices fall back to the deprecated
        // text-only setText, which takes no label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The label is a localized resource string, and the copied text is the full order
            // number, not the shortened form the row displays.
            ClipData clip = ClipData.newPlainText(
                    listener.row.localize("m4399_rec_record_editor_paste_label"),
                    listener.row.record.getOrderNo());
            copy.setPrimaryClip(clip);
        } else {
            copy.setText(listener.row.record.getOrderNo());
        }
        dialog.dismiss();
        Toast
                .makeText(listener.row.getContext(),
                        listener.row.localize("m4399_rec_record_editor_operation_result"),
                        Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    public void onCancel() {
        dialog.dismiss();
    }
}
