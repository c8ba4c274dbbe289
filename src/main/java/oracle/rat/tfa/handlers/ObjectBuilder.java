/*
 * Adds any Java value to a javax.json object builder under a key, choosing the builder call that
 * fits its runtime type. This lets untyped metadata maps, such as those of TFAZipMiniCollection,
 * be copied into JSON.
 */
package oracle.rat.tfa.handlers;

import java.math.BigDecimal;

import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

/**
 * Adds a value of any kind to a JSON object; null, and a number that is not finite, become JSON
 * null.
 */
public class ObjectBuilder {

    public static JsonObjectBuilder add(JsonObjectBuilder builder, String key, Object value) {
        if (value == null) {
            return builder.addNull(key);
        } else if (value instanceof String) {
            return builder.add(key, (String) value);
        } else if (value instanceof Boolean) {
            return builder.add(key, (Boolean) value);
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short) {
            return builder.add(key, ((Number) value).longValue());
        } else if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            // Other numbers, e.g. Double or BigDecimal, are built from their toString so the
            // printed digits are kept. NaN and infinities, which JSON cannot hold, become null.
            return Double.isFinite(d) ? builder.add(key, new BigDecimal(value.toString())) : builder.addNull(key);
        } else if (value instanceof JsonObjectBuilder) {
            return builder.add(key, (JsonObjectBuilder) value);
        } else if (value instanceof JsonArrayBuilder) {
            return builder.add(key, (JsonArrayBuilder) value);
        } else if (value instanceof JsonValue) {
            return builder.add(key, (JsonValue) value);
        }
        // Any other type is written as its toString text.
        return builder.add(key, value.toString());
    }
}
