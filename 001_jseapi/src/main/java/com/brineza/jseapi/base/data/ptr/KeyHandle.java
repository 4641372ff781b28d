/*
 * Device key handle, built either from its byte form or from a long.
 */
package com.brineza.jseapi.base.data.ptr;

/**
 * 密钥句柄
 */
public class KeyHandle extends Pointer {
	public KeyHandle(byte[] peerBytes) {
		super(peerBytes);
	}

	public KeyHandle(long peer) {
		super(peer);
	}
}
