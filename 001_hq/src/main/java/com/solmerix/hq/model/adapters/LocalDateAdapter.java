/*
 * Stores LocalDate values as JSON strings through TimeUtil, writing with localDateString and
 * reading with parseLocalDate, so the two calls must agree on one format.
 */
package com.solmerix.hq.model.adapters;

import com.solmerix.hq.utils.TimeUtil;
import com.genuitec.gson.TypeAdapter;
import com.genuitec.gson.stream.JsonReader;
import com.genuitec.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDate;

public class LocalDateAdapter extends TypeAdapter<LocalDate> {

	public LocalDateAdapter() {
	}

	@Override
	public LocalDate read(JsonReader in) throws IOException {
		String dateString = in.nextString();

		return dateString != null ? TimeUtil.parseLocalDate(dateString) : null;
	}

	@Override
	public void write(JsonWriter out, LocalDate value) throws IOException {
		// A null date, or a null returned by the formatter, is written as JSON null.
		String s = value != null ? TimeUtil.localDateString(value) : null;
		if (s != null) {
			out.value(s);
		} else {
			out.nullValue();
		}
	}

}
