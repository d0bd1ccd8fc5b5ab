package com.brarano.cabin.retrofit;

import com.brarano.api.communication.ServerResponseHelper;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Gson adapter for the server's dates, ISO strings in UTC with milliseconds
 * ("2014-05-01T10:00:00.000Z"). Reading goes through ServerResponseHelper like the rest of the
 * API; a date it cannot parse reads as null.
 */
public class CabinDateTypeAdapter extends TypeAdapter<Date> {

    private static final String TAG = CabinDateTypeAdapter.class.getSimpleName();

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            // A new format on every call, because SimpleDateFormat keeps state between calls.
            // Locale.US keeps the digits ASCII in any device locale.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            // The literal 'Z' is only true if the time is written in UTC.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            out.value(format.format(value));
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        // A JSON null has to be consumed, or the reader stays on it; it reads as a null date.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return ServerResponseHelper.parseServerDateToLocalTimeZone(in.nextString());
    }
}
