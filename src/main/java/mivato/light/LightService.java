/*
 * Switches the red, green and blue lights through a native library, held as a lazily created
 * singleton. The constructor binds a Handler to the creating thread's looper, or the main looper,
 * hands native code a weak reference to the service and starts it. Each turn method passes a
 * colour index and an on/off flag to native_setLight, and messages native code posts back are only
 * logged as unknown.
 */
package mivato.light;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class LightService {
    private static final String TAG = "MivatoLightService";
    private static LightService mInstance = null;
    private EventHandler mEventHandler;
    private long mNativeContext;

    static {
        // Loading the library and running native_init at class load means both are done before
        // getLightService can build the instance.
        Log.d(TAG, "System load jni so");
        System.loadLibrary("jeejiolight_jni");
        native_init();
    }

    public synchronized static LightService getLightService() {
        if (mInstance == null) {
            mInstance = new LightService();
        }
        return mInstance;
    }

    private LightService() {
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        // The weak reference lets the service be collected; postEventFromNative unwraps it and
        // drops events once it is cleared.
        native_setup(new WeakReference<LightService>(this));
        native_start();
    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        native_finalize();
    }

    /**
     * Colour indices passed to native_setLight: 0 red, 1 green, 2 blue.
     */
    public void turnRedOn() {
        native_setLight(0, true);
    }

    public void turnRedOff() {
        native_setLight(0, false);
    }

    public void turnGreenOn() {
        native_setLight(1, true);
    }

    public void turnGreenOff() {
        native_setLight(1, false);
    }

    public void turnBlueOn() {
        native_setLight(2, true);
    }

    public void turnBlueOff() {
        native_setLight(2, false);
    }

    private class EventHandler extends Handler {
        private final LightService mLightService;

        public EventHandler(LightService lightService, Looper looper) {
            super(looper);
            mLightService = lightService;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.e(TAG, "Unknown message type " + msg.what);
        }
    }

    // Called from native code.
    private static void postEventFromNative(Object weakservice_ref, int what,
                                            int arg1, int arg2) {
        // Events are dropped if the service was collected or no looper was available when it was
        // built.
        LightService service = (LightService) ((WeakReference) weakservice_ref).get();
        if (service == null) return;

        if (service.mEventHandler != null) {
            Message m = service.mEventHandler.obtainMessage(what, arg1, arg2);
            service.mEventHandler.sendMessage(m);
        }
    }

    private static final native void native_init();

    private final native void native_setup(Object LightService_this);

    private final native void native_start();

    private final native void native_setLight(int color, boolean open);

    private final native void native_finalize();
}
