/*
 * Pairs a symmetric key handle with an operation context, so that a stepwise encrypt or decrypt
 * can carry both from its Init call through each Update to Final.
 */
package com.brineza.jseapi.base.data;

import com.brineza.jseapi.base.data.ptr.Context;
import com.brineza.jseapi.base.data.ptr.KeyHandle;

/**
 * 对称分段运算的密钥句柄和上下文
 */
public class SymContext {
	private final KeyHandle symKeyHandle;
	private final Context context;

	public SymContext(KeyHandle symKeyHandle, Context context) {
		this.symKeyHandle = symKeyHandle;
		this.context = context;
	}

	public KeyHandle getSymKeyHandle() {
		return symKeyHandle;
	}

	public Context getContext() {
		return context;
	}
}
