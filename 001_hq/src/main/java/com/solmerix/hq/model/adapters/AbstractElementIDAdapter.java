/*
 * Converts element identifiers to and from bare JSON strings. Subclasses supply only create, which
 * turns the text that was read back into the concrete identifier type.
 */
package com.solmerix.hq.model.adapters;

import com.solmerix.hq.model.identifiers.ElementID;
import com.genuitec.gson.TypeAdapter;
import com.genuitec.gson.stream.JsonReader;
import com.genuitec.gson.stream.JsonWriter;

import java.io.IOException;

public abstract class AbstractElementIDAdapter<T extends ElementID> extends TypeAdapter<T> {

	@Override
	public T read(JsonReader in) throws IOException {
		String id = in.nextString();
		return id != null ? create(id) : null;
	}

	@Override
	public void write(JsonWriter out, T id) throws IOException {
		if (id != null) {
			out.value(id.toString());
		} else {
			out.nullValue();
		}
	}

	/**
	 * The text passed in is whatever toString produced on write, so create must accept that form
	 * or a written identifier cannot be read back.
	 */
	protected abstract T create(String id);

}
