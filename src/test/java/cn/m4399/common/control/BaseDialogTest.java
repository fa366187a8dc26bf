/*
 * Checks that BaseDialog.Builder builds a dialog whose views are found by resource name through
 * ResourceHelper, which each test first initialises with a fresh Robolectric activity. The first
 * test shows the dialog and drains the main looper. It then reads the title and message, sees that
 * the unused left button is hidden and clicks the right one. The second test makes two builders
 * and checks that the first one's title survives the second.
 */
package cn.m4399.common.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import cn.m4399.recharge.utils.common.ResourceHelper;

@RunWith(RobolectricTestRunner.class)
public class BaseDialogTest {

    @Test
    public void builderInflatesItsLayoutsByNameAndWiresThePositiveButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ResourceHelper.init(activity);
        // ResourceHelper.init has to run before this line, and a nonzero id shows that the layout
        // name resolves in this build, so the later lookups by name mean something.
        assertNotEquals(0, ResourceHelper.getLayout("m4399_com_base_dialog"));

        // A one-element array lets the anonymous listener write its which value back, and -1 marks
        // that it was never called.
        final int[] clicked = {-1};
        BaseDialog dialog = new BaseDialog.Builder(activity)
                .setTitle("版本")
                .setMessage("调试模式")
                .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        clicked[0] = which;
                    }
                })
                .create();
        dialog.show();
        // Runs the main-thread work that show() posted before any view is looked up.
        ShadowLooper.idleMainLooper();

        TextView title = (TextView) dialog.findViewById(ResourceHelper.getId("base_dialog_default_title"));
        TextView message = (TextView) dialog.findViewById(ResourceHelper.getId("base_dialog_default_content"));
        assertEquals("版本", title.getText().toString());
        assertEquals("调试模式", message.getText().toString());
        Button left = (Button) dialog.findViewById(ResourceHelper.getId("base_dialog_left_btn"));
        // Only a positive button was set, so the left button has to be gone rather than just
        // empty.
        assertEquals(View.GONE, left.getVisibility());

        Button right = (Button) dialog.findViewById(ResourceHelper.getId("base_dialog_right_btn"));
        assertTrue(right.performClick());
        // The dialog hands its positive listener which = 1, and a performClick without a listener
        // would leave -1.
        assertEquals(1, clicked[0]);
    }

    @Test
    public void eachBuilderKeepsItsOwnSettings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ResourceHelper.init(activity);
        BaseDialog.Builder first = new BaseDialog.Builder(activity).setTitle("版本");
        // This builder is thrown away after setTitle, so if builders shared their settings its
        // title would replace the first one's.
        new BaseDialog.Builder(activity).setTitle("网页");
        BaseDialog dialog = first.create();
        dialog.show();
        ShadowLooper.idleMainLooper();

        TextView title = (TextView) dialog.findViewById(ResourceHelper.getId("base_dialog_default_title"));
        assertEquals("版本", title.getText().toString());
    }
}
