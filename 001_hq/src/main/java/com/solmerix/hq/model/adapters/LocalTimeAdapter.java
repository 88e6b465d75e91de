/*
 * Stores LocalTime values as JSON strings through TimeUtil, writing with localTimeString and
 * reading with parseLocalTime, so the two calls must agree on one format.
 */
package com.solmerix.hq.model.adapters;

import com.solmerix.hq.utils.TimeUtil;
import com.genuitec.gson.TypeAdapter;
import com.genuitec.gson.stream.JsonReader;
import com.genuitec.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalTime;

public class LocalTimeAdapter extends TypeAdapter<LocalTime> {

	public LocalTimeAdapter() {
	}

	@Override
	public LocalTime read(JsonReader in) throws IOException {
		String timeString = in.nextString();

		return timeString != null ? TimeUtil.parseLocalTime(timeString) : null;
	}

	@Override
	public void write(JsonWriter out, LocalTime value) throws IOException {
		// A null time, or a null returned by the formatter, is written as JSON null.
		String s = value != null ? TimeUtil.localTimeString(value) : null;
		if (s != null) {
			out.value(s);
		} else {
			out.nullValue();
		}
	}

}
