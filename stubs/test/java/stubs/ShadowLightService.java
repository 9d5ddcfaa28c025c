/*
 * Stand-in for the LED driver (libjeejiolight_jni): it keeps the state of each LED.
 */
package stubs;

import mivato.light.LightService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LightService.class)
public class ShadowLightService {
    private static final boolean[] sLeds = new boolean[3];

    @Implementation
    protected void native_setLight(int color, boolean open) {
        sLeds[color] = open;
    }

    /** Whether LED color (0 red, 1 green, 2 blue) is on. */
    public static boolean isOn(int color) {
        return sLeds[color];
    }
}
