/*
 * Public key held as raw bytes through the Key superclass.
 */
package com.brineza.jseapi.base.data.key;

/**
 * 公钥
 */
public class PublicKey extends Key {

    public PublicKey(byte key[]) {
        super(key);
    }
}
