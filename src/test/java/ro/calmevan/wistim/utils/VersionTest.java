package ro.calmevan.wistim.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The comparison behind the connection screen's update check: a store install is stopped only by
 * a strictly newer server version.
 */
public class VersionTest {

    @Test
    public void partsCompareAsNumbersAndMissingPartsCountAsZero() {
        // Parts compare as numbers, so 10 is above 9 although "3.10" sorts below "3.9" as text.
        assertTrue(new Version("3.10").compareTo(new Version("3.9")) > 0);
        assertTrue(new Version("3.6.1").compareTo(new Version("3.6.2")) < 0);
        assertEquals(0, new Version("3.6").compareTo(new Version("3.6.0")));
        // Text after the numbers, here "-beta", does not count.
        assertEquals(0, new Version("3.6.1-beta").compareTo(new Version("3.6.1")));
        // A null version is below any real one.
        assertTrue(new Version("3.6.1").compareTo(new Version(null)) > 0);
    }
}
