package cn.m4399.operate.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityStateCheckerTest {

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
