/*
 * Checks the two key-value stores: PreferenceStore over a named SharedPreferences file, and
 * PropertyStore over a properties file. Each test writes through one instance and reads through a
 * second one opened by the same name. For PreferenceStore the test also reads the raw preferences
 * and expects neither the key nor the value in plain form.
 */
package cn.m4399.recharge.utils.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    @Test
    public void preferenceStoreKeepsValuesEncryptedAndRemovesThem() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceStore store = new PreferenceStore(context, "device");
        HashMap<String, String> values = new HashMap<>();
        values.put("state", "session-1");
        values.put("UID", "42");
        // putAll and putBoolean both write, and the reads below go through the second instance.
        store.putAll(values);
        store.putBoolean("activated", true);

        PreferenceStore reopened = new PreferenceStore(context, "device");
        assertEquals("session-1", reopened.getString("state"));
        assertEquals("42", reopened.getStringWithDefault("UID", "0"));
        assertTrue(reopened.getBooleanWithDefault("activated", false));
        // A key that was never written gives back the default passed in.
        assertEquals("none", reopened.getStringWithDefault("nick", "none"));

        // Read raw, the same file holds neither the key name nor its value, so both are kept in
        // another form.
        SharedPreferences raw = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        assertFalse(raw.contains("state"));
        assertFalse(raw.getAll().containsValue("session-1"));

        reopened.remove("state");
        // A remove through one instance shows in the other, and the other keys stay in place.
        assertNull(store.getString("state"));
        assertEquals("42", store.getString("UID"));
    }

    @Test
    public void propertyStoreKeepsValuesInItsFileAcrossInstances() {
        Context context = RuntimeEnvironment.getApplication();
        // The value is written through a throwaway instance, so the new one must read it from the
        // file.
        new PropertyStore(context, "m4399", "config.properties").put("udid", "abc-123");

        PropertyStore reopened = new PropertyStore(context, "m4399", "config.properties");
        assertEquals("abc-123", reopened.get("udid"));
        // A missing key gives the default from getWithDefault and null from get.
        assertEquals("fallback", reopened.getWithDefault("channel", "fallback"));
        assertNull(reopened.get("channel"));
    }
}
