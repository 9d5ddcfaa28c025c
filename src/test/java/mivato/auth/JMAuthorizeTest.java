/*
 * Tests the JMAuthorize singleton that wraps the "jm_auth" system service. login returns the
 * service's token and passes on its IOException unchanged. getInstance throws while the service is
 * missing and does not cache that failure. setUp clears the static sInstance by reflection,
 * because an instance left by an earlier test would bypass the service that each test sets up.
 */
package mivato.auth;

import android.app.Application;
import android.app.JMAuthManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import stubs.DeviceHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JMAuthorizeTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The singleton outlives a test under Robolectric: each test starts without it.
        ReflectionHelpers.setStaticField(JMAuthorize.class, "sInstance", null);
    }

    @Test
    public void loginGivesTheTokenOfTheSystemService() throws Exception {
        // install registers a JMAuthManager whose login returns a random token, so only non-null
        // can be checked.
        DeviceHost.install(app);
        assertNotNull(JMAuthorize.getInstance(app).login());
    }

    @Test
    public void loginPassesTheServiceIOExceptionOn() throws Exception {
        IOException offline = new IOException("offline");
        shadowOf(app).setSystemService("jm_auth", new JMAuthManager() {
            @Override
            public String login() throws IOException {
                throw offline;
            }
        });
        JMAuthorize authorize = JMAuthorize.getInstance(app);
        // Comparing with the very exception object shows it is passed on as it is, not wrapped.
        assertEquals(offline, assertThrows(IOException.class, authorize::login));
    }

    @Test
    public void withoutTheServiceGetInstanceThrowsAndALaterCallTriesAgain() throws Exception {
        // No jm_auth service is registered yet, so getInstance fails with the checked
        // IllegalAccessException and this exact message.
        IllegalAccessException e = assertThrows(IllegalAccessException.class, () -> JMAuthorize.getInstance(app));
        assertEquals("Unable to get JMAuthManager.", e.getMessage());

        shadowOf(app).setSystemService("jm_auth", new JMAuthManager() {
            @Override
            public String login() {
                return "token";
            }
        });
        // Succeeding once a service is added shows that the failed call left nothing cached in
        // sInstance.
        assertEquals("token", JMAuthorize.getInstance(app).login());
    }
}
