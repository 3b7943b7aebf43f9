/*
 * Sets three settings, saves them, resets the values in memory with resetToDefaults(true) and
 * loads the file back, then resets with false so later tests start from defaults.
 */
package sk.dorvedor.slideshow.settings;

import static org.junit.jupiter.api.Assertions.*;
import static sk.dorvedor.slideshow.settings.UserSettings.*;

import org.junit.jupiter.api.Test;

import sk.dorvedor.slideshow.enums.ImageScaleType;

/** Settings saved to the file and read back. */
class UserSettingsTest {

    @Test
    void saveAndReload() throws Exception {
        DEVICE_NAME.setValue("Hall");
        // An empty value is read back as null, not as an empty string.
        GRABBER_REFRESH_RATE.setValue("");
        IMAGE_SCALE_TYPE.setValue("FILL");
        save();
        resetToDefaults(true);
        load();
        assertEquals("Hall", DEVICE_NAME.getString());
        assertNull(GRABBER_REFRESH_RATE.getValue());
        assertEquals(ImageScaleType.FILL, IMAGE_SCALE_TYPE.getEnum(ImageScaleType.class));
        resetToDefaults(false);
    }
}
