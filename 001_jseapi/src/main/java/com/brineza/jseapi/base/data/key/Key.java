/*
 * Holds key bytes with a packed keyState int: bit 0 marks a key built from a KeyHandle, bits 8–15
 * hold the usage, bits 16–23 the key algorithm and bits 24–31 the protection algorithm. Byte-array
 * constructors clear bit 0 and handle constructors set it, and each getter shifts and masks with
 * 0xff.
 */
package com.brineza.jseapi.base.data.key;

import com.brineza.jseapi.base.data.Data;
import com.brineza.jseapi.base.data.ptr.KeyHandle;

/**
 * 密钥基类
 * 
 */
public class Key extends Data {
    private static final int KEY_FORMAT_HANDLE_MASK = 0x01;
    private static final int KEY_PRO_WRAPPED_MASK = 0x02;
    protected int keyState;
    private static final int STATE_OFFSET_PROALG = 24;
    private static final int STATE_OFFSET_KEYALG = 16;
    public static final int STATE_OFFSET_KEYUSEAGE = 8;
    private static final int STATE_MASK = 0xff;
    public static final Key NULL = new Key((byte[]) null);

    public Key(byte data[]) {
        super(data);
    }

	public Key(byte[] data, int keyState) {
		super(data);
		this.keyState = keyState;
		// Clears the handle flag even if the caller's state had it set, so 0x00020301 becomes
		// 0x00020300.
		this.keyState &= (~KEY_FORMAT_HANDLE_MASK);
	}
	
	public Key(KeyHandle keyHandle) {
		super(keyHandle == null ? null : keyHandle.getPeerBytes());
		this.keyState |= KEY_FORMAT_HANDLE_MASK;
	}
	public Key(KeyHandle keyHandle, int keyState) {
		super(keyHandle == null ? null : keyHandle.getPeerBytes());
        this.keyState = keyState;
		this.keyState |= KEY_FORMAT_HANDLE_MASK;
	}

    public int getAlg() {
        // For keyState 0x01020300 this gives alg 2, getKeyUsage gives 3 and getProtectAlg gives 1.
        return (keyState >> STATE_OFFSET_KEYALG) & STATE_MASK;
    }


    public int getKeyState() {
        return keyState;
    }

    public int getProtectAlg() {
    	return (keyState >> STATE_OFFSET_PROALG) & STATE_MASK;
    }
	public int getKeyUsage() {
		return (keyState >> STATE_OFFSET_KEYUSEAGE) & STATE_MASK;
	}

}
