package cn.m4399.operate.control.anti;

import cn.m4399.operate.control.anti.entity.BubbleEntity;
import cn.m4399.operate.control.anti.entity.DialogEntity;

/**
 * dismissAll closes both the dialog and the bubble, whichever are present.
 */
interface AntiView {
    void showDialog(final DialogEntity entity);
    void showBubble(final BubbleEntity entity);
    void dismissAll();
}
