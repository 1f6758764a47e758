/*
 * Tests ApptimizeConfig.validateProperties and readTimeoutMillis. Validation throws
 * ApptimizeException2 whose message ends with the unknown key, and it trims accepted values in
 * place. The timeout reader returns null when the value is unset and reads a number as
 * milliseconds. It raises anything below 3000 to 3000 and refuses text that is not a number.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ApptimizeConfig's settings readers. The setting keys are hidden strings and all read as "", so the one
 * known key is "" and every reader reads its value.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    /**
     * Builds validated properties holding one value under the known key, so each reader test sees
     * the trimmed value that validation leaves behind.
     */
    private static Properties settings(String value) {
        Properties properties = new Properties();
        properties.setProperty("", value);
        ApptimizeConfig.validateProperties(properties);
        return properties;
    }

    @Test
    public void validationRefusesUnknownKeysAndTrimsValues() {
        Properties properties = new Properties();
        properties.setProperty("", " 4500 ");
        properties.setProperty("logLevel", "DEBUG");
        try {
            ApptimizeConfig.validateProperties(properties);
            fail("unknown key accepted");
        } catch (ApptimizeException2 expected) {
            assertTrue(expected.getMessage().endsWith("logLevel"));
        }
        assertEquals("4500", settings(" 4500 ").getProperty(""));
    }

    @Test
    public void timeoutIsAtLeastThreeSecondsAndMustBeANumber() {
        assertNull(ApptimizeConfig.readTimeoutMillis(new Properties()));
        assertEquals(Long.valueOf(4500), ApptimizeConfig.readTimeoutMillis(settings("4500")));
        // 10 ms lies below the 3000 floor, so the reader returns 3000; 4500, above it, passes
        // unchanged.
        assertEquals(Long.valueOf(3000), ApptimizeConfig.readTimeoutMillis(settings("10")));
        try {
            ApptimizeConfig.readTimeoutMillis(settings("soon"));
            fail("not a number accepted");
        } catch (ApptimizeException2 expected) {
            // refused
        }
    }
}
