/*
 * Stand-in for the device system's part, for a Robolectric Application: the ROM's "jm_auth"
 * service and the cloud service app that bindService reaches.
 */
package stubs;

import android.app.Application;
import android.app.JMAuthManager;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

public final class DeviceHost {
    private static final String CLOUD_PACKAGE = "com.mivato.cloudservice";
    private static final String CLOUD_ACTION = "com.mivato.cloudservice.aidl.IMivatoCloudService";

    private DeviceHost() {
    }

    /** Sets up the device for app and returns the cloud service that its bindService reaches. */
    public static CloudServiceStandIn install(Application app) {
        ShadowApplication device = shadowOf(app);
        device.setSystemService("jm_auth", new JMAuthManager());
        CloudServiceStandIn cloud = new CloudServiceStandIn();
        device.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(CLOUD_ACTION).setPackage(CLOUD_PACKAGE),
                new ComponentName(CLOUD_PACKAGE, CloudServiceStandIn.class.getName()), cloud);
        // On Android, unbindService does not call onServiceDisconnected.
        device.setUnbindServiceCallsOnServiceDisconnected(false);
        return cloud;
    }
}
