/*
 * Robolectric tests of two things: DeviceState.initState, which fills the static
 * Platform.deviceInfo map from an activity, and HarmonyOS.isHarmonyOS, which decides by the system
 * property hw_sc.build.platform.
 */
package platform.common;

import static org.junit.Assert.*;

import android.app.Activity;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import platform.HarmonyOS;
import platform.Platform;

/** The device state the platform keeps, and the HarmonyOS probe. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceStateTest {
    @Test
    public void initStateFillsThePlatformsDeviceInfo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // ANDROID_ID is set before initState, so the imei, mac and devid entries can be checked
        // against it.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        new DeviceState().initState(activity);
        String installId = Platform.deviceInfo.get("install_id");
        // A second initState must reuse the install id from the first run, and it also stores that
        // id under installid.
        new DeviceState().initState(activity);
        assertEquals(installId, Platform.deviceInfo.get("installid"));
        assertEquals("a1b2 a1b2 a1b2", Platform.deviceInfo.get("imei") + " " + Platform.deviceInfo.get("mac") + " "
                + Platform.deviceInfo.get("devid"));
        assertTrue(Platform.deviceInfo.get("resolution").matches("\\d+\\*\\d+"));
    }

    @Test
    public void harmonyOsIsToldByTheAndroidSystemProperty() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(HarmonyOS.isHarmonyOS(activity));
        // Overriding the property to HMOS is enough to turn the answer from false to true.
        ShadowSystemProperties.override("hw_sc.build.platform", "HMOS");
        assertTrue(HarmonyOS.isHarmonyOS(activity));
    }
}
