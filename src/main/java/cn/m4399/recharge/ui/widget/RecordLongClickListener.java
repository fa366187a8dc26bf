/*
 * On a long press of an order row, builds a cancelable dialog around a new RecordEditorView. It
 * wires the view's buttons to a CopyEditorListener that holds this listener and the dialog, then
 * shows the dialog.
 */
package cn.m4399.recharge.ui.widget;

import android.view.View;

import cn.m4399.common.control.BaseDialog;
import cn.m4399.recharge.utils.common.ResourceHelper;

class RecordLongClickListener implements View.OnLongClickListener {
    final OrderRecordRow row;

    RecordLongClickListener(OrderRecordRow row) {
        this.row = row;
    }

    public boolean onLongClick(View v) {

        RecordEditorView view = new RecordEditorView(row.getContext());
        BaseDialog dialog = new BaseDialog
                .Builder(row.getContext())
                .setStyle(ResourceHelper.getStyleId("m4399WhiteDialogStyle"))
                .setContentView(view)
                .setCancelable(true)
                .create();

        view.setEditor(new CopyEditorListener(this, dialog));
        dialog.show();
        // Returning false reports the long click as not consumed.
        return false;
    }
}
