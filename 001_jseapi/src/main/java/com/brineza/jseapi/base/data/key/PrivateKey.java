/*
 * Private key held as raw bytes through the Key superclass.
 */
package com.brineza.jseapi.base.data.key;

/**
 * 私钥
 */
public class PrivateKey extends Key {

    public PrivateKey(byte key[]) {
        super(key);
    }
}
