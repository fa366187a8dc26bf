package cn.m4399.operate.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastUtilsTest {

    @Test
    public void toastsAskedForOffTheMainThreadAreShownOnItAndEmptyOnesAreSkipped() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        ToastUtils.show(context, "");
        ToastUtils.show(null, "ignored");
        assertEquals(0, ShadowToast.shownToastCount());

        Thread worker = new Thread(() -> ToastUtils.show(context, "已复制"));
        worker.start();
        worker.join();
        assertEquals(0, ShadowToast.shownToastCount());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
    }
}
