/*
 * Exposes the "jm_auth" system service through one lazily created instance so callers can request
 * a login result as a string; any IOException from the service reaches the caller unchanged.
 */
package mivato.auth;

import android.app.JMAuthManager;
import android.content.Context;

import java.io.IOException;

public class JMAuthorize {
    private static volatile JMAuthorize sInstance = null;
    private static Object sLOCK = new Object();
    private Context mContext = null;
    private JMAuthManager mJMAuthManager = null;

    public static JMAuthorize getInstance(Context context) throws IllegalAccessException {
        if (null == sInstance) {
            synchronized (sLOCK) {
                // Checked again under the lock so two racing first calls build only one instance;
                // if the constructor throws, the field stays null and a later call retries.
                if (null == sInstance) {
                    sInstance = new JMAuthorize(context);
                }
            }
        }
        return sInstance;
    }

    private JMAuthorize(Context context) throws IllegalAccessException {
        mContext = context.getApplicationContext();
        mJMAuthManager = (JMAuthManager) mContext.getSystemService("jm_auth");
        if (null == mJMAuthManager) {
            throw new IllegalAccessException("Unable to get JMAuthManager.");
        }
    }

    public String login() throws IOException {
        try {
            return mJMAuthManager.login();
        } catch (IOException e) {
            throw e;
        }
    }
}
