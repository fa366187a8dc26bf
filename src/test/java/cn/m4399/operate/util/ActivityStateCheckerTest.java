package cn.m4399.operate.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import cn.m4399.operate.device.DeviceManager;

@RunWith(RobolectricTestRunner.class)
public class ActivityStateCheckerTest {

    /** Other tests in the same run may have initialised the SDK: start from a fresh process state. */
    @Before
    public void forgetTheSdk() throws Exception {
        for (Field field : DeviceManager.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == DeviceManager.class) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    @Test
    public void anActivityIsFinishedBeforeTheSdkIsInitialised() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(ActivityStateChecker.isValid(activity));

        assertTrue(ActivityStateChecker.needsRestore());
        assertTrue(ActivityStateChecker.checkAndFinish(activity));
        assertTrue(activity.isFinishing());
        assertTrue(ActivityStateChecker.isInvalid(activity));
        assertTrue(ActivityStateChecker.isActivityFinished(null));
        assertFalse(ActivityStateChecker.isActivityAlive(null));
    }
}
