/*
 * Holds a byte array exactly as given, storing and returning the same array without copying.
 */
package com.brineza.jseapi.base.data;

/**
 * 数据基类
 */
public class Data {
	private byte[] data;

	public Data(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
