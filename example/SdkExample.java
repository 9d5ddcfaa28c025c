/*
 * Walks once through each part of the SDK the way an app would, printing what it sees: the work
 * mode and a login token, then LED switching, then key events from the driver and the ADC wake-up
 * key, then a cloud message and its reply. DeviceHost.install has to run first, because it
 * registers the "jm_auth" service that login needs and the bind target that registerClient
 * reaches. The LED and key steps work through the static state of ShadowLightService and
 * ShadowInputEventService. This code reads LED states back from that state and feeds key presses
 * and ADC readings into it.
 */
import android.app.Application;

import com.mivato.cloudservice.sdk.HMessage;
import com.mivato.cloudservice.sdk.MivatoCloudService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import mivato.auth.JMAuthorize;
import mivato.input.InputEventService;
import mivato.light.LightService;
import mivato.workmode.WorkMode;
import stubs.CloudServiceStandIn;
import stubs.DeviceHost;
import stubs.ShadowInputEventService;
import stubs.ShadowLightService;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK as an app on the device uses it, with Robolectric as the Android host and the stand-ins
 * of stubs/ as the device. Run it with: mvn -B -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudServiceStandIn cloud = DeviceHost.install(app);

        System.out.println("default work mode: " + WorkMode.isDefaultWorkMode());
        System.out.println("login token: " + JMAuthorize.getInstance(app).login());

        LightService light = LightService.getLightService();
        light.turnRedOn();
        light.turnGreenOn();
        light.turnRedOff();
        light.turnBlueOn();
        // Red was switched on and then off again, so this should print red false, green true and
        // blue true. The indexes 0, 1 and 2 of isOn are red, green and blue.
        System.out.println("LEDs on: red " + ShadowLightService.isOn(0) + ", green "
                + ShadowLightService.isOn(1) + ", blue " + ShadowLightService.isOn(2));

        List<String> keys = new ArrayList<>();
        InputEventService.OnInputEventListener listener = new InputEventService.OnInputEventListener() {
            @Override
            public void onKeyUp(int keyCode) {
                keys.add("up " + keyCode);
            }

            @Override
            public void onKeyDown(int keyCode) {
                keys.add("down " + keyCode);
            }
        };
        // registerEventListener takes a WeakReference, so the strong local listener is what keeps
        // the listener from being collected. This same ref is also the one passed to
        // unRegisterEventListener at the end.
        WeakReference<InputEventService.OnInputEventListener> ref = new WeakReference<>(listener);
        InputEventService input = InputEventService.getInputEventService(app);
        input.registerEventListener(ref);
        // Driver events are handled on the main looper, so these four only reach keys at the first
        // idle inside awaitKeys.
        ShadowInputEventService.press(24);
        ShadowInputEventService.release(24);
        ShadowInputEventService.press(25);
        ShadowInputEventService.release(25);
        // The wake-up key: the ADC rises 4000 over its baseline, then falls back.
        ShadowInputEventService.setAdc(ShadowInputEventService.ADC_BASELINE + 4000);
        // Waits for five entries: the four from the presses above, plus down 1000 once the poller
        // sees the raised reading. The next wait, for six, expects up 1000 after the reading falls
        // back.
        awaitKeys(keys, 5);
        ShadowInputEventService.setAdc(ShadowInputEventService.ADC_BASELINE);
        awaitKeys(keys, 6);
        System.out.println("keys: " + keys);
        input.unRegisterEventListener(ref);

        // The listener's return value is the reply that goes back to the cloud. The bind completes
        // only when the main looper runs, so the idle that follows must come before any send.
        // Without it, send finds no client joined and throws RemoteException.
        MivatoCloudService.registerClient(app, message -> HMessage.createBodyMessage("got " + message.getBody()));
        shadowOf(getMainLooper()).idle();
        for (String body : new String[] {"hello", "what time is it?"}) {
            // The replies should read "got hello" and "got what time is it?".
            System.out.println("cloud message \"" + body + "\", reply \""
                    + cloud.send(app.getPackageName(), body).getBody() + "\"");
        }
        MivatoCloudService.unregisterClient();
    }

    /** Handles the key events on the main looper, giving the ADC poller time to see each reading. */
    private static void awaitKeys(List<String> keys, int count) throws InterruptedException {
        // Runs at most 100 rounds of 20 ms, about two seconds, and then returns whether or not
        // count was reached. The caller prints whatever has arrived by then.
        for (int i = 0; i < 100 && keys.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }
}
