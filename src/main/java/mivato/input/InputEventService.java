/*
 * Turns low-level key activity into onKeyDown and onKeyUp callbacks for registered listeners.
 * Events come from two sources: the native input library, through postEventFromNative, and a
 * background thread that polls an ADC reading in sysfs to detect a wake-up key. Both post Messages
 * to one Handler on the looper of the thread that first created the singleton, or the main looper,
 * and that Handler delivers each key event to a snapshot of the weakly held listeners. Delivery
 * stops entirely while the child_lock setting is 1, and some keys are withheld outside the default
 * work mode.
 */
package mivato.input;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;

import mivato.workmode.WorkMode;

public class InputEventService {
    private static final String TAG = "MivatoInputEventService";

    private static final String FILE_PATH_MPP3_ADC = "/sys/bus/spmi/devices/qpnp-vadc-5/mpp3_adc";
    private static final int INPUT_EVENT_KEY_UP = 0;
    private static final int INPUT_EVENT_KEY_DOWN = 1;
    /**
     * Message.what codes the Handler tells apart: 100 and 201 carry a key event with arg1 as key
     * code and arg2 as direction (0 up, 1 down); anything else is only logged.
     */
    private static final int INPUT_EVENT_INFO = 100;
    private static final int INPUT_EVENT_ERROR = 200;
    private static final int INPUT_EVENT_WAKE_UP_JEEJIOTOY = 201;
    /**
     * Read once at class load and used as the release baseline; it is -1 if the file could not be
     * read or was empty.
     */
    private static final int DEFAULT_RAW_WAKE_UP_MIVATO_KEY_UP = readSysFile(FILE_PATH_MPP3_ADC);
    /**
     * Press threshold sits 4000 above the baseline, so a baseline of 1200 gives 5200, and a failed
     * read (-1) gives 3999.
     */
    private static final int DEFAULT_RAW_WAKE_UP_MIVATO_KEY_DOWN = DEFAULT_RAW_WAKE_UP_MIVATO_KEY_UP + 4000;

    public interface OnInputEventListener {
        void onKeyUp(int keyCode);

        void onKeyDown(int keyCode);
    }

    private static InputEventService mInstance = null;
    public long mNativeContext;
    private EventHandler mEventHandler;
    /**
     * Guarded by locking the ArraySet class object rather than the set itself, so every
     * synchronized block here shares that one lock.
     */
    private ArraySet<WeakReference<OnInputEventListener>> mListenerSet;

    static {
        // The library must be loaded and native_init run before any instance exists, because the
        // constructor calls native_setup.
        Log.d(TAG, "System load jni so");
        System.loadLibrary("jeejioinput_jni");
        native_init();
    }

    public void registerEventListener(WeakReference<OnInputEventListener> weakListener) {
        if (weakListener.get() == null) {
            return;
        }
        // native_start runs whenever the set is empty at registration, which covers the first
        // listener and any registration after all listeners were removed or pruned.
        if (mListenerSet.size() == 0) {
            native_start();
        }
        synchronized (mListenerSet.getClass()) {
            mListenerSet.add(weakListener);
        }
    }

    /**
     * Removal matches by WeakReference identity, since WeakReference does not override equals; the
     * caller must pass the same reference object it registered, and a new wrapper around the same
     * listener removes nothing.
     */
    public void unRegisterEventListener(WeakReference<OnInputEventListener> weakListener) {
        if (weakListener.get() == null) {
            return;
        }

        if (mListenerSet.size() == 0) {
            return;
        }

        synchronized (mListenerSet.getClass()) {
            mListenerSet.remove(weakListener);
        }
    }

    /**
     * The application context of the first call's context is kept for every later call, so the
     * singleton never holds on to a shorter-lived context.
     */
    public synchronized static InputEventService getInputEventService(Context context) {
        if (mInstance == null) {
            mInstance = new InputEventService(context);
        }
        return mInstance;
    }

    private Context mContext = null;

    private InputEventService(Context context) {
        Log.w(TAG, "InputEventService");
        mContext = context.getApplicationContext();
        Looper looper;
        // Callbacks to listeners run on the thread owning this looper: the creating thread's if it
        // has one, otherwise the main thread.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        mListenerSet = new ArraySet<>();
        // Unless the device is the tablet product, the polling thread's loop never ends, so it
        // lives as long as the process.
        CheckThread ct = new CheckThread();
        ct.start();
        // postEventFromNative expects this WeakReference back as its first argument, so native
        // code alone does not keep the service reachable.
        native_setup(new WeakReference<InputEventService>(this));
    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        mListenerSet.clear();
        native_finalize();
    }

    // Polls the ADC value and reports wake-up key presses and releases.
    private class CheckThread extends Thread {
        /**
         * Starts at the baseline so the very first crossing of the press threshold is reported as
         * a key down.
         */
        private int lastRaw = DEFAULT_RAW_WAKE_UP_MIVATO_KEY_UP;

        @Override
        public void run() {
            if (DEFAULT_TABLET_DEVICE.equalsIgnoreCase(Build.PRODUCT)) return;
            while (true) {
                int raw = readSysFile(FILE_PATH_MPP3_ADC);
                if (raw > -1) {
                    // Hysteresis with baseline 1000 and threshold 5000: a reading of 5200 after
                    // lastRaw 900 posts key down and sets lastRaw to 5200; readings from 1001 to
                    // 4999 change nothing; a later reading of 950 posts key up. lastRaw moves only
                    // on these transitions.
                    if (raw >= DEFAULT_RAW_WAKE_UP_MIVATO_KEY_DOWN &&
                            lastRaw <= DEFAULT_RAW_WAKE_UP_MIVATO_KEY_UP) {
                        // arg1 1000 is the key code.
                        Message msg = mEventHandler.obtainMessage(INPUT_EVENT_WAKE_UP_JEEJIOTOY, 1000, INPUT_EVENT_KEY_DOWN);
                        mEventHandler.sendMessage(msg);
                        lastRaw = raw;
                    } else if (raw <= DEFAULT_RAW_WAKE_UP_MIVATO_KEY_UP &&
                            lastRaw >= DEFAULT_RAW_WAKE_UP_MIVATO_KEY_DOWN) {
                        Message msg = mEventHandler.obtainMessage(INPUT_EVENT_WAKE_UP_JEEJIOTOY, 1000, INPUT_EVENT_KEY_UP);
                        mEventHandler.sendMessage(msg);
                        lastRaw = raw;
                    }
                }
                try {
                    // Polls every 50 ms; an interrupt is only printed, so the loop keeps going.
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns -1 when the file is missing or its first line is empty, since readLine yields null
     * and TextUtils.isEmpty treats null as empty.
     */
    public static int readSysFile(String path) {
        String value = "";
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(path));
            value = bufferedReader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Parses the text after the last colon as hex, so "raw:1F40" gives 8000; without a colon
        // the whole line is parsed, and non-hex text throws NumberFormatException to the caller.
        return TextUtils.isEmpty(value) ? -1 : Integer.valueOf(
                value.substring(value.trim().lastIndexOf(":") + 1), 16);
    }

    private class EventHandler extends Handler {
        private final InputEventService mInputEventService;

        public EventHandler(InputEventService inputEventService, Looper looper) {
            super(looper);
            mInputEventService = inputEventService;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Read on every message; any nonzero value turns off the work-mode key filter below.
            int testKey = SystemProperties.getInt("sys.factory", 0);
            Log.w("testKey", "testKey = " + testKey);
            final ArraySet<WeakReference<OnInputEventListener>> cloneSet;
            // The snapshot is taken under the lock so listeners can register or unregister during
            // callbacks without disturbing the iteration; with child_lock at 1 or no listeners,
            // the message is dropped before any dispatch.
            synchronized (mListenerSet.getClass()) {
                int state = Settings.System.getInt(mContext.getContentResolver(),
                        "child_lock", 0);
                if (mListenerSet.size() <= 0 || state == 1) return;
                cloneSet = new ArraySet<>(mListenerSet);
            }
            if (msg.what == INPUT_EVENT_INFO || msg.what == INPUT_EVENT_WAKE_UP_JEEJIOTOY) {
                switch (msg.arg2) {
                    case INPUT_EVENT_KEY_UP: {
                        // Outside the default work mode, and unless sys.factory is set, the
                        // wake-up key 1000 and the four listed key codes are withheld from
                        // listeners.
                        if (!WorkMode.isDefaultWorkMode() && testKey == 0 &&
                                (msg.arg1 == 1000
                                || msg.arg1 == KEY_VOLUMEUP || msg.arg1 == KEY_VOLUMEDOWN
                                || msg.arg1 == KEY_LEFT_VOL
                                || msg.arg1 == KEY_0)) {
                            Log.w(TAG, "input_event_key_up:Current mode is speech, disable " + msg.arg1);
                        } else {
                            for (WeakReference<OnInputEventListener> inputEventListener : cloneSet) {
                                // Listeners that have been garbage collected are pruned from the
                                // live set while the snapshot is being walked.
                                if (inputEventListener.get() == null) {
                                    synchronized (mListenerSet.getClass()) {
                                        mListenerSet.remove(inputEventListener);
                                    }
                                } else {
                                    inputEventListener.get().onKeyUp(msg.arg1);
                                }
                            }
                        }
                        break;
                    }
                    case INPUT_EVENT_KEY_DOWN: {
                        // Same filter as for key up.
                        if (!WorkMode.isDefaultWorkMode() && testKey == 0 &&
                                (msg.arg1 == 1000
                                || msg.arg1 == KEY_VOLUMEUP || msg.arg1 == KEY_VOLUMEDOWN
                                || msg.arg1 == KEY_LEFT_VOL
                                || msg.arg1 == KEY_0)) {
                            Log.w(TAG, "input_event_key_down:Current mode is speech, disable " + msg.arg1);
                        } else {
                            for (WeakReference<OnInputEventListener> inputEventListener : cloneSet) {
                                if (inputEventListener.get() == null) {
                                    synchronized (mListenerSet.getClass()) {
                                        mListenerSet.remove(inputEventListener);
                                    }
                                } else {
                                    inputEventListener.get().onKeyDown(msg.arg1);
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        Log.d(TAG, "Unknow input event info " + msg.arg2);
                    }
                }
            } else {
                if (msg.what == INPUT_EVENT_ERROR) {
                    Log.e(TAG, "Input event error" + msg.arg1);
                }
                Log.e(TAG, "Unknown message type " + msg.what);
            }
        }
    }

    // Called from native code.
    private static void postEventFromNative(Object weakservice_ref, int what,
                                            int arg1, int arg2) {
        // Only posts to the Handler, so listeners are never called on the native caller's thread;
        // the event is dropped if the service was collected or no looper was found.
        InputEventService service = (InputEventService) ((WeakReference) weakservice_ref).get();
        if (service == null) return;

        if (service.mEventHandler != null) {
            Message m = service.mEventHandler.obtainMessage(what, arg1, arg2);
            service.mEventHandler.sendMessage(m);
        }
    }

    /**
     * Compared case-insensitively with Build.PRODUCT; on a match the ADC polling thread returns at
     * once.
     */
    private static final String DEFAULT_TABLET_DEVICE = "rk3326_mid";

    /**
     * Key codes compared with arg1 in the work-mode filter.
     */
    private final static int KEY_VOLUMEUP = 115;
    private final static int KEY_VOLUMEDOWN = 114;
    private final static int KEY_LEFT_VOL = 167;
    private final static int KEY_0 = 48;

    private static final native void native_init();

    private final native void native_setup(Object InputEventService_this);

    private final native void native_start();

    private final native void native_finalize();
}
