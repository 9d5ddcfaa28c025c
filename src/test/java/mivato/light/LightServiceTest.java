/*
 * Checks that each of LightService's six on and off calls changes only its own LED. It reads the
 * states that ShadowLightService records and shows them as a three-letter string.
 */
package mivato.light;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static stubs.ShadowLightService.isOn;

@RunWith(RobolectricTestRunner.class)
public class LightServiceTest {
    /**
     * Shows R, G or B where that LED is on and - where it is off, in index order 0 to 2.
     */
    private static String leds() {
        return (isOn(0) ? "R" : "-") + (isOn(1) ? "G" : "-") + (isOn(2) ? "B" : "-");
    }

    @Test
    public void eachTurnOnAndOffSwitchesItsOwnLed() {
        LightService light = LightService.getLightService();
        light.turnRedOn();
        assertEquals("R--", leds());
        light.turnGreenOn();
        assertEquals("RG-", leds());
        light.turnBlueOn();
        assertEquals("RGB", leds());
        light.turnRedOff();
        assertEquals("-GB", leds());
        light.turnGreenOff();
        assertEquals("--B", leds());
        light.turnBlueOff();
        assertEquals("---", leds());
    }
}
