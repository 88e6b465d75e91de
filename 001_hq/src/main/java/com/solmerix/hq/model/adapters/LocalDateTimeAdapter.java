/*
 * Stores LocalDateTime values as JSON strings through TimeUtil, writing with localDateTimeString
 * and reading with parseLocalDateTime, so the two calls must agree on one format.
 */
package com.solmerix.hq.model.adapters;

import com.solmerix.hq.utils.TimeUtil;
import com.genuitec.gson.TypeAdapter;
import com.genuitec.gson.stream.JsonReader;
import com.genuitec.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDateTime;

public class LocalDateTimeAdapter extends TypeAdapter<LocalDateTime> {

	public LocalDateTimeAdapter() {
	}

	@Override
	public LocalDateTime read(JsonReader in) throws IOException {
		String dateString = in.nextString();

		return dateString != null ? TimeUtil.parseLocalDateTime(dateString) : null;
	}

	@Override
	public void write(JsonWriter out, LocalDateTime value) throws IOException {
		// A null timestamp, or a null returned by the formatter, is written as JSON null.
		String s = value != null ? TimeUtil.localDateTimeString(value) : null;
		if (s != null) {
			out.value(s);
		} else {
			out.nullValue();
		}
	}

}
