/*
 * Checked exception that carries only a message; the device interfaces declare it on their calls.
 */
package com.brineza.jseapi;

/**
 * 接口调用失败时抛出的异常
 */
public class JseException extends Exception {
	private static final long serialVersionUID = 1L;

	public JseException(String message) {
		super(message);
	}
}
