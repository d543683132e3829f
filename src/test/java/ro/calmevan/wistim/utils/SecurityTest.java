package ro.calmevan.wistim.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The password rule both change screens apply: at least 8 characters, a letter and a digit.
 */
public class SecurityTest {

    @Test
    public void passwordRule() {
        assertTrue(Security.isPasswordValid("abcdefg1"));
        // Seven characters fail on length alone, though there is a letter and a digit.
        assertFalse(Security.isPasswordValid("abcdef1"));
        assertFalse(Security.isPasswordValid("abcdefgh"));
        assertFalse(Security.isPasswordValid("12345678"));
        // null is refused rather than thrown on.
        assertFalse(Security.isPasswordValid(null));
    }
}
