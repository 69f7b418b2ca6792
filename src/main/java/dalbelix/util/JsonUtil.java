package dalbelix.util;

import java.io.IOException;
import java.io.Writer;

import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

public final class JsonUtil {

    private JsonUtil() {}

    /**
     * A reply that writes the JSON text of the object as it is now
     */
    public static JSONStreamAware toResponse(JSONObject json) {
        final String text = json.toJSONString();
        return new JSONStreamAware() {
            @Override
            public void writeJSONString(Writer out) throws IOException {
                out.write(text);
            }

            @Override
            public String toString() {
                return text;
            }
        };
    }

    /**
     * Puts the value only when it is not null, to keep messages short
     */
    public static void put(JSONObject json, String key, Object value) {
        if (value != null) {
            json.put(key, value);
        }
    }
}
