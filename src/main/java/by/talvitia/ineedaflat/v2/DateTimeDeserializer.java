package by.talvitia.ineedaflat.v2;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the server's dates, ISO 8601 with an offset, e.g. "2026-12-18T09:30:00Z".
 */
public class DateTimeDeserializer implements JsonDeserializer<Date> {
	public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		try {
			return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(json.getAsString());
		} catch (ParseException e) {
			throw new JsonParseException("Wrong date: " + json, e);
		}
	}
}
