/*
 * Gson serializer for any Throwable, giving the same JSON shape as the Exception serializer: cause
 * text, message and a string array of stack frames.
 */
package ro.calmevan.wistim.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class GsonThrowableSerializer implements JsonSerializer<Throwable> {
    @Override
    public JsonElement serialize(Throwable src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        // A missing cause becomes the string "null". A present one is flattened to its toString,
        // so the stack frames of nested causes are not included.
        result.add("cause", new JsonPrimitive(String.valueOf(src.getCause())));
        result.addProperty("message", src.getMessage());
        JsonArray stackTrace = new JsonArray();
        // Frames keep the order of getStackTrace, innermost call first.
        for (StackTraceElement element : src.getStackTrace()) {
            stackTrace.add(new JsonPrimitive(element.toString()));
        }
        result.add("stackTrace", stackTrace);
        return result;
    }
}
