/*
 * Stand-in for the input driver (libjeejioinput_jni) and its ADC file: key presses and releases
 * come as the native code posts them, and files under /sys/ are read from a folder of its own.
 */
package stubs;

import mivato.input.InputEventService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(InputEventService.class)
public class ShadowInputEventService {
    private static final String ADC_FILE = "/sys/bus/spmi/devices/qpnp-vadc-5/mpp3_adc";
    /** The ADC reading with the wake-up key released. */
    public static final int ADC_BASELINE = 0x4b0;
    private static final int INPUT_EVENT_INFO = 100;
    private static final File sRoot;
    private static volatile WeakReference<?> sService;
    private static volatile boolean sStarted;

    static {
        try {
            sRoot = Files.createTempDirectory("device").toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        setAdc(ADC_BASELINE);
    }

    @Implementation
    protected void native_setup(Object weakThis) {
        sService = (WeakReference<?>) weakThis;
    }

    @Implementation
    protected void native_start() {
        sStarted = true;
    }

    @Implementation
    protected static int readSysFile(String path) {
        // Paths starting with /sys/ are read from this shadow's temporary folder, where setAdc
        // writes, not from the device's /sys as the real readSysFile would read them; the real
        // method is still called here through @Direct. Other paths pass through unchanged.
        String mapped = path.startsWith("/sys/") ? new File(sRoot, path).getPath() : path;
        return reflector(InputEventServiceReflector.class).readSysFile(mapped);
    }

    public static void press(int keyCode) {
        post(keyCode, 1);
    }

    public static void release(int keyCode) {
        post(keyCode, 0);
    }

    private static void post(int keyCode, int down) {
        if (sStarted) {
            reflector(InputEventServiceReflector.class)
                    .postEventFromNative(sService, INPUT_EVENT_INFO, keyCode, down);
        }
    }

    /** Sets the ADC reading, written whole so that the poller never sees half a line. */
    public static void setAdc(int raw) {
        try {
            Path file = new File(sRoot, ADC_FILE).toPath();
            Files.createDirectories(file.getParent());
            Path temp = Files.createTempFile(file.getParent(), "adc", null);
            Files.write(temp, ("mpp3:" + Integer.toHexString(raw) + "\n").getBytes(StandardCharsets.US_ASCII));
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @ForType(InputEventService.class)
    interface InputEventServiceReflector {
        @Static
        @Direct
        int readSysFile(String path);

        @Static
        void postEventFromNative(Object weakServiceRef, int what, int arg1, int arg2);
    }
}
