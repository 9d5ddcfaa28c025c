/*
 * Checks that WorkMode.isDefaultWorkMode is true while the WORK_MODE_PROPERTY_KEY system property
 * is unset, and false once it is overridden to "false".
 */
package mivato.workmode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WorkModeTest {
    @Test
    public void defaultWorkModeFollowsThePropertyAndIsTrueWhenUnset() {
        assertTrue(WorkMode.isDefaultWorkMode());
        ShadowSystemProperties.override(WorkMode.WORK_MODE_PROPERTY_KEY, "false");
        assertFalse(WorkMode.isDefaultWorkMode());
    }
}
