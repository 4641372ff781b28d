/*
 * HMAC key, given either as raw bytes or as a device key handle; both forms are passed to the Key
 * superclass constructor.
 */
package com.brineza.jseapi.base.data.key;

import com.brineza.jseapi.base.data.ptr.KeyHandle;

/**
 * HMAC 密钥
 */
public class HmacKey extends Key {

    public HmacKey(byte key[]) {
        super(key);
    }

    public HmacKey(KeyHandle keyHandle) {
        super(keyHandle);
    }
}
