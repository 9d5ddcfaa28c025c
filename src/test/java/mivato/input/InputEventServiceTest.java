/*
 * Tests how InputEventService delivers keys to a registered listener. Key presses and releases are
 * posted the way the driver posts them, and a polling thread turns the ADC file into the wake-up
 * key. Child lock and work mode filter what gets through. Each test runs with its own listener
 * registered on the shared singleton. Driver events appear only after the main looper is idled,
 * and ADC events also need real time for the poller, which awaitKeys gives. readSysFile is tested
 * directly on temporary files.
 */
package mivato.input;

import android.app.Application;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mivato.workmode.WorkMode;
import stubs.ShadowInputEventService;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static stubs.ShadowInputEventService.ADC_BASELINE;

@RunWith(RobolectricTestRunner.class)
public class InputEventServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> keys = new ArrayList<>();
    private final InputEventService.OnInputEventListener listener = new InputEventService.OnInputEventListener() {
        @Override
        public void onKeyUp(int keyCode) {
            keys.add("up " + keyCode);
        }

        @Override
        public void onKeyDown(int keyCode) {
            keys.add("down " + keyCode);
        }
    };
    /**
     * ref is kept as a field so that the reference registered in register is the same one
     * unregistered in unregister. The listener field keeps its referent alive for the whole test.
     */
    private final WeakReference<InputEventService.OnInputEventListener> ref = new WeakReference<>(listener);
    private Application app;
    private InputEventService service;

    @Before
    public void register() {
        app = RuntimeEnvironment.getApplication();
        // The service is a singleton that outlives a test; each test registers its own listener.
        service = InputEventService.getInputEventService(app);
        service.registerEventListener(ref);
    }

    @After
    public void unregister() {
        service.unRegisterEventListener(ref);
    }

    private void pressAndRelease(int keyCode) {
        ShadowInputEventService.press(keyCode);
        ShadowInputEventService.release(keyCode);
        // Key events are delivered on the main looper, so idling here makes them land in keys
        // before the assertion.
        shadowOf(getMainLooper()).idle();
    }

    /** Gives the ADC poller time to see the reading, then handles what it posted. */
    private void awaitKeys(int count) throws InterruptedException {
        // Gives up after about two seconds even if count was not reached, and the assertion then
        // shows whatever did arrive.
        for (int i = 0; i < 100 && keys.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void listenerGetsKeyDownAndUpFromTheDriver() {
        pressAndRelease(24);
        assertEquals(asList("down 24", "up 24"), keys);
    }

    @Test
    public void unregisteredListenerGetsNoEvents() {
        // The After method will unregister ref a second time.
        service.unRegisterEventListener(ref);
        pressAndRelease(24);
        assertEquals(asList(), keys);
    }

    @Test
    public void childLockDropsAllEvents() {
        // With child_lock at 1 in Settings.System, the test expects no events at all to reach the
        // listener, not even key 24, which passes elsewhere.
        Settings.System.putInt(app.getContentResolver(), "child_lock", 1);
        pressAndRelease(24);
        assertEquals(asList(), keys);
    }

    @Test
    public void outsideTheDefaultWorkModeVolumeKeysAreDroppedUnlessFactory() {
        // With the default work mode off, key 115 is dropped while 24 still passes. Once
        // sys.factory is 1, 115 passes too, which gives the four entries asserted.
        ShadowSystemProperties.override(WorkMode.WORK_MODE_PROPERTY_KEY, "false");
        pressAndRelease(115);
        pressAndRelease(24);
        ShadowSystemProperties.override("sys.factory", "1");
        pressAndRelease(115);
        assertEquals(asList("down 24", "up 24", "down 115", "up 115"), keys);
    }

    @Test
    public void wakeUpKeyFollowsTheAdc() throws InterruptedException {
        // setAdc writes mpp3:1450, the hex of 1200 + 4000 = 5200. That reading is expected to
        // produce down 1000, and the return to 4b0 (1200) is expected to produce up 1000.
        ShadowInputEventService.setAdc(ADC_BASELINE + 4000);
        awaitKeys(1);
        ShadowInputEventService.setAdc(ADC_BASELINE);
        awaitKeys(2);
        assertEquals(asList("down 1000", "up 1000"), keys);
    }

    @Test
    public void readSysFileParsesTheHexAfterTheLastColon() throws Exception {
        File withColon = folder.newFile();
        // Only the text after the last colon is parsed, as hex, with the trailing newline dropped:
        // 1A2B = 1*4096 + 10*256 + 2*16 + 11 = 6699.
        Files.write(withColon.toPath(), "adc:val:1A2B\n".getBytes());
        File noColon = folder.newFile();
        // With no colon, the whole text is the number: 4b0 = 4*256 + 11*16 = 1200, the value of
        // ADC_BASELINE.
        Files.write(noColon.toPath(), "4b0".getBytes());
        assertEquals(6699, InputEventService.readSysFile(withColon.getPath()));
        assertEquals(1200, InputEventService.readSysFile(noColon.getPath()));
        // An empty file and a missing file both give -1 instead of throwing.
        assertEquals(-1, InputEventService.readSysFile(folder.newFile().getPath()));
        assertEquals(-1, InputEventService.readSysFile(new File(folder.getRoot(), "missing").getPath()));
    }
}
