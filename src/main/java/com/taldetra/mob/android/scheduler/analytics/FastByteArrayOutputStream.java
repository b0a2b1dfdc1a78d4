/*
 * Collects written bytes in a growable array without locking, for use by one thread at a time.
 */
package com.taldetra.mob.android.scheduler.analytics;

import java.io.OutputStream;
import java.util.Arrays;

/** An unsynchronized in-memory output stream. */
public class FastByteArrayOutputStream extends OutputStream {
	private byte[] buf = new byte[1024];
	/**
	 * Count of valid bytes; buf beyond this point is spare capacity.
	 */
	private int size;

	@Override
	public void write(int b) {
		ensure(size + 1);
		buf[size++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) {
		ensure(size + len);
		System.arraycopy(b, off, buf, size, len);
		size += len;
	}

	private void ensure(int capacity) {
		// Grows to at least double the current size: with 1024 bytes held, a 500-byte write grows
		// buf to max(1524, 2048) = 2048.
		if (capacity > buf.length) buf = Arrays.copyOf(buf, Math.max(capacity, buf.length * 2));
	}

	public byte[] toByteArray() {
		// Returns a copy trimmed to size, so later writes do not change it.
		return Arrays.copyOf(buf, size);
	}
}
