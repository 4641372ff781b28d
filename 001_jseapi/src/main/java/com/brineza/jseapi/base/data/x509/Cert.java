/*
 * DER-encoded X.509 certificate held as raw bytes.
 */
package com.brineza.jseapi.base.data.x509;

import com.brineza.jseapi.base.data.Data;

/**
 * X509证书的数据描述(DER编码)
 */
public class Cert extends Data {

    public Cert(byte data[]) {
        super(data);
    }
}
