/*
 * Holds a public and a private key together in final fields; genAsymKey returns its result in this
 * form.
 */
package com.brineza.jseapi.base.data.key;

/**
 * 非对称密钥对
 */
public class KeyPair {
    private final PublicKey publicKey;
    private final PrivateKey privateKey;

    public KeyPair(PublicKey publicKey, PrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
