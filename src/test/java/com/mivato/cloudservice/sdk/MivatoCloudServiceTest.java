/*
 * Tests the cloud client against the cloud service that DeviceHost installs for bindService. The
 * tests cover four things: registering a listener joins under the app's package name, a cloud
 * message reaches that listener, its reply comes back, and unregistering or a service death
 * releases the binding. Tests register through register, which idles the main looper so that the
 * asynchronous bind completes before anything is sent. The client lives in static fields, so setUp
 * installs a fresh device and tearDown unregisters after every test.
 */
package com.mivato.cloudservice.sdk;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.RemoteException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.CloudServiceStandIn;
import stubs.DeviceHost;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MivatoCloudServiceTest {
    private Application app;
    private CloudServiceStandIn cloud;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cloud = DeviceHost.install(app);
    }

    @After
    public void tearDown() {
        // The client is a singleton in static fields: each test leaves what it joined.
        MivatoCloudService.unregisterClient();
    }

    private void register(ICloudMessageListener listener) {
        MivatoCloudService.registerClient(app, listener);
        // Under Robolectric, onServiceConnected arrives through the main looper. Without this
        // idle, the client would not have joined yet and send would throw.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Every character is 'a', one byte in UTF-8, so the length given equals the reply's size in
     * bytes as well as in characters.
     */
    private static String repeat(int length) {
        char[] body = new char[length];
        Arrays.fill(body, 'a');
        return new String(body);
    }

    @Test
    public void cloudMessageReachesTheListenerAndItsReplyGoesBack() throws RemoteException {
        register(message -> HMessage.createBodyMessage("re: " + message.getBody()));
        // The client keeps the service object it bound to, and here that is the very cloud object
        // that DeviceHost installed.
        assertSame(cloud, MivatoCloudService.getmMivatoCloudService());
        assertEquals("re: hello", cloud.send(app.getPackageName(), "hello").getBody());
    }

    @Test
    public void replyOverMaxSizeBytesComesBackNull() throws RemoteException {
        // The listener replies with a body whose length is the number named in the message. This
        // lets the test ask for a reply exactly at the limit and one past it.
        register(message -> HMessage.createBodyMessage(repeat(Integer.parseInt(message.getBody()))));
        int max = MivatoCloudService.MAXSIZE;
        // A reply of exactly MAXSIZE characters comes through whole. One more character, and the
        // test expects null in place of the reply.
        assertEquals(max, cloud.send(app.getPackageName(), String.valueOf(max)).getBody().length());
        assertNull(cloud.send(app.getPackageName(), String.valueOf(max + 1)));
    }

    @Test
    public void withNoListenerTheReplyIsNull() throws RemoteException {
        // registerClient accepts a null listener, and the test then expects every cloud message to
        // be answered with null.
        register(null);
        assertNull(cloud.send(app.getPackageName(), "hello"));
    }

    @Test
    public void registerWithoutContextThrows() {
        assertThrows(NullPointerException.class, () -> MivatoCloudService.registerClient(null, message -> message));
    }

    @Test
    public void unregisterLeavesUnderThePackageNameAndUnbinds() {
        register(message -> message);
        MivatoCloudService.unregisterClient();
        // After unregistering, no client is joined under the package name, so send throws
        // RemoteException instead of returning null.
        assertThrows(RemoteException.class, () -> cloud.send(app.getPackageName(), "hello"));
        // Exactly one unbound connection shows that the single bind was released once.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertNull(MivatoCloudService.getmMivatoCloudService());
    }

    /** The cloud service process dies: each connection still bound hears of it. */
    private void serviceDies() {
        // The list is copied first because the client may unbind from inside
        // onServiceDisconnected, which would change the bound list during the loop.
        for (ServiceConnection connection : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
            connection.onServiceDisconnected(new ComponentName("com.mivato.cloudservice", "CloudService"));
        }
    }

    @Test
    public void afterEachServiceDeathTheBindingIsReleasedAndRegisteringAgainWorks() throws RemoteException {
        register(message -> message);
        serviceDies();
        // An empty bound list shows that the client unbinds on its own when the service dies.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // Registering again after the death must bind and join anew, or else send would throw for
        // a missing client.
        register(message -> HMessage.createBodyMessage("again"));
        assertEquals("again", cloud.send(app.getPackageName(), "hello").getBody());
        serviceDies();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // After the second death, the client has also dropped its reference to the service.
        assertNull(MivatoCloudService.getmMivatoCloudService());
    }

    @Test
    public void unregisterBeforeConnectingReleasesTheBinding() {
        // On Android an unbind cancels the connection still on its way; Robolectric's is left unrun.
        MivatoCloudService.registerClient(app, message -> message);
        // The looper is not idled, so this unregister runs while the bind is still pending. The
        // test expects it to unbind anyway rather than leave a binding that would connect later.
        MivatoCloudService.unregisterClient();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
