/*
 * Wraps a channel, counts the bytes read through it and passes the running percentage to a
 * callback, which also receives this channel.
 */
package com.solmerix.hq.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.function.BiConsumer;

/**
 * Reads from another channel and reports the progress, 0..100, after each read. With an unknown
 * size (-1) no progress is reported.
 */
public class CallbackByteChannel implements ReadableByteChannel {

	private final ReadableByteChannel channel;
	private final long expectedSize;
	private final BiConsumer<CallbackByteChannel, Double> callback;
	private long readSoFar;

	public CallbackByteChannel(ReadableByteChannel channel, long expectedSize, BiConsumer<CallbackByteChannel, Double> callback) {
		this.channel = channel;
		this.expectedSize = expectedSize;
		this.callback = callback;
	}

	@Override
	public int read(ByteBuffer dst) throws IOException {
		int n = channel.read(dst);
		// End of stream (-1) and empty reads (0) change neither the count nor the callback.
		if (n > 0) {
			readSoFar += n;
			if (expectedSize > 0) {
				// For example, 50 of an expected 200 bytes report 25.0, and reading past the
				// expected size stays capped at 100.0.
				callback.accept(this, Math.min(100.0, readSoFar * 100.0 / expectedSize));
			}
		}
		return n;
	}

	@Override
	public boolean isOpen() {
		return channel.isOpen();
	}

	@Override
	public void close() throws IOException {
		channel.close();
	}
}
