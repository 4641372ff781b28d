/*
 * Stores a device handle as bytes; the long form is written as 8 big-endian bytes and read back
 * from the first 8.
 */
package com.brineza.jseapi.base.data.ptr;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 设备句柄: 字节形式, 或其前 8 字节 (大端) 的 long 形式
 */
public class Pointer {
	private final byte[] peerBytes;

	public Pointer(byte[] peerBytes) {
		this.peerBytes = peerBytes;
	}

	public Pointer(long peer) {
		this(ByteBuffer.allocate(8).putLong(peer).array());
	}

	public long getPeer() {
		// copyOf pads a shorter array with zeros at the end and truncates a longer one, so the 4
		// bytes 01 02 03 04 read back as 0x0102030400000000.
		return ByteBuffer.wrap(Arrays.copyOf(peerBytes, 8)).getLong();
	}

	public byte[] getPeerBytes() {
		return peerBytes;
	}
}
