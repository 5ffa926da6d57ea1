/*
 * Gson adapter that reads a JSON number, or a numeric string, as epoch milliseconds for a Date. A
 * non-primitive element makes getAsJsonPrimitive throw.
 */
package app.network.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.Date;

public class DateDeserializer implements JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return new Date(json.getAsJsonPrimitive().getAsLong());
    }
}
