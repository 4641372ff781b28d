/*
 * DER-encoded certificate chain held as raw bytes.
 */
package com.brineza.jseapi.base.data.x509;

import com.brineza.jseapi.base.data.Data;

/**
 * 证书链的数据描述(DER编码)
 */
public class Chain extends Data {

    public Chain(byte data[]) {
        super(data);
    }
}
