/*
 * Stand-in for the device system's part, for a Robolectric Application: the ROM's "jm_auth"
 * service.
 */
package stubs;

import android.app.Application;
import android.app.JMAuthManager;

import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

public final class DeviceHost {
    private DeviceHost() {
    }

    /** Sets up the device for app. */
    public static void install(Application app) {
        ShadowApplication device = shadowOf(app);
        device.setSystemService("jm_auth", new JMAuthManager());
    }
}
