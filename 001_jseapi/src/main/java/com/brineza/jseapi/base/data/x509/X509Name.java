/*
 * Subject items of a certificate request, one public String each, in the same order as the
 * st_cert_req structure.
 */
package com.brineza.jseapi.base.data.x509;

/**
 * 证书请求的主题各项
 */
public class X509Name {
    public String _C, _ST, _L, _O, _OU, _CN, _MAIL, _PMAIL, _T, _D, _G, _I, _NAME, _S, _QUAL, _STN, _PW, _ADD;
}
