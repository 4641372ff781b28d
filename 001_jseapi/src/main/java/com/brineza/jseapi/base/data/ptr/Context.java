/*
 * Handle to an operation context, such as digestInit and hmacInit return.
 */
package com.brineza.jseapi.base.data.ptr;

/**
 * 运算上下文句柄
 */
public class Context extends Pointer {
	public Context(long peer) {
		super(peer);
	}
}
