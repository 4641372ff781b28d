/*
 * Adds an input and an output stream to the key held by CipherParams. Both streams are final and
 * kept exactly as passed, and nothing here opens or closes them, so the caller owns their
 * lifetime.
 */
package com.brineza.jseapi.business;

import com.brineza.jseapi.base.data.key.Key;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 流式运算的参数: 密钥和输入/输出流 (流由调用者管理)
 */
public class StreamCipherParams extends CipherParams {
	private final InputStream inputStream;
	private final OutputStream outputStream;

	public StreamCipherParams(Key key, InputStream inputStream, OutputStream outputStream) {
		super(key);
		this.inputStream = inputStream;
		this.outputStream = outputStream;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}
}
