package com.brineza.jseapi.base.data.x509;

import com.brineza.jseapi.base.data.Data;

/**
 * X509 CRL的数据描述
 * 
 */
public class CRL extends Data {

    /**
     * 创建一个 CRL 数据
     * 
     * @param data 要创建的数据(DER编码)
     */
    public CRL(byte data[]) {
        // Data is stored as given. No DER check is made here.
        super(data);
    }
}
