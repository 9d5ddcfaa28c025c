/*
 * Stand-in for the ROM's "jm_auth" sign-in system service. On the device the ROM gives this class;
 * here it only hands out a new session token on each login.
 */
package android.app;

import java.io.IOException;
import java.util.UUID;

public class JMAuthManager {
    public String login() throws IOException {
        return UUID.randomUUID().toString();
    }
}
