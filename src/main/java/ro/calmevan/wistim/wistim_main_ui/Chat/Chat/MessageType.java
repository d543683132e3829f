/*
 * Tells sent from received messages, and its raw value doubles as the RecyclerView view type: SENT
 * 2, RECEIVED 1. Both lookups return null when no constant matches.
 */
package ro.calmevan.wistim.wistim_main_ui.Chat.Chat;

import androidx.annotation.Nullable;

public enum MessageType {
    SENT (2),
    RECEIVED (1);

    private int rawValue;

    MessageType (int rawValue) {
        this.rawValue = rawValue;
    }

    public int getRawValue() {
        return this.rawValue;
    }

    public static MessageType fromRawValue(int rawValue) {
        for (MessageType it : values()) {
            if (it.getRawValue() == rawValue) {
                return it;
            }
        }
        return null;
    }

    /**
     * Returns null when the text is not an integer, so "2" gives SENT and "x" gives null.
     */
    @Nullable
    static MessageType fromRawValue(String rawValue) {
        Integer parsed;
        try {
            // A null string also throws here and lands in the catch, giving null.
            parsed = Integer.valueOf(rawValue);
        } catch (Exception exc) {
            parsed = null;
        }

        Integer intValue = parsed;
        return intValue == null ? null : fromRawValue(intValue);
    }
}
