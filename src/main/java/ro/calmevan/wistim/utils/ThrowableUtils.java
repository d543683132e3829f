/*
 * Extracts the text after an "API ERR: " marker in a throwable's message, removes double quotes
 * and capitalises the first letter. It returns "" whenever a step has nothing to work with.
 */
package ro.calmevan.wistim.utils;

public class ThrowableUtils {

    public static String extractServerMessageFromThrowable(Throwable throwable) {
        if (throwable == null) return "";
        String message = throwable.getMessage();
        if (message == null) return "";
        // Only tmp[1] is used. For example, x API ERR: "bad token" becomes "Bad token", while a
        // message that ends with the marker splits into one piece and gives "".
        String[] tmp = message.split("API ERR: ");
        if (tmp.length < 2) return "";
        String res = tmp[1];
        if (res != null) {
            res = res.replace("\"", "");
            // An empty remainder gives an empty result, since substring(0, 1) needs at
            // least one character.
            if (res.isEmpty()) return "";
            res = res.substring(0, 1).toUpperCase() + res.substring(1);
            return res;
        } else {
            return "";
        }
    }
}
