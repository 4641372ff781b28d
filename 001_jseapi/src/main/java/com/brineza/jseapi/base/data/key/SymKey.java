/*
 * Symmetric key: byte-array keys get KEY_USAGE_SEED shifted into bits 8–15 with the handle flag
 * clear, while handle keys get only the handle flag.
 */
package com.brineza.jseapi.base.data.key;

import com.brineza.jseapi.base.data.ptr.KeyHandle;

/**
 * 对称密钥的抽象
 * 
 */
public class SymKey extends Key {

    public static final int KEY_USAGE_SEED = 0;
	public static final int KEY_USAGE_TRANS = 2;
	public static final int KEY_USAGE_MEM = 3;
	public SymKey(byte key[]) {
        super(key, KEY_USAGE_SEED << Key.STATE_OFFSET_KEYUSEAGE);
    }

	public SymKey(KeyHandle keyHandle) {
		super(keyHandle);
	}

}
