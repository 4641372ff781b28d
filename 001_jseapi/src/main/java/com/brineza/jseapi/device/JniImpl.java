/*
 * Implements the device operations as native methods provided by the smes library, which is loaded
 * once when the class initializes. The underscore methods fill in BaseImpl's abstract hooks and
 * are reached through BaseImpl's public session methods; every other method is a public native
 * that callers invoke directly. Stepwise operations are chained through returned objects: an Init
 * call returns a Context, a SymContext or a SymContext array, and the matching Update and Final
 * calls take it back.
 */
package com.brineza.jseapi.device;

import com.brineza.jseapi.JseException;
import com.brineza.jseapi.base.data.DateRegion;
import com.brineza.jseapi.base.data.ExchKeyParam;
import com.brineza.jseapi.base.data.SymContext;
import com.brineza.jseapi.base.data.key.HmacKey;
import com.brineza.jseapi.base.data.key.Key;
import com.brineza.jseapi.base.data.key.KeyPair;
import com.brineza.jseapi.base.data.key.PrivateKey;
import com.brineza.jseapi.base.data.key.PublicKey;
import com.brineza.jseapi.base.data.key.SymKey;
import com.brineza.jseapi.base.data.ptr.Context;
import com.brineza.jseapi.base.data.ptr.KeyHandle;
import com.brineza.jseapi.base.data.x509.CRL;
import com.brineza.jseapi.base.data.x509.Cert;
import com.brineza.jseapi.base.data.x509.Chain;
import com.brineza.jseapi.base.data.x509.X509Name;

import java.util.Date;

/**
 * 通过 JNI 调用设备库 smes 的实现
 */
public class JniImpl extends BaseImpl {
	static {
		// Runs during class initialization, before any native method here can be bound; if no smes
		// library is found on java.library.path, UnsatisfiedLinkError is thrown and the class
		// cannot be used.
		System.loadLibrary("smes");
	}
	/** 设备句柄, 由本地方法读写 */
	private long devHandle;
	/**
	 * JNI encodes each underscore in a method name as _1 in the exported symbol, so the library
	 * must export Java_com_brineza_jseapi_device_JniImpl__1initialize, and ECCPub_der2Ref becomes
	 * ECCPub_1der2Ref; renaming a method, the class or the package changes the symbols the library
	 * must provide.
	 */
	@Override
	protected native void _initialize() throws JseException;
	/**
	 * Reached only through BaseImpl.openDevice, which records devId after this returns; its JNA
	 * counterpart, SMS_OpenDevice, hands back the device handle through a PointerByReference.
	 */
	@Override
	protected native void _openDevice(int devId) throws JseException;
	@Override
	protected native void _loginDevice(byte[] pinData) throws JseException;
	@Override
	protected native void _loginDevice_withApp(byte[] pkiAppName, byte[] pkiPin) throws JseException;
	@Override
	protected native void _loginUsbKey(String container, byte[] pin) throws JseException;
	@Override
	protected native void _closeDevice() throws JseException;
	@Override
	protected native void _finalize() throws JseException;
	/**
	 * Only the two-argument forms, der2Ref and ref2Der, take the bModuleLE int. Their JNA
	 * counterparts, SMS_ECCPub_der2Ref and SMS_ECCPub_ref2Der, take no device handle.
	 */
	@Override
	public native byte[] ECCPub_der2Ref(int bModuleLE, byte[] pDerPub) throws JseException;
	@Override
	public native byte[] ECCPub_der2ref(byte[] pDerPub) throws JseException;
	@Override
	public native byte[] ECCPub_ref2Der(int bModuleLE, byte[] pRefPub) throws JseException;
	@Override
	public native byte[] ECCPub_ref2der(byte[] pRefPub) throws JseException;
	/**
	 * For the local side, the JNA counterpart SMS_KAAExchangeKey takes the temporary private and
	 * public key handles and the local id. For the peer it takes the public key, the temporary
	 * public key and the peer id. It returns the agreed key as a handle.
	 */
	@Override
	public native com.brineza.jseapi.base.data.ptr.Pointer KAAExchangeKey(int ulCallerFlag, int algType, int keyType, ExchKeyParam local, byte []pkiLocalId, ExchKeyParam peer, byte[] pkiPeerId) throws JseException;
	/**
	 * SMS_KAA_GenTmpKeyPair in the JNA mapping outputs a temporary public handle, a temporary
	 * private handle and a temporary public key, which are three of ExchKeyParam's four fields.
	 */
	@Override
	public native ExchKeyParam KAA_GenTmpKeyPair(int keyUsage) throws JseException;
	@Override
	public native Cert UK_ExportCert(int nTypeFlag) throws JseException;
	@Override
	public native byte[] UK_ReadFile(String szFileName,int ulOffset,long ulSize) throws JseException;
	@Override
	public native int UK_WriteFile(String szFileName, int ulOffset, byte[] pPkiData) throws JseException;
	@Override
	public native String UK_getKeyId() throws JseException;
	@Override
	public native int UK_getRetryCount() throws JseException;
	@Override
	public native byte[] asymDecrypt(byte[] indata) throws JseException;
	@Override
	public native byte[] asymDecrypt_withKeyType(int nTypeFlag, byte[] indata) throws JseException;
	@Override
	public native byte[] asymEncrypt(PublicKey pk, byte[] indata) throws JseException;
	/**
	 * The matching SMS_Base64Encode and SMS_Base64Decode in the JNA mapping take no device handle.
	 */
	@Override
	public native byte[] base64Decode(byte[] indata) throws JseException;
	@Override
	public native byte[] base64Encode(byte[] indata) throws JseException;
	@Override
	public native void convertFileProtect(int transMode, SymKey symkey, String pInFileName, String pOutFileName) throws JseException;
	/**
	 * One-shot digest. For data in pieces, call digestInit, then digestUpdate with the returned
	 * Context for each piece, then digestFinal, which also takes a last piece and returns the
	 * digest.
	 */
	@Override
	public native byte[] digest(byte[] indata) throws JseException;
	@Override
	public native byte[] digestFinal(Context pContext, byte[] indata) throws JseException;
	@Override
	public native Context digestInit() throws JseException;
	@Override
	public native void digestUpdate(Context pContext, byte[] indata) throws JseException;
	@Override
	public native Cert exportCert(int nTypeFlag) throws JseException;
	@Override
	public native PublicKey exportPubkey(int nTypeFlag) throws JseException;
	@Override
	public native void fileDec(int encDevid, SymKey pkiSymkey, Cert pkiSenderSignCert, String inFile, String outFile) throws JseException;
	@Override
	public native void fileDecrypt(SymKey symkey, String pInFileName, String pOutFileName) throws JseException;
	@Override
	public native void fileEnc(int encDevid, int signDevid, byte[] signDevPin, SymKey key, String inFile, String outFile) throws JseException;
	@Override
	public native void fileEncrypt(SymKey symkey, String pInFileName, String pOutFileName) throws JseException;
	@Override
	public native byte[] fileHash(String pInFileName) throws JseException;
	/**
	 * Takes the base Pointer type, so a KeyHandle from getKeyHandle or from an import call can be
	 * passed; bPersistent is an int flag, as in SMS_FreeKeyHandle.
	 */
	@Override
	public native void freeKeyHandle(int bPersistent, com.brineza.jseapi.base.data.ptr.Pointer hKey) throws JseException;
	@Override
	public native KeyPair genAsymKey(int nKeyType, int nProAlgType, Key pkiProt) throws JseException;
	@Override
	public native Key genKey() throws JseException;
	@Override
	public native Key genKey_withType(int genKeyType, Key pkiProt) throws JseException;
	@Override
	public native byte[] genRandom(int len) throws JseException;
	@Override
	public native String getDnFromCert(Cert cert) throws JseException;
	@Override
	public native String getErrorDesc(int nErr) throws JseException;
	@Override
	public native KeyHandle getKeyHandle(int nKeyFlag) throws JseException;
	@Override
	public native PublicKey getPubkeyFromBase64Cert(Cert pCert) throws JseException;
	@Override
	public native PublicKey getPubkeyFromCert(Cert cert) throws JseException;
	@Override
	public native String getSnFromCert(Cert cert) throws JseException;
	/**
	 * Returns the validity as a DateRegion; in the JNA mapping, SMS_GetValidDateFromCert yields
	 * start and end as two separate data buffers.
	 */
	@Override
	public native DateRegion getValidDateFromCert(Cert cert) throws JseException;
	@Override
	public native byte[] handleMailReceiverData(int encDevid, byte[] pSeed, Cert pReceiverCert, String pInFile, String pOutFile) throws JseException;
	@Override
	public native void handleMailSenderData(int encDevid, byte[] pSeed, String pInFile, String pOutFile) throws JseException;
	/**
	 * The HMAC calls follow the digest pattern. The key goes only to the one-shot calls or to
	 * hmacInit, and hmacUpdate and hmacFinal work from the Context that hmacInit returns.
	 */
	@Override
	public native byte[] hmac(HmacKey key, byte[] indata) throws JseException;
	@Override
	public native byte[] hmacFinal(Context pContext, byte[] indata) throws JseException;
	@Override
	public native Context hmacInit(HmacKey key) throws JseException;
	@Override
	public native void hmacUpdate(Context pContext, byte[] indata) throws JseException;
	@Override
	public native byte[] hmacWithKeyType(int keyType, HmacKey key, byte[] indata) throws JseException;
	@Override
	public native void importCert(int nCertType, Cert cert) throws JseException;
	@Override
	public native KeyHandle importHMACKey(int nKeyType, HmacKey key) throws JseException;
	@Override
	public native KeyHandle importPrivkey(PrivateKey pkiPriv, int nKeyType, int nProtAlgType, Key pkiProt) throws JseException;
	@Override
	public native KeyHandle importPubkey(int nKeyType, PublicKey pk) throws JseException;
	@Override
	public native boolean isDevIn(int devId) throws JseException;
	@Override
	public native void modifyPin(byte[] oldPin, byte[] newPin) throws JseException;
	@Override
	public native void mountPin(byte[] pin) throws JseException;
	@Override
	public native void setAlg(int setalgType, byte[] pkiOid) throws JseException;
	@Override
	public native byte[] signature(byte[] inData) throws JseException;
	@Override
	public native byte[] signature_withKeyType(int nTypeFlage, byte[] inData) throws JseException;
	@Override
	public native byte[] signtureForCA(int nKeyType, PublicKey pk, byte[] inData) throws JseException;
	@Override
	public native byte[] signture_withPriv(PrivateKey pkiPriv, int nProtAlgType, Key pkiProt, byte[] inData) throws JseException;
	@Override
	public native byte[] symDecrypt(SymKey symKey, byte[] indata) throws JseException;
	@Override
	public native byte[] symDecryptFinal(SymContext symInfo, byte[] indata) throws JseException;
	@Override
	public native byte[] symDecryptUpate(SymContext symInfo, byte[] indata) throws JseException;
	@Override
	public native SymContext symDecyrptInit(SymKey symkey) throws JseException;
	@Override
	public native byte[] symEncrypt(SymKey symKey, byte[] indata) throws JseException;
	@Override
	public native byte[] symEncryptFinal(SymContext symInfo, byte[] indata) throws JseException;
	/**
	 * The SymContext returned here carries both the key handle and the context, because the JNA
	 * Update and Final calls need both. Pass that same SymContext to every symEncryptUpate and to
	 * symEncryptFinal; symDecyrptInit works the same way.
	 */
	@Override
	public native SymContext symEncryptInit(SymKey symkey) throws JseException;
	@Override
	public native byte[] symEncryptUpate(SymContext symInfo, byte[] indata) throws JseException;
	@Override
	public native SymKey tranKey(Key transferingKey, SymKey key) throws JseException;
	@Override
	public native KeyHandle tranPrivKey(Key oldProtKey, PrivateKey key, Key newProtKey) throws JseException;
	/**
	 * Returns a boolean and may also throw JseException; SMS_Verify in the JNA mapping reports
	 * only through its int return.
	 */
	@Override
	public native boolean verify(PublicKey pubKey, byte[] srcData, byte[] sign) throws JseException;
	@Override
	public native boolean verifyCARootCert(Cert cert) throws JseException;
	@Override
	public native boolean verifyCert(Cert cert, Chain chain, CRL crl) throws JseException;
	/**
	 * X509Name's eighteen String fields line up in order with the eighteen 64-byte arrays of
	 * st_cert_req, which SMS_GenP10 takes by reference.
	 */
	@Override
	public native byte[] genP10(X509Name name, PublicKey pk, int nPubformat, int bModuleLE,int type) throws JseException;
	@Override
	public native int getCodeFormat() throws JseException;
	@Override
	public native boolean verifyCertEx(Cert cert, Chain chain, CRL crl,Date date) throws JseException;
	@Override
	public native byte[] symTransform(int transMode, SymKey oldSymkey, SymKey newSymkey, byte[] indata) throws JseException;
	/**
	 * The returned array is the state that symTransformUpdate and symTransformFinal take back.
	 * SMS_SymTransformInit in the JNA mapping outputs two key handle and context pairs, one for
	 * oldSymkey and one for newSymkey.
	 */
	@Override
	public native SymContext[] symTransformInit(int transMode, SymKey oldSymkey, SymKey newSymkey) throws JseException;
	@Override
	public native byte[] symTransformUpdate(SymContext[] contexts, byte[] indata) throws JseException;
	@Override
	public native byte[] symTransformFinal(SymContext[] contexts, byte[] inFinalData) throws JseException;
}
