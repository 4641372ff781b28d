/*
 * Maps a security-device API onto native calls made through the SmesInterface JNA binding. Most
 * operations follow one path: JudgeArguments checks the inputs, and convertArgument turns them
 * into native PKI_DATA structures or JNA pointers. Output buffers are then sized, the native
 * function runs and JudgeRet checks its status. Last, the filled buffer is copied back into a key,
 * certificate, handle or byte array. The only shared state is the native device handle, which
 * _openDevice sets and _closeDevice clears; most operations read it through getDeviceHandle, so
 * the device must be opened first. Streaming digest, HMAC, symmetric and transform operations
 * return a context from their Init call, and the matching Update and Final calls must be given
 * that context back.
 */
package com.brineza.jseapi.device;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.brineza.jseapi.JseException;
import com.brineza.jseapi.base.data.Data;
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
import com.brineza.jseapi.device.jna.SmesInterface;
import com.brineza.jseapi.device.jna.SmesInterface.PKI_DATA;
import com.brineza.jseapi.device.jna.common.constants.JseErrorStrings;
import com.brineza.jseapi.device.jna.common.util.ArgumentsUtil;
import com.brineza.jseapi.device.jna.common.util.SystemHelper;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;

/**
 * Implements BaseImpl's device operations against the native library. The protected
 * underscore-prefixed methods hold the initialize, open, login, close and finalize steps. Several
 * public methods share private helpers (xDigest, xSymEncDec, xEncDecInit, xEncDecUpateFinal,
 * xAsymDec, xTranKey) that pick the native function from an enum or from an optional varargs key
 * type.
 */
public class JnaImpl extends BaseImpl {
	/**
	 * Charset used for every string read from or sent to the native side that this class decodes
	 * itself: key ids, DNs, serial numbers, validity dates, error texts and certificate-request
	 * name fields.
	 */
	private static final String CODE_GBK = "GBK";

	// */ ====================================private fields==========================================
	private Pointer deviceHandle=null;
	
	// */ =======================public fields and methods===========================================
	public Pointer getDevHandle() {
		// Returns the raw field, so it yields null when no device is open, whereas the private
		// getDeviceHandle throws; fileEncrypt and the symTransform methods take the handle this
		// way.
		return deviceHandle;
	}
	/**
	 * Converts a DER public key to reference form without using the device handle, so it works
	 * before a device is opened. Output goes to a fresh 1 MiB (0x100000-byte) native block, and
	 * the length reference starts at that same capacity to tell the native call how much room it
	 * has. After success the reference holds the real length, and only that many bytes are copied
	 * out.
	 */
	@Override
	public byte[] ECCPub_der2Ref(int bModuleLE, byte[] pDerPub) throws JseException {
		ArgumentsUtil.JudgeArgumentsIsNull(pDerPub);
		Pointer pRefPub=getMaxMemory();
		IntByReference pRefPubLen=new IntByReference();pRefPubLen.setValue(0x100000);
		
		int ret=getSmesInstance().SMS_ECCPub_der2Ref(bModuleLE, pDerPub, pDerPub.length, pRefPub, pRefPubLen);
		JudgeRet(ret);
		
		return pRefPub.getByteArray(0, pRefPubLen.getValue());
	}
	
	/**
	 * Same conversion with bModuleLE fixed at 0.
	 */
	@Override
	public byte[] ECCPub_der2ref(byte[] pDerPub) throws JseException {
		return ECCPub_der2Ref(0, pDerPub);
	}
	/**
	 * Reverse of ECCPub_der2Ref, from reference form to DER, with the same 1 MiB output block and
	 * in/out length handling; for a byte array, JudgeArguments is the same null check.
	 */
	@Override
	public byte[] ECCPub_ref2Der(int bModuleLE, byte[] pRefPub) throws JseException {
		JudgeArguments(pRefPub);
		Pointer pDerPub=getMaxMemory();
		IntByReference pDerPubLen=new IntByReference();pDerPubLen.setValue(0x100000);
		
		int ret=getSmesInstance().SMS_ECCPub_ref2Der(bModuleLE, pRefPub, pRefPub.length, pDerPub, pDerPubLen);
		JudgeRet(ret);
		
		return pDerPub.getByteArray(0, pDerPubLen.getValue());
	}
	
	/**
	 * Same conversion with bModuleLE fixed at 0.
	 */
	@Override
	public byte[] ECCPub_ref2der(byte[] pRefPub) throws JseException {
		return ECCPub_ref2Der(0,pRefPub);
	}
	/**
	 * Derives a shared key from local temporary keys, the peer's public and temporary public keys,
	 * and both identities. The result is written into a 0x800-byte (2048) buffer and returned as a
	 * KeyHandle holding its bytes.
	 */
	@Override
	public com.brineza.jseapi.base.data.ptr.Pointer KAAExchangeKey(int ulCallerFlag, int algType, int keyType, ExchKeyParam local, byte []pkiLocalId,
			ExchKeyParam peer, byte[] pkiPeerId) throws JseException {
		JudgeArguments(local,pkiLocalId,peer,pkiPeerId);
		// The order of this list fixes the indices cast below: 0 and 1 are the ids, and the null
		// in slot 2 becomes the empty output ByReference. Slots 3 to 6 hold the handles and keys,
		// each converted by its runtime type.
		Object[] args= convertArgument(pkiLocalId,pkiPeerId,null,
				local.getTempPrivateKeyHandle(),local.getTempPubKeyHandle(),
				peer.getPublicKey(),peer.getTempPubKey());
		
		PKI_DATA.ByValue pki_hLocalTempPriv=(PKI_DATA.ByValue) args[3];
		PKI_DATA.ByValue pki_hLocalTempPubKey=(PKI_DATA.ByValue) args[4];
		PKI_DATA.ByValue pki_peerPubKey=(PKI_DATA.ByValue) args[5];
		PKI_DATA.ByValue pki_peerTempPubKey=(PKI_DATA.ByValue) args[6];
		PKI_DATA.ByValue pki_localId=(PKI_DATA.ByValue) args[0];
		PKI_DATA.ByValue pki_peerId=(PKI_DATA.ByValue) args[1];
		PKI_DATA.ByReference pPki_hExchKey=(PKI_DATA.ByReference) args[2];
		pPki_hExchKey.size=0x800;
		pPki_hExchKey.value=new Memory(pPki_hExchKey.size);
		
		// The raw inputs were only null-checked above; this second pass runs JudgePkiDatas on
		// every converted by-value structure before the native call sees it.
		JudgeArguments(pki_localId,pki_peerId,pki_hLocalTempPriv,
				pki_hLocalTempPubKey,pki_peerPubKey,pki_peerTempPubKey);
		
		int ret=getSmesInstance().SMS_KAAExchangeKey(getDeviceHandle(), ulCallerFlag, algType, 
				keyType, pki_hLocalTempPriv, pki_hLocalTempPubKey, pki_localId, 
				pki_peerPubKey, pki_peerTempPubKey, pki_peerId, pPki_hExchKey);
		JudgeRet(ret);
		
		JudgeArguments(pPki_hExchKey);
		return new KeyHandle(SystemHelper.PKIDATA2ByteArray(pPki_hExchKey));
	}
	/**
	 * Generates a temporary key pair for key agreement. Three output buffers of 0x400 bytes (1024)
	 * receive the public-key handle, the private-key handle and the public key. getExchangeKeyData
	 * wraps them and also calls exportPubkey(keyUsage), a second device call.
	 */
	@Override
	public ExchKeyParam KAA_GenTmpKeyPair(int keyUsage) throws JseException {
		// Four nulls give four empty ByReference outputs; only the first three are used.
		Object[] args=convertArgument(null,null,null,null);
		PKI_DATA.ByReference pPki_hTmpPub=(PKI_DATA.ByReference) args[0];
		pPki_hTmpPub.size=0x400;
		pPki_hTmpPub.value=new Memory(pPki_hTmpPub.size);
		PKI_DATA.ByReference pPki_hTmpPriv=(PKI_DATA.ByReference) args[1];
		pPki_hTmpPriv.size=0x400;
		pPki_hTmpPriv.value=new Memory(pPki_hTmpPub.size);
		PKI_DATA.ByReference pPki_tmpPub=(PKI_DATA.ByReference) args[2];
		pPki_tmpPub.size=0x400;
		pPki_tmpPub.value=new Memory(pPki_hTmpPub.size);
		
		JudgeArguments(pPki_hTmpPub,pPki_hTmpPriv,pPki_tmpPub);
		
		int ret=getSmesInstance().SMS_KAA_GenTmpKeyPair(getDeviceHandle(), pPki_hTmpPub,pPki_hTmpPriv,pPki_tmpPub);
		JudgeRet(ret);
		
		JudgeArguments(pPki_hTmpPub,pPki_hTmpPriv,pPki_tmpPub);
		return getExchangeKeyData(pPki_hTmpPub, pPki_hTmpPriv, pPki_tmpPub, keyUsage);
	}
	
	/**
	 * Uses a two-call pattern. The first call runs with an empty PKI_DATA so the native side can
	 * report the size it needs in pCert.size. A buffer of exactly that size is then allocated and
	 * the call is repeated to fill it. If the first call fails, JudgeRet throws before anything is
	 * allocated.
	 */
	@Override
	public Cert UK_ExportCert(int nTypeFlag) throws JseException {
		Object[] args=convertArgument(new Object[]{null});
		PKI_DATA.ByReference pCert=(PKI_DATA.ByReference) args[0];
		JudgeArguments(pCert);
		
		int ret=getSmesInstance().SMS_UK_ExportCert(getDeviceHandle(),nTypeFlag,pCert);
		JudgeRet(ret);
		
		pCert.value=new Memory(pCert.size);
		ret=getSmesInstance().SMS_UK_ExportCert(getDeviceHandle(),nTypeFlag,pCert);
		JudgeRet(ret);
		
		JudgeArguments(pCert);
		return SystemHelper.PKIDATA2BrinezaCert(pCert);
	}
	
	/**
	 * Reads a slice of a named file on the key, starting at ulOffset. The buffer size is ulSize
	 * cast to int, while the native call gets the full value as a NativeLong; for example, ulSize
	 * 256 gives a 256-byte buffer.
	 */
	@Override
	public byte[] UK_ReadFile(String szFileName,int ulOffset,long ulSize) throws JseException {
		JudgeArguments(szFileName);
		Object[] args=convertArgument(new Object[]{null});
		PKI_DATA.ByReference pPki_data=(PKI_DATA.ByReference) args[0];
		JudgeArguments(pPki_data);
		pPki_data.size=(int) ulSize;
		pPki_data.value=new Memory(pPki_data.size);
		
		int ret=getSmesInstance().SMS_UK_ReadFile(getDeviceHandle(),szFileName,ulOffset,new NativeLong(ulSize),pPki_data);
		JudgeRet(ret);
		
		JudgeArguments(pPki_data);
		return SystemHelper.PKIDATA2ByteArray(pPki_data);
	}
	/**
	 * Writes pPkiData at ulOffset into a named file. It does not use JudgeRet: only a negative
	 * status raises an exception, built with the same error description and code, and any zero or
	 * positive status is returned as is.
	 */
	@Override
	public int UK_WriteFile(String szFileName, int ulOffset, byte[] pPkiData) throws JseException {
		JudgeArguments(szFileName,pPkiData);
		Object[] args=convertArgument(new Object[]{pPkiData});
		PKI_DATA.ByValue pki_data = (PKI_DATA.ByValue) args[0];JudgeArguments(pki_data);
		
		int ret=getSmesInstance().SMS_UK_WriteFile(getDeviceHandle(), szFileName, ulOffset, pki_data);
		if (ret<0)throw new JseException(JseErrorStrings.format(getErrorDesc(ret),ret));
		return ret;
	}
	/**
	 * Reads the key identifier into a 0x07FE-byte (2046) buffer and decodes the returned bytes as
	 * GBK text.
	 */
	@Override
	public String UK_getKeyId() throws JseException {
		Object[] args=convertArgument(new Object[]{null});
		PKI_DATA.ByReference pPki_keyId=(PKI_DATA.ByReference) args[0];
		pPki_keyId.size=0x07FE;
		pPki_keyId.value=new Memory(pPki_keyId.size);
		JudgeArguments(pPki_keyId);
		
		int ret=getSmesInstance().SMS_UK_getKeyId(getDeviceHandle(),pPki_keyId);
		JudgeRet(ret);
		
		JudgeArguments(pPki_keyId);
		try {
			return new String(SystemHelper.PKIDATA2ByteArray(pPki_keyId), CODE_GBK);
		} catch (UnsupportedEncodingException e) {
			throw new JseException("string convert error");
		}
	}
	/**
	 * The count the native call writes into pLeftTime is returned as is; the 0 start value is what
	 * comes back only if the call succeeds without writing it.
	 */
	@Override
	public int UK_getRetryCount() throws JseException {
		IntByReference pLeftTime=new IntByReference();pLeftTime.setValue(0);
		int ret=getSmesInstance().SMS_UK_getRetryCount(getDeviceHandle(),pLeftTime);
		JudgeRet(ret);
		return pLeftTime.getValue();
	}
	/**
	 * Decrypts with the device's own key through xAsymDec with no key type, which selects
	 * SMS_AsymDecrypt.
	 */
	@Override
	public byte[] asymDecrypt(byte[] indata) throws JseException {
		return xAsymDec(indata);
	}
	/**
	 * Passing nTypeFlag as the single varargs element makes xAsymDec choose
	 * SMS_AsymDecrypt_withKeyType.
	 */
	@Override
	public byte[] asymDecrypt_withKeyType(int nTypeFlag, byte[] indata) throws JseException {
		return xAsymDec( indata,nTypeFlag);
	}
	/**
	 * Encrypts with the given public key using the same two-call pattern as UK_ExportCert: the
	 * first call learns the ciphertext size, the second fills a buffer of that size.
	 */
	@Override
	public byte[] asymEncrypt(PublicKey pk, byte[] indata) throws JseException {
		JudgeArguments(pk,indata);
		Object[] args=convertArgument(pk,indata,null);
		PKI_DATA.ByValue pkPki=(PKI_DATA.ByValue) args[0];
		PKI_DATA.ByValue indataPki=(PKI_DATA.ByValue) args[1];
		PKI_DATA.ByReference outdataPki=(PKI_DATA.ByReference) args[2];
		
		JudgeArguments(pkPki,indataPki,outdataPki);
		
		int ret=getSmesInstance().SMS_AsymEncrypt(getDeviceHandle(), pkPki, indataPki, outdataPki);
		JudgeRet(ret);
		
		outdataPki.value=new Memory(outdataPki.size);
		ret=getSmesInstance().SMS_AsymEncrypt(getDeviceHandle(), pkPki, indataPki, outdataPki);
		JudgeRet(ret);
		
		JudgeArguments(outdataPki);
		return SystemHelper.PKIDATA2ByteArray(outdataPki);
	}
	/**
	 * The output buffer is as long as the input, which is always enough because Base64 decoding
	 * gives at most 3 bytes per 4 characters; 8 characters decode to at most 6 bytes. No device
	 * handle is needed.
	 */
	@Override
	public byte[] base64Decode(byte[] indata) throws JseException {
		JudgeArguments(indata);
		Object[] args=convertArgument(indata,null);
		PKI_DATA.ByValue indataPki=(PKI_DATA.ByValue) args[0];
		PKI_DATA.ByReference outdataPki=(PKI_DATA.ByReference) args[1];
		outdataPki.size=indata.length;
		outdataPki.value=new Memory(outdataPki.size);
		
		JudgeArguments(indataPki,outdataPki);
		
		int ret=getSmesInstance().SMS_Base64Decode(indataPki, outdataPki);
		JudgeRet(ret);
		
		return SystemHelper.PKIDATA2ByteArray(outdataPki);
	}
	/**
	 * Needs no device handle. Sizing example: a 5-byte input gives (5+2)/3 = 2 groups, times 4 = 8
	 * output bytes.
	 */
	@Override
	public byte[] base64Encode(byte[] indata) throws JseException {
		JudgeArguments(indata);
		Object[] args=convertArgument(indata,null);
		PKI_DATA.ByValue indataPki=(PKI_DATA.ByValue) args[0];
		PKI_DATA.ByReference outdataPki=(PKI_DATA.ByReference) args[1];
		// Base64 gives 4 characters for every 3 bytes or part of them: 1 byte becomes 4 characters.
		outdataPki.size=(indata.length+2)/3*4;
		outdataPki.value=new Memory(outdataPki.size);
		
		JudgeArguments(indataPki,outdataPki);
		
		int ret=getSmesInstance().SMS_Base64Encode(indataPki, outdataPki);
		JudgeRet(ret);
		
		return SystemHelper.PKIDATA2ByteArray(outdataPki);
	}
	/**
	 * Does nothing if no device is open. The field is cleared only after the native close
	 * succeeds, so if JudgeRet throws, the handle stays set and a later close can try again.
	 */
	@Override
	protected void _closeDevice() throws JseException {
		if (deviceHandle==null) return;
		int ret = getSmesInstance().SMS_CloseDevice(getDeviceHandle());
		JudgeRet(ret);
		deviceHandle=null;
	}
	/**
	 * Re-protects a file with symkey in the given transMode. The key is converted with
	 * brinezaObject2PKIDATA and checked as a by-value structure before the call.
	 */
	@Override
	public void convertFileProtect(int transMode, SymKey symkey, String pInFileName, String pOutFileName)
			throws JseException {
		JudgeArguments(symkey,pInFileName,pOutFileName);
		PKI_DATA.ByValue symkeyPkidata = SystemHelper.brinezaObject2PKIDATA(symkey);JudgeArguments(symkeyPkidata);
		int ret=getSmesInstance().SMS_ConvertFileProtect(getDeviceHandle(),transMode,symkeyPkidata,pInFileName,pOutFileName);
		JudgeRet(ret);
	}
	/**
	 * One-shot digest through xDigest in Digest mode, with a 512-byte output buffer.
	 */
	@Override
	public byte[] digest(byte[] indata) throws JseException {
		return xDigest(DigestType.Digest, indata,null,null);
	}
	/**
	 * Ends a digest started by digestInit and fed by digestUpdate; the final chunk and a
	 * 0x400-byte output buffer go to SMS_DigestFinal.
	 */
	@Override
	public byte[] digestFinal(Context pContext, byte[] indata) throws JseException {
		return xDigestFinal(pContext,indata,DigestType.Digest);
	}
	@Override
	public Context digestInit() throws JseException {
		return xDigestInit();
	}
	@Override
	public void digestUpdate(Context pContext, byte[] indata) throws JseException {
		xDigestUpdate(pContext,indata,DigestType.Digest);
	}
	/**
	 * Single call into a fixed 0x1394-byte (5012) buffer, unlike UK_ExportCert, which asks for the
	 * size first; the result is turned into a Cert by SystemHelper.
	 */
	@Override
	public Cert exportCert(int nTypeFlag) throws JseException {
		Object[] args=convertArgument(new Object[]{null});
		PKI_DATA.ByReference pCert=(PKI_DATA.ByReference) args[0];
		pCert.size=0x1394;pCert.value=new Memory(pCert.size);
		JudgeArguments(pCert);
		
		int ret=getSmesInstance().SMS_ExportCert(getDeviceHandle(),nTypeFlag,pCert);
		JudgeRet(ret);
		
		JudgeArguments(pCert);
		return SystemHelper.PKIDATA2BrinezaCert(pCert);
	}
	/**
	 * Exports the public key chosen by nTypeFlag into a fixed 512-byte buffer.
	 */
	@Override
	public PublicKey exportPubkey(int nTypeFlag) throws JseException {
		Object[] args=convertArgument(new Object[]{null});
		PKI_DATA.ByReference pubkey=(PKI_DATA.ByReference) args[0];
		pubkey.value=new Memory(512);
		pubkey.size=512;
		JudgeArguments(pubkey);
		
		int ret=getSmesInstance().SMS_ExportPubkey(getDeviceHandle(),nTypeFlag,pubkey);
		JudgeRet(ret);
		
		JudgeArguments(pubkey);
		return SystemHelper.PKIDATA2BrinezaPubkey(pubkey);
	}
	/**
	 * Not available here and always throws JseException; the same is true of fileDecrypt, fileEnc,
	 * fileHash, mountPin, handleMailReceiverData and handleMailSenderData.
	 */
	@Override
	public void fileDec(int encDevid, SymKey pkiSymkey, Cert pkiSenderSignCert, String inFile, String outFile)
			throws JseException {
		throw new JseException("this api is not supported");
	}
	@Override
	public void fileDecrypt(SymKey symkey, String pInFileName, String pOutFileName) throws JseException {
		throw new JseException("this api is not supported");
	}
	@Override
	public void fileEnc(int encDevid, int signDevid, byte[] signDevPin, SymKey key, String inFile, String outFile)
			throws JseException {
		throw new JseException("this api is not supported");
	}
	/**
	 * Reads the key bytes directly, without JudgeArguments, and takes the handle through
	 * getDevHandle, so the Java side makes no open-device check before SMS_FileEncrypt.
	 */
	@Override
	public void fileEncrypt(SymKey symkey, String pInFileName, String pOutFileName) throws JseException {
		PKI_DATA.ByValue sk = SystemHelper.byteArray2PKIByValue(symkey.getData());
	    int ret = getSmesInstance().SMS_FileEncrypt(getDevHandle(), sk, pInFileName, pOutFileName);
	    JudgeRet(ret);
	}
	@Override
	public byte[] fileHash(String pInFileName) throws JseException {
		throw new JseException("this api is not supported");
	}
	/**
	 * Library-wide teardown that needs no device handle; a nonzero status is reported through
	 * JudgeRet.
	 */
	@Override
	protected void _finalize() throws JseException {
		int ret=getSmesInstance().SMS_Finalize();
		JudgeRet(ret);
	}
	/**
	 * The handle's raw bytes (getPeerBytes) are wrapped in a by-reference PKI_DATA for the native
	 * free; bPersistent is passed through unchanged.
	 */
	@Override
	public void freeKeyHandle(int bPersistent, com.brineza.jseapi.base.data.ptr.Pointer hKey) throws JseException {
		JudgeArguments(hKey);
		PKI_DATA.ByReference pPki_hKey=SystemHelper.byteArray2PKIByRefer(hKey.getPeerBytes());
		int ret=getSmesInstance().SMS_FreeKeyHandle(getDeviceHandle(),bPersistent,pPki_hKey);
		JudgeRet(ret);
	}
	/**
	 * Generates an asymmetric pair under the protection key pkiProt. Public and private outputs
	 * each get a 0x800-byte (2048) buffer, and getKeyPair copies them into PublicKey and
	 * PrivateKey objects.
	 */
	@Override
	public KeyPair genAsymKey(int nKeyType, int nProAlgType, Key pkiProt) throws JseException {
		JudgeArguments(pkiProt);
		Object[] args=convertArgument(pkiProt,null,null);
		PKI_DATA.ByValue pPki_prot=(PKI_DATA.ByValue) args[0];
		PKI_DATA.ByReference pPki_pub=(PKI_DATA.ByReference) args[1];
		pPki_pub.size=0x800;
		pPki_pub.value=new Memory(pPki_pub.size);
		PKI_DATA.ByReference pPki_priv=(PKI_DATA.ByReference) args[2];
		pPki_priv.size=0x800;
		pPki_priv.value=new Memory(pPki_pub.size);
		
		int ret=getSmesInstance().SMS_GenAsymKey(getDeviceHandle(), nKeyType, nProAlgType,pPki_prot,pPki_pub,pPki_priv);
		JudgeRet(ret);
		
		JudgeArguments(pPki_pub,pPki_priv);
		return getKeyPair(pPki_pub, pPki_priv);
	}
	/**
	 * Two-call pattern: the first SMS_GenKey reports the key size, the second fills a buffer of
	 * that size, and _getKey wraps the bytes as a SymKey.
	 */
	@Override
	public Key genKey() throws JseException {
		Object[] args=convertArgument(new Object[]{null});
		PKI_DATA.ByReference pKey=(PKI_DATA.ByReference) args[0];
		JudgeArguments(pKey);
		
		int ret=getSmesInstance().SMS_GenKey(getDeviceHandle(),pKey);
		JudgeRet(ret);
		
		pKey.value=new Memory(pKey.size);
		ret=getSmesInstance().SMS_GenKey(getDeviceHandle(),pKey);
		JudgeRet(ret);
		JudgeArguments(pKey);
		return _getKey(pKey);
	}
	/**
	 * Generates a key of genKeyType under pkiProt into a fixed 2048-byte buffer, returned as a
	 * SymKey.
	 */
	@Override
	public Key genKey_withType(int genKeyType, Key pkiProt) throws JseException {
		JudgeArguments(pkiProt);
		Object[] args=convertArgument(pkiProt, null);
		PKI_DATA.ByValue pkiProtData = (PKI_DATA.ByValue) args[0];
		PKI_DATA.ByReference pKey = (PKI_DATA.ByReference) args[1];
		pKey.size=2048;pKey.value=new Memory(pKey.size);
		
		int ret = getSmesInstance().SMS_GenKey_withType(getDeviceHandle(), genKeyType, pkiProtData, pKey);
		JudgeRet(ret);
		
		JudgeArguments(pKey);
		return _getKey(pKey);
	}
	/**
	 * The buffer is exactly len bytes, and the same len tells the device how many to produce. len
	 * must be positive, because JNA's Memory rejects a size of zero or less.
	 */
	@Override
	public byte[] genRandom(int len) throws JseException {
		Object[] args=convertArgument(new Object[]{null});
		PKI_DATA.ByReference random=(PKI_DATA.ByReference) args[0];
		random.value=new Memory(len);
		random.size=len;
		JudgeArguments(random);
		
		int ret=getSmesInstance().SMS_GenRandom( getDeviceHandle(), len, random);
		JudgeRet(ret);
		
		JudgeArguments(random);
		return SystemHelper.PKIDATA2ByteArray(random);
	}
	/**
	 * Reads the subject DN into a 2048-byte buffer and decodes it as GBK; this native call takes
	 * no device handle.
	 */
	@Override
	public String getDnFromCert(Cert cert) throws JseException {
		Object[] args=convertArgument(cert,null);
		PKI_DATA.ByValue certPki=(PKI_DATA.ByValue) args[0];
		PKI_DATA.ByReference dn=(PKI_DATA.ByReference) args[1];
		dn.size=2048; 
		dn.value=new Memory(dn.size);  
		JudgeArguments(certPki,dn);
		
		int ret=getSmesInstance().SMS_GetDnFromCert(certPki, dn);
		JudgeRet(ret);
		
		JudgeArguments(dn);
		try {
			return new String(SystemHelper.PKIDATA2ByteArray(dn),CODE_GBK);
		} catch (UnsupportedEncodingException e) {
			throw new JseException("string convert error");
		}
	}
	@Override
	public String getErrorDesc(int nErr) throws JseException {
		// The message is read into a 0x400-byte buffer and decoded as GBK up to its first NUL. A nonzero status here
		// is reported with its raw code, because looking up a description would recurse. The handle
		// may still be null (before openDevice), so a failure there keeps its own description.
		byte[] pszErrBuf=new byte[0x400];
		int ret=getSmesInstance().SMS_GetErrorDesc(deviceHandle, nErr, pszErrBuf, 0x400);
		if (ret!=0) throw new JseException(String.format("MiddleWare Error:%d", ret));
		try {
			return new String(pszErrBuf,CODE_GBK).split("\0",2)[0];
		} catch (UnsupportedEncodingException e) {
			throw new JseException("string convert error");
		}
	}
	/**
	 * Fetches the key handle chosen by nKeyFlag into a 16-byte buffer and returns its bytes as a
	 * KeyHandle.
	 */
	@Override
	public KeyHandle getKeyHandle(int nKeyFlag) throws JseException {
		Object[] args=convertArgument(new Object[]{null});
		PKI_DATA.ByReference pPki_hKey=(PKI_DATA.ByReference) args[0];
		pPki_hKey.size = 16;
		pPki_hKey.value = new Memory(pPki_hKey.size);
		JudgeArguments(pPki_hKey);
		
		int ret = getSmesInstance().SMS_GetKeyHandle(getDeviceHandle(),nKeyFlag,pPki_hKey);
		JudgeRet(ret);
		
		JudgeArguments(pPki_hKey);
		return new KeyHandle(SystemHelper.PKIDATA2ByteArray(pPki_hKey));
	}
	/**
	 * Passes the certificate bytes raw, not as PKI_DATA, with the 1 MiB block and in/out length
	 * handling of ECCPub_der2Ref; no device handle is used.
	 */
	@Override
	public PublicKey getPubkeyFromBase64Cert(Cert pCert) throws JseException {
		JudgeArguments(pCert);
		byte[] cert=pCert.getData();
		Pointer pPubkey=getMaxMemory();
		IntByReference pubLen=new IntByReference(0x100000);
		
		JudgeArguments(cert);
		
		int ret = getSmesInstance().SMS_GetPubkeyFromBase64Cert(cert, cert.length, pPubkey, pubLen);
		JudgeRet(ret);
		return new PublicKey(pPubkey.getByteArray(0, pubLen.getValue()));
	}
	/**
	 * getXFromCert in CERT_PUBLICKEY mode returns one buffer, which getPubkey copies into a
	 * PublicKey.
	 */
	@Override
	public PublicKey getPubkeyFromCert(Cert cert) throws JseException {
		PKI_DATA.ByReference[] rets=getXFromCert(cert,CertInfoType.CERT_PUBLICKEY);
		return getPubkey(rets[0]);
	}
	/**
	 * The serial number comes back as bytes in the first buffer and is decoded as GBK text.
	 */
	@Override
	public String getSnFromCert(Cert cert) throws JseException {
		PKI_DATA.ByReference[] rets=getXFromCert(cert,CertInfoType.CERT_SN);
		try {
			return new String(SystemHelper.PKIDATA2ByteArray(rets[0]),CODE_GBK);
		} catch (UnsupportedEncodingException e) {
			throw new JseException("string convert error");
		}
	}
	/**
	 * CERT_VALIDDATE fills two buffers, start then end. convertArgument turns each PKI_DATA into a
	 * byte array, and both are decoded as GBK and parsed by DateRegion. A parse failure becomes a
	 * JseException.
	 */
	@Override
	public DateRegion getValidDateFromCert(Cert cert) throws JseException {
		PKI_DATA.ByReference[] rets=getXFromCert(cert,CertInfoType.CERT_VALIDDATE);
		Object[] args=convertArgument(rets[0],rets[1]);
		String start=null,end=null;
		try {
			start = new String((byte[]) args[0],CODE_GBK);
			end = new String((byte[]) args[1],CODE_GBK);
		} catch (UnsupportedEncodingException e) {
			throw new JseException("string convert error");
		}
		try {
			return new DateRegion(start,end);
		} catch (ParseException e) {
			throw new JseException("date convert error");
		}
	}
	@Override
	public byte[] handleMailReceiverData(int encDevid, byte[] pSeed, Cert pReceiverCert, String pInFile, String pOutFile)
			throws JseException {
		throw new JseException("this api is not supported");
	}
	@Override
	public void handleMailSenderData(int encDevid, byte[] pSeed, String pInFile, String pOutFile) throws JseException {
		throw new JseException("this api is not supported");
	}
	/**
	 * One-shot HMAC through xDigest in Hmac mode with no key type, which selects SMS_HMAC.
	 */
	@Override
	public byte[] hmac(HmacKey key, byte[] indata) throws JseException {
		return xDigest(DigestType.Hmac, indata, key, null);
	}
	/**
	 * Ends an HMAC started by hmacInit, using the same final-step helper as digestFinal.
	 */
	@Override
	public byte[] hmacFinal(Context pContext, byte[] indata) throws JseException {
		return xDigestFinal(pContext, indata, DigestType.Hmac);
	}
	/**
	 * Passing the key as the varargs element makes xDigestInit call SMS_HMACInit instead of
	 * SMS_DigestInit.
	 */
	@Override
	public Context hmacInit(HmacKey key) throws JseException {
		return xDigestInit(key);
	}
	@Override
	public void hmacUpdate(Context pContext, byte[] indata) throws JseException {
		xDigestUpdate(pContext,indata, DigestType.Hmac);
	}
	/**
	 * keyType as the single varargs element makes xDigest choose SMS_HMAC_withKeyType.
	 */
	@Override
	public byte[] hmacWithKeyType(int keyType, HmacKey key, byte[] indata) throws JseException {
		return xDigest(DigestType.Hmac, indata, key, null,new int[] {keyType});
	}
	/**
	 * Stores a certificate of type nCertType on the device; the certificate is converted to a
	 * by-value PKI_DATA and checked first.
	 */
	@Override
	public void importCert(int nCertType, Cert cert) throws JseException {
		JudgeArguments(cert);
		Object[] args=convertArgument(cert);
		PKI_DATA.ByValue pki_cert=(PKI_DATA.ByValue) args[0];
		JudgeArguments(pki_cert);
		
		int ret = getSmesInstance().SMS_ImportCert(getDeviceHandle(), nCertType, pki_cert);
		JudgeRet(ret);
	}
	/**
	 * Imports an HMAC key and receives its handle in a 16-byte buffer.
	 */
	@Override
	public KeyHandle importHMACKey(int nKeyType, HmacKey key) throws JseException {
		JudgeArguments(key);
		Object[] args=convertArgument(key,null);
		PKI_DATA.ByValue wrappedKey = (PKI_DATA.ByValue) args[0];
	    PKI_DATA.ByReference pPki_hKey = (PKI_DATA.ByReference) args[1];
	    pPki_hKey.size = 16;
	    pPki_hKey.value = new Memory(pPki_hKey.size);
	    JudgeArguments(wrappedKey, pPki_hKey);
	    
	    int ret=getSmesInstance().SMS_ImportHMACKey(getDeviceHandle(), nKeyType, wrappedKey, pPki_hKey);
	    JudgeRet(ret);
	    
	    JudgeArguments(pPki_hKey);
	    return new KeyHandle(SystemHelper.PKIDATA2ByteArray(pPki_hKey));
	}
	/**
	 * Passes pkiProt as a Key, one of the two protection types xImportPrivkey accepts.
	 */
	@Override
	public KeyHandle importPrivkey(PrivateKey pkiPriv, int nKeyType, int nProtAlgType, Key pkiProt)
			throws JseException {
		return xImportPrivkey(pkiPriv, nKeyType, nProtAlgType, pkiProt);
	}
	/**
	 * The handle output is an empty ByReference with no buffer allocated before the call; its
	 * filled bytes become the KeyHandle.
	 */
	@Override
	public KeyHandle importPubkey(int nKeyType, PublicKey pk) throws JseException {
		JudgeArguments(pk);
		Object[] args=convertArgument(pk,null);
		PKI_DATA.ByValue pkPki=(PKI_DATA.ByValue) args[0];
		PKI_DATA.ByReference keyHandlePki=(PKI_DATA.ByReference) args[1];
		
		JudgeArguments(pkPki,keyHandlePki);
		
		int ret=getSmesInstance().SMS_ImportPubkey(getDeviceHandle(), nKeyType, pkPki, keyHandlePki);
		JudgeRet(ret);
		
		JudgeArguments(keyHandlePki);
		return new KeyHandle(SystemHelper.PKIDATA2ByteArray(keyHandlePki));
	}
	/**
	 * Library-wide setup that needs no device handle.
	 */
	@Override
	protected void _initialize() throws JseException {
		int ret=getSmesInstance().SMS_Initlize();
		JudgeRet(ret);
	}
	/**
	 * Any nonzero status means false; no exception is thrown and no error description is looked
	 * up.
	 */
	@Override
	public boolean isDevIn(int devId) throws JseException {
		int ret=getSmesInstance().SMS_IsDevIn(devId);
		if (ret!=0) return false;
		return true;
	}
	/**
	 * Logs in with a PIN passed by value as PKI_DATA.
	 */
	@Override
	protected void _loginDevice(byte[] pinData) throws JseException {
		JudgeArguments(pinData);
		Object[] args=convertArgument(new Object[]{pinData});
		PKI_DATA.ByValue pinPkiData = (PKI_DATA.ByValue) args[0];
		JudgeArguments(pinPkiData);
		
		int ret=getSmesInstance().SMS_LoginDevice(getDeviceHandle(),pinPkiData);
		JudgeRet(ret);
	}
	/**
	 * Logs in to a named application; both the name and the PIN are passed as by-value PKI_DATA.
	 */
	@Override
	protected void _loginDevice_withApp(byte[] pkiAppName, byte[] pkiPin) throws JseException {
		JudgeArguments(pkiAppName,pkiPin);
		Object[] args=convertArgument(pkiAppName,pkiPin);
		PKI_DATA.ByValue AppNamePkiData = (PKI_DATA.ByValue) args[0];
		PKI_DATA.ByValue pinPkiData = (PKI_DATA.ByValue) args[1];
		
		JudgeArguments(AppNamePkiData,pinPkiData);
		
		int ret=getSmesInstance().SMS_LoginDevice_withApp(getDeviceHandle(),AppNamePkiData,pinPkiData);
		JudgeRet(ret);
	}
	/**
	 * The container name is encoded with the platform default charset by getBytes(), not GBK. The
	 * name and PIN are passed as raw arrays with explicit lengths instead of PKI_DATA.
	 */
	@Override
	protected void _loginUsbKey(String container, byte[] pin) throws JseException {
		JudgeArguments(container,pin);
		byte[] containerData = container.getBytes();
		int ret = getSmesInstance().SMS_LoginUsbKey(getDeviceHandle(), containerData, containerData.length, pin, pin.length);
		JudgeRet(ret);
	}
	/**
	 * Both PINs are converted to by-value PKI_DATA in argument order, old then new.
	 */
	@Override
	public void modifyPin(byte[] oldPin, byte[] newPin) throws JseException {
		JudgeArguments(oldPin,newPin);
		Object[] args=convertArgument(oldPin,newPin);
		PKI_DATA.ByValue oldpinData = (PKI_DATA.ByValue) args[0];
		PKI_DATA.ByValue  newpinData = (PKI_DATA.ByValue) args[1];
		int ret=getSmesInstance().SMS_ModifyPin(getDeviceHandle(),oldpinData,newpinData);
		JudgeRet(ret);
	}
	@Override
	public void mountPin(byte[] pin) throws JseException {
		throw new JseException("this api is not supported");
	}
	/**
	 * Opens only when no handle is held, so a second call while open does nothing, even with
	 * another devId. On failure the message carries the raw status with no getErrorDesc lookup,
	 * and the field stays null.
	 */
	@Override
	protected void _openDevice(int devId) throws JseException {
		if (deviceHandle==null){
			PointerByReference ppDevice=new PointerByReference();
			
			int ret=getSmesInstance().SMS_OpenDevice(devId, ppDevice);
			if (ret!=0) throw new JseException("打开设备失败:"+ret);
			deviceHandle=ppDevice.getValue();
		}
	}
	/**
	 * Sets an algorithm by type and OID bytes; the OID goes across as by-value PKI_DATA.
	 */
	@Override
	public void setAlg(int setalgType, byte[] pkiOid) throws JseException {
		JudgeArguments(pkiOid);
		Object[] args=convertArgument(new Object[]{pkiOid});
		PKI_DATA.ByValue pki_oid = (PKI_DATA.ByValue) args[0];JudgeArguments(pki_oid);
		
		int ret=getSmesInstance().SMS_SetAlg(getDeviceHandle(), setalgType, pki_oid);
		JudgeRet(ret);
	}
	/**
	 * One-shot signature with the device's key through xDigest in Signature mode with no key type.
	 */
	@Override
	public byte[] signature(byte[] inData) throws JseException {
		return xDigest(DigestType.Signature, inData,null,null);
	}
	/**
	 * The key type as the single varargs element makes xDigest call SMS_Signture_withKeyType.
	 */
	@Override
	public byte[] signature_withKeyType(int nTypeFlage, byte[] inData) throws JseException {
		return xDigest(DigestType.Signature, inData,null,null, new int[] {nTypeFlage});
	}
	/**
	 * The only caller of xDigest in SignatureForCA mode, and it always passes nKeyType as a
	 * varargs element, which that branch reads without a length check.
	 */
	@Override
	public byte[] signtureForCA(int nKeyType, PublicKey pk, byte[] inData) throws JseException {
		return xDigest(DigestType.SignatureForCA,inData,null,pk,new int[] {nKeyType});
	}
	/**
	 * Signs with a protected private key supplied by the caller. The structures are built directly
	 * instead of through convertArgument, and the result is copied from a fixed 2048-byte buffer
	 * with PKIByRefer2ByteArray.
	 */
	@Override
	public byte[] signture_withPriv(PrivateKey pkiPriv, int nProtAlgType, Key pkiProt, byte[] inData)
			throws JseException {
		JudgeArguments(pkiPriv,pkiProt,inData);
		PKI_DATA.ByValue inD = SystemHelper.byteArray2PKIByValue(inData);
	    PKI_DATA.ByValue priv = SystemHelper.byteArray2PKIByValue(pkiPriv.getData());
	    PKI_DATA.ByValue prot = SystemHelper.byteArray2PKIByValue(pkiProt.getData());
		PKI_DATA.ByReference pOutData = new PKI_DATA.ByReference();
		pOutData.size = 2048;
		pOutData.value = new Memory(pOutData.size);

		int ret = getSmesInstance().SMS_Signture_withPriv(getDeviceHandle(), priv, nProtAlgType, prot,inD,pOutData);
		JudgeRet(ret);
		return SystemHelper.PKIByRefer2ByteArray(pOutData);
	}
	/**
	 * One-shot decryption through xSymEncDec, which sizes its output with a two-call pattern.
	 */
	@Override
	public byte[] symDecrypt(SymKey symKey, byte[] indata) throws JseException {
		return xSymEncDec(EncDecType.Dec,symKey,indata);
	}
	/**
	 * Final step of a decryption; symInfo must come from symDecyrptInit.
	 */
	@Override
	public byte[] symDecryptFinal(SymContext symInfo, byte[] indata) throws JseException {
		return xEncDecUpateFinal(EncDecType.DecFinal,symInfo,indata);
	}
	/**
	 * Middle step of a decryption; call it any number of times between symDecyrptInit and
	 * symDecryptFinal with the same symInfo.
	 */
	@Override
	public byte[] symDecryptUpate(SymContext symInfo, byte[] indata) throws JseException {
		return xEncDecUpateFinal(EncDecType.DecUpdate,symInfo,indata);
	}
	@Override
	public SymContext symDecyrptInit(SymKey symkey) throws JseException {
		return xEncDecInit(EncDecType.Dec, symkey);
	}
	/**
	 * One-shot encryption through xSymEncDec.
	 */
	@Override
	public byte[] symEncrypt(SymKey symKey, byte[] indata) throws JseException {
		return xSymEncDec(EncDecType.Enc,symKey,indata);
	}
	@Override
	public byte[] symEncryptFinal(SymContext symInfo, byte[] indata) throws JseException {
		return xEncDecUpateFinal(EncDecType.EncFinal,symInfo,indata);
	}
	/**
	 * Starts an encryption; the returned SymContext carries the key handle and context that the
	 * update and final calls need.
	 */
	@Override
	public SymContext symEncryptInit(SymKey symkey) throws JseException {
		return xEncDecInit(EncDecType.Enc, symkey);
	}
	@Override
	public byte[] symEncryptUpate(SymContext symInfo, byte[] indata) throws JseException {
		return xEncDecUpateFinal(EncDecType.EncUpdate,symInfo,indata);
	}
	/**
	 * With no key code, xTranKey calls SMS_TranKey instead of the key-code variant.
	 */
	@Override
	public SymKey tranKey(Key transferingKey, SymKey key) throws JseException {
		return xTranKey(transferingKey, key);
	}
	/**
	 * Re-protects a private key from oldProtKey to newProtKey; the device returns a handle through
	 * an empty ByReference.
	 */
	@Override
	public KeyHandle tranPrivKey(Key oldProtKey, PrivateKey key, Key newProtKey) throws JseException {
		JudgeArguments(oldProtKey, key, newProtKey);
		Object[] args=convertArgument(oldProtKey,key,newProtKey,null);
		PKI_DATA.ByValue oldProtKeyPki=(PKI_DATA.ByValue) args[0];
		PKI_DATA.ByValue keyPki=(PKI_DATA.ByValue) args[1];
		PKI_DATA.ByValue newProtKeyPki=(PKI_DATA.ByValue) args[2];
		PKI_DATA.ByReference keyHandlPki=(PKI_DATA.ByReference) args[3];
		JudgeArguments(oldProtKeyPki, keyPki,newProtKeyPki,keyHandlPki);
		
		int ret = getSmesInstance().SMS_TranPrivKey(getDeviceHandle(), oldProtKeyPki,keyPki, newProtKeyPki,keyHandlPki);
		JudgeRet(ret);
		JudgeArguments(keyHandlPki);
		return new KeyHandle(SystemHelper.PKIDATA2ByteArray(keyHandlPki));
	}
	/**
	 * Returns true when the native status is 0; any failure throws from JudgeRet, so false is
	 * never returned.
	 */
	@Override
	public boolean verify(PublicKey pubKey, byte[] srcData, byte[] sign) throws JseException {
		JudgeArguments(pubKey,srcData,sign);
		Object[] args=convertArgument(pubKey,srcData,sign);
		PKI_DATA.ByValue pubKeyPki = (PKI_DATA.ByValue) args[0];
		PKI_DATA.ByValue srcDataPki = (PKI_DATA.ByValue) args[1];
		PKI_DATA.ByValue signPki = (PKI_DATA.ByValue) args[2];
		JudgeArguments(pubKeyPki,srcDataPki,signPki);
		
		int ret=getSmesInstance().SMS_Verify(getDeviceHandle(), pubKeyPki, srcDataPki, signPki);
		JudgeRet(ret);
		return true;
	}
	/**
	 * Checks a CA root certificate on the device; success is true and failure throws.
	 */
	@Override
	public boolean verifyCARootCert(Cert cert) throws JseException {
		JudgeArguments(cert);
		Object[] args=convertArgument(cert);
		PKI_DATA.ByValue certPki = (PKI_DATA.ByValue) args[0];JudgeArguments(certPki);
		
		int ret=getSmesInstance().SMS_VerifyCARootCert(getDeviceHandle(), certPki);
		JudgeRet(ret);
		return true;
	}
	/**
	 * All three inputs must be non-null; success returns true and any failure throws.
	 */
	@Override
	public boolean verifyCert(Cert cert, Chain chain, CRL crl) throws JseException {
		JudgeArguments(cert,chain,crl);
		Object[] args=convertArgument(cert,chain,crl);
		PKI_DATA.ByValue certPki = (PKI_DATA.ByValue) args[0];
		PKI_DATA.ByValue chainPki = (PKI_DATA.ByValue) args[1];
		PKI_DATA.ByValue crlPki = (PKI_DATA.ByValue) args[2];
		JudgeArguments(certPki,chainPki,crlPki);
		
		int ret=getSmesInstance().SMS_VerifyCert(getDeviceHandle(), certPki, chainPki, crlPki);
		JudgeRet(ret);
		return true;
	}
	
	/**
	 * Throws the unchecked NullPointerException instead of JseException when no device is open.
	 */
	private Pointer getDeviceHandle(){
		if (deviceHandle==null) throw new NullPointerException("DeviceHandle is null, please call OpenDevice method");
		return deviceHandle;
	}
	/**
	 * Allocates a fresh 1 MiB (1,048,576-byte) native block on each call; JNA frees it once the
	 * Memory object is collected.
	 */
	private Pointer getMaxMemory() {
		return new Memory(0x100000);
	}
	/**
	 * Wraps the two handle buffers as library Pointers and the public key buffer as a PublicKey.
	 * It then adds the long-term public key from exportPubkey(keyUsage), which needs the open
	 * device.
	 */
	private ExchKeyParam getExchangeKeyData(
			PKI_DATA.ByReference pPki_hTmpPub, PKI_DATA.ByReference pPki_hTmpPriv,
			PKI_DATA.ByReference pPki_tmpPub, int keyUsage) throws JseException {
		ArgumentsUtil.JudgePkiDatas(pPki_hTmpPub,pPki_hTmpPriv,pPki_tmpPub);
		
		com.brineza.jseapi.base.data.ptr.Pointer hTmpPub=new com.brineza.jseapi.base.data.ptr.Pointer(SystemHelper.PKIDATA2ByteArray(pPki_hTmpPub));
		com.brineza.jseapi.base.data.ptr.Pointer hTmpPriv=new com.brineza.jseapi.base.data.ptr.Pointer(SystemHelper.PKIDATA2ByteArray(pPki_hTmpPriv));
		PublicKey tmpPub=new PublicKey(SystemHelper.PKIDATA2ByteArray(pPki_tmpPub));
		return new ExchKeyParam(hTmpPub,hTmpPriv,tmpPub,exportPubkey(keyUsage));
	}
	/**
	 * Any nonzero status becomes a JseException built from getErrorDesc(ret) and the code; if that
	 * lookup itself fails, its exception is thrown instead.
	 */
	private void JudgeRet(int ret) throws JseException {
		if (ret!=0) throw new JseException(JseErrorStrings.format(getErrorDesc(ret),ret));
	}
	/**
	 * Maps each argument by runtime type. A byte array becomes a by-value PKI_DATA and null
	 * becomes an empty output ByReference. Context and KeyHandle become JNA Pointers, other Data
	 * or library Pointer values go through brinezaObject2PKIDATA, a JNA Pointer becomes a library
	 * Pointer, and a PKI_DATA becomes a byte array. Any other type leaves null in its slot.
	 * KeyHandle is a library Pointer (KAAExchangeKey returns one as such), so the
	 * Context/KeyHandle test must stay ahead of the Data/Pointer test.
	 */
	private Object[] convertArgument(Object...args){
		Object[] rets=new Object[args.length];
		for(int i=0;i<args.length;i++){
			Object arg=args[i];
			if (arg instanceof byte[]) 
				rets[i]=SystemHelper.byteArray2PKIByValue((byte[]) arg);
			else if (arg == null) 
				rets[i]=new PKI_DATA.ByReference();
			else if ((arg instanceof Context) || (arg instanceof KeyHandle)) 
				rets[i]=SystemHelper.BrinezaPointer2JnaPointer((com.brineza.jseapi.base.data.ptr.Pointer) arg);
			else if ((arg instanceof Data) || (arg instanceof com.brineza.jseapi.base.data.ptr.Pointer)) 
				rets[i]=SystemHelper.brinezaObject2PKIDATA(arg);
			else if (arg instanceof Pointer)
				rets[i]=SystemHelper.JnaPointer2BrinezaPointer((Pointer) arg);
			else if (arg instanceof PKI_DATA)
				rets[i]=SystemHelper.PKIDATA2ByteArray((PKI_DATA) arg);
		}
		return rets;
	}
	/**
	 * By-value PKI_DATA structures go through JudgePkiDatas; everything else, including
	 * by-reference outputs, only gets a null check.
	 */
	private void JudgeArguments(Object ...args) {
		for(int i=0;i<args.length;i++){
			if (args[i] instanceof PKI_DATA.ByValue) ArgumentsUtil.JudgePkiDatas((PKI_DATA) args[i]);
			else ArgumentsUtil.JudgeArgumentsIsNull(args[i]);
		}
	}
	/**
	 * Copies the public and private output buffers into key objects; both must convert to non-null
	 * bytes.
	 */
	private KeyPair getKeyPair(PKI_DATA.ByReference pub, PKI_DATA.ByReference priv) {
		PublicKey publicKey = getPubkey(pub);
		PrivateKey privateKey = getPrivkey(priv);
		
		return new KeyPair(publicKey, privateKey);
	}
	private SymKey _getKey(PKI_DATA.ByReference keyPki){
		byte[] keyBytes=pKIDATARef2Bytes(keyPki);
		
		return new SymKey(keyBytes);
	}
	private PublicKey getPubkey(PKI_DATA.ByReference keyPki) {
		byte[] keyBytes=pKIDATARef2Bytes(keyPki);
		
		return new PublicKey(keyBytes);
	}
	private PrivateKey getPrivkey(PKI_DATA.ByReference keyPki) {
		byte[] keyBytes=pKIDATARef2Bytes(keyPki);
		
		return new PrivateKey(keyBytes);
	}
	/**
	 * Uses convertArgument's PKI_DATA branch to copy the native buffer into a byte array, then
	 * rejects a null result.
	 */
	private byte[] pKIDATARef2Bytes(PKI_DATA.ByReference keyPki){
		Object[] args=convertArgument(keyPki);
		byte[] keyBytes=(byte[]) args[0];JudgeArguments(new Object[]{keyBytes});
		return keyBytes;
	}
	/**
	 * Every native call goes through this shared JNA proxy.
	 */
	private SmesInterface getSmesInstance() {
		return SmesInterface.INSTANCE;
	}
	/**
	 * Selects which certificate field getXFromCert asks for.
	 */
	private enum CertInfoType 	{CERT_DN,CERT_SN,CERT_PUBLICKEY,CERT_VALIDDATE}
	/**
	 * Two 0x800-byte (2048) buffers are allocated for every type, but only CERT_VALIDDATE fills
	 * the second. The returned array has one element, or two (start then end) for validity dates,
	 * and a failing status throws through JudgeRet.
	 */
	private PKI_DATA.ByReference [] getXFromCert(Cert cert,CertInfoType type) throws JseException {
		JudgeArguments(cert);
		Object[] args=convertArgument(cert,null,null);
		PKI_DATA.ByValue pCert=(PKI_DATA.ByValue) args[0];
		PKI_DATA.ByReference pki1=(PKI_DATA.ByReference) args[1];pki1.size=0x800;pki1.value=new Memory(pki1.size);
		PKI_DATA.ByReference pki2=(PKI_DATA.ByReference) args[2];pki2.size=0x800;pki2.value=new Memory(pki2.size);
		
		JudgeArguments(pCert,pki1,pki2);
		
		int ret=-1;
		switch (type) {
		case CERT_DN:
			PKI_DATA.ByReference [] pkis= new PKI_DATA.ByReference[1];
			ret=getSmesInstance().SMS_GetDnFromCert(pCert, pki1);
			JudgeRet(ret);
			pkis[0]=pki1;
			return pkis;
		case CERT_SN:
			pkis= new PKI_DATA.ByReference[1];
			ret=getSmesInstance().SMS_GetSnFromCert(pCert, pki1);
			JudgeRet(ret);
			pkis[0]=pki1;
			return pkis;
		case CERT_PUBLICKEY:
			pkis= new PKI_DATA.ByReference[1];
			ret=getSmesInstance().SMS_GetPubkeyFromCert(pCert, pki1);
			JudgeRet(ret);
			pkis[0]=pki1;
			return pkis;
		case CERT_VALIDDATE:
			pkis= new PKI_DATA.ByReference[2];
			ret=getSmesInstance().SMS_GetValidDateFromCert(pCert, pki1, pki2);
			JudgeRet(ret);
			pkis[0]=pki1;
			pkis[1]=pki2;
			return pkis;
		default:
			throw new IllegalArgumentException();
		}
	}
	/**
	 * xDigest handles all four modes, while xDigestUpdate and xDigestFinal accept only Digest and
	 * Hmac and throw IllegalArgumentException for the rest.
	 */
	private enum DigestType{Digest,Hmac,Signature,SignatureForCA}
	/**
	 * Shared final step for digest and HMAC. The context becomes a JNA Pointer through
	 * convertArgument, the last chunk is passed by value, and the result lands in a 0x400-byte
	 * (1024) buffer.
	 */
	private  byte[] xDigestFinal(Context context, byte[] indata,DigestType type) throws JseException {
		JudgeArguments(context, indata);
		Object[] args=convertArgument(context,indata,null);
		Pointer contextPointer=(Pointer) args[0];
		PKI_DATA.ByValue indataPki = (PKI_DATA.ByValue) args[1];
		PKI_DATA.ByReference outDataPki = (PKI_DATA.ByReference) args[2];
		outDataPki.size = 0x400;  outDataPki.value = new Memory(outDataPki.size);
		JudgeArguments(contextPointer, indataPki, outDataPki);
		
		int ret=-1;
		switch (type) {
		case Digest:
			ret=getSmesInstance().SMS_DigestFinal(getDeviceHandle(), contextPointer, indataPki, outDataPki);
			break;
		case Hmac:
			ret=getSmesInstance().SMS_HMACFinal(getDeviceHandle(), contextPointer, indataPki, outDataPki);
			break;
		default:
			throw new IllegalArgumentException();
		}
		JudgeRet(ret);
		
		return SystemHelper.PKIDATA2ByteArray(outDataPki);
	}
	/**
	 * No argument starts a plain digest; one or more keys start an HMAC with only the first key
	 * used. The native context comes back through ppContext and is wrapped as a Context for the
	 * update and final calls.
	 */
	private  Context xDigestInit(HmacKey ...hmackeys) throws JseException {
		PointerByReference ppContext=new PointerByReference();
		int ret=-1;
		if (hmackeys.length==0) ret = getSmesInstance().SMS_DigestInit(getDeviceHandle(), ppContext);
		else {
			HmacKey hmacKey = hmackeys[0];JudgeArguments(hmacKey); 
			Object[] args=convertArgument(hmacKey);
			PKI_DATA.ByValue  key = (PKI_DATA.ByValue) args[0];JudgeArguments (key);
			
			ret = getSmesInstance().SMS_HMACInit (getDeviceHandle(), key, ppContext);
		}
		JudgeRet(ret);
		return new Context(SystemHelper.JnaPointer2BrinezaPointer(ppContext.getPointer()).getPeer());
	}
	/**
	 * Feeds one chunk into a running digest or HMAC; the context must be the one its Init call
	 * returned, and nothing is returned.
	 */
	private  void xDigestUpdate(Context context, byte[] indata,DigestType type) throws JseException {
		JudgeArguments(context, indata);  
		Object[] args=convertArgument(context,indata,null);
		Pointer contextPointer=(Pointer) args[0];
		PKI_DATA.ByValue indataPki = (PKI_DATA.ByValue) args[1];
		JudgeArguments(contextPointer,indataPki);
		
		int ret=-1;
		switch (type) {
		case Digest:
			ret=getSmesInstance().SMS_DigestUpdate(getDeviceHandle(), contextPointer, indataPki);
			break;
		case Hmac:
			ret=getSmesInstance().SMS_HMACUpdate(getDeviceHandle(), contextPointer, indataPki);
			break;
		default:
			throw new IllegalArgumentException();
		}
		JudgeRet(ret);
	}
	/**
	 * One-shot digest, HMAC or signature into a shared 512-byte output buffer. An empty keyTypes
	 * selects the plain native call and otherwise only keyTypes[0] is used. key is read only in
	 * Hmac mode and pk only in SignatureForCA mode.
	 */
	private  byte[] xDigest(DigestType type,byte[] indata,HmacKey key,PublicKey pk,int ...keyTypes) throws JseException {
		JudgeArguments(indata);
		Object[] args = convertArgument(indata,null);
		PKI_DATA.ByValue indataPki = (PKI_DATA.ByValue) args[0];
		PKI_DATA.ByReference outdata = (PKI_DATA.ByReference) args[1];
		
		outdata.value=new Memory(512);outdata.size=512;
		
		JudgeArguments(indataPki,outdata);
		
		int ret=-1;
		switch (type) {
		case Digest:
			ret=getSmesInstance().SMS_Digest(getDeviceHandle(), indataPki, outdata);
			break;
		case Hmac:
			JudgeArguments(key);
			Object[] hmacKeyArgs=convertArgument(key);
			PKI_DATA.ByValue hmacKey = (PKI_DATA.ByValue) hmacKeyArgs[0];JudgeArguments(hmacKey);
			if (keyTypes.length==0) 
				ret=getSmesInstance().SMS_HMAC(getDeviceHandle(), hmacKey, indataPki, outdata);
			else{
				int keyType=keyTypes[0];
				ret=getSmesInstance().SMS_HMAC_withKeyType(getDeviceHandle(), keyType,hmacKey, indataPki, outdata);
			}
			break;
		case Signature:
			if (keyTypes.length==0) 
				ret=getSmesInstance().SMS_Signture(getDeviceHandle(),indataPki, outdata);
			else{
				int keyType=keyTypes[0];
				ret=getSmesInstance().SMS_Signture_withKeyType(getDeviceHandle(), keyType, indataPki, outdata);
			}
			break;
		case SignatureForCA:
			JudgeArguments(pk);
			Object[] pubkeyArgs=convertArgument(pk);
			PKI_DATA.ByValue pubkey=(PKI_DATA.ByValue) pubkeyArgs[0];JudgeArguments(pubkey);
			// SignatureForCA needs at least one key type; signtureForCA always supplies it.
			int keyType=keyTypes[0];
			ret=getSmesInstance().SMS_SigntureForCA(getDeviceHandle(), keyType, pubkey, indataPki, outdata);
			break;
		default:
			throw new IllegalArgumentException();
		}
		JudgeRet(ret);
		
		return SystemHelper.PKIDATA2ByteArray(outdata);
	}
	/**
	 * prot must be a library Pointer or a Key, or IllegalArgumentException is thrown before any
	 * native call. Both kinds are converted with brinezaObject2PKIDATA, and the new handle comes
	 * back through an empty ByReference.
	 */
	private  KeyHandle xImportPrivkey(PrivateKey pkiPriv, int nKeyType, int nProtAlgType, Object prot) throws JseException {
		if (!(prot instanceof com.brineza.jseapi.base.data.ptr.Pointer)) {
			if(!(prot instanceof Key)) throw new IllegalArgumentException();
		}
		JudgeArguments(pkiPriv);
		PKI_DATA.ByValue privPki=SystemHelper.byteArray2PKIByValue(pkiPriv.getData());
		PKI_DATA.ByValue protPki=SystemHelper.brinezaObject2PKIDATA(prot);
		PKI_DATA.ByReference keyHandlePki=new PKI_DATA.ByReference();
		JudgeArguments(privPki,protPki);
		
		int ret=getSmesInstance().SMS_ImportPrivkey(getDeviceHandle(),privPki,nKeyType,nProtAlgType,protPki,keyHandlePki);
		JudgeRet(ret);
		
		JudgeArguments(keyHandlePki);
		return new KeyHandle(SystemHelper.PKIDATA2ByteArray(keyHandlePki));
	}
	/**
	 * Encrypts or decrypts in one call with the two-call pattern. The first native call reports
	 * the output size in outdata.size and is checked before a buffer of that size is allocated for
	 * the second call. Both calls use the same input.
	 */
	private  byte[] xSymEncDec(EncDecType type,SymKey symKey,byte[] indata) throws JseException {
		JudgeArguments(symKey,indata);
		Object[] args=convertArgument(symKey,indata,null);
		PKI_DATA.ByValue symKeyPki = (PKI_DATA.ByValue) args[0];
		PKI_DATA.ByValue indataPki = (PKI_DATA.ByValue) args[1];
		PKI_DATA.ByReference outdata = (PKI_DATA.ByReference) args[2];
		JudgeArguments(symKeyPki,indataPki,outdata);
		
		int ret=-1;
		switch (type) {
		case Enc:
			ret=getSmesInstance().SMS_SymEncrypt(getDeviceHandle(), symKeyPki, indataPki, outdata);
			JudgeRet(ret);
			outdata.value=new Memory(outdata.size);
			ret=getSmesInstance().SMS_SymEncrypt(getDeviceHandle(), symKeyPki, indataPki, outdata);
			break;
		case Dec:
			ret=getSmesInstance().SMS_SymDecrypt(getDeviceHandle(), symKeyPki, indataPki, outdata);
			JudgeRet(ret);
			outdata.value=new Memory(outdata.size);
			ret=getSmesInstance().SMS_SymDecrypt(getDeviceHandle(), symKeyPki, indataPki, outdata);
			break;
		default:
			throw new IllegalArgumentException();
		}
		
		JudgeRet(ret);
		
		JudgeArguments(outdata);
		return SystemHelper.PKIDATA2ByteArray(outdata);
	}
	/**
	 * Enc and Dec drive xSymEncDec and xEncDecInit; the four Update and Final values drive
	 * xEncDecUpateFinal.
	 */
	private enum EncDecType{Enc,EncUpdate,EncFinal,Dec,DecUpdate,DecFinal}
	/**
	 * Starts a streaming encryption or decryption. The native side returns a key handle and a
	 * context through two PointerByReference cells, and both are needed later by every update and
	 * final call.
	 */
	private SymContext xEncDecInit(EncDecType type, SymKey key) throws JseException {
		JudgeArguments(key);
		Object[] args = convertArgument(key,null);
		PKI_DATA.ByValue keyPki = (PKI_DATA.ByValue) args[0];
		PKI_DATA.ByReference outdata = (PKI_DATA.ByReference) args[1];
		JudgeArguments(keyPki, outdata);
		PointerByReference pphSymkey = new PointerByReference(),ppContext = new PointerByReference();
		
		int ret=-1;
		switch (type) {
		case Enc:
			ret=getSmesInstance().SMS_SymEncryptInit(getDeviceHandle(), keyPki, pphSymkey, ppContext);
			break;
		case Dec:
			ret=getSmesInstance().SMS_SymDecyrptInit(getDeviceHandle(), keyPki, pphSymkey, ppContext);
			break;
		default:
			throw new IllegalArgumentException();
		}
		JudgeRet(ret);
		
		// Each cell's stored value is read as a native long and kept as a plain number inside
		// KeyHandle and Context; convertArgument turns them back into JNA Pointers later.
		KeyHandle keyHandle = new KeyHandle(pphSymkey.getPointer().getNativeLong(0).longValue());
		Context context = new Context(ppContext.getPointer().getNativeLong(0).longValue());
		return new SymContext(keyHandle, context);
	}
	/**
	 * One update or final step of a stream. The output buffer is the input length plus 32 bytes,
	 * so a 100-byte chunk gets a 132-byte buffer.
	 */
	private  byte[] xEncDecUpateFinal(EncDecType type,SymContext symInfo,byte[] indata) throws JseException {
		JudgeArguments(symInfo, symInfo.getContext(), symInfo.getSymKeyHandle(), indata);
		Context context = symInfo.getContext();
		KeyHandle keyHandle = symInfo.getSymKeyHandle();
		
		// Context and KeyHandle hit convertArgument's pointer branch and become JNA Pointers;
		// indata and the null output become PKI_DATA.
		Object[] args=convertArgument(context,keyHandle,indata,null);
		Pointer contextPointer=(Pointer) args[0];
		Pointer keyHandlePointer=(Pointer) args[1];
		PKI_DATA.ByValue indataPki = (PKI_DATA.ByValue) args[2];
		PKI_DATA.ByReference outdataPki = (PKI_DATA.ByReference) args[3];
		outdataPki.size = indata.length +32;  outdataPki.value = new Memory(outdataPki.size);
		
		JudgeArguments(contextPointer, keyHandlePointer, indataPki, outdataPki);
		
		int ret=-1;
		switch (type) {
		case EncUpdate:
			ret=getSmesInstance().SMS_SymEncryptUpate(getDeviceHandle(), keyHandlePointer, contextPointer, indataPki, outdataPki);
			break;
		case EncFinal:
			ret=getSmesInstance().SMS_SymEncryptFinal(getDeviceHandle(), keyHandlePointer, contextPointer, indataPki, outdataPki);
			break;
		case DecUpdate:
			ret=getSmesInstance().SMS_SymDecryptUpate(getDeviceHandle(), keyHandlePointer, contextPointer, indataPki, outdataPki);
			break;
		case DecFinal:
			ret=getSmesInstance().SMS_SymDecryptFinal(getDeviceHandle(), keyHandlePointer, contextPointer, indataPki, outdataPki);
			break;
		default:
			throw new IllegalArgumentException();
		}
		
		JudgeRet(ret);
		
		JudgeArguments(outdataPki);
		return SystemHelper.PKIDATA2ByteArray(outdataPki);
	}
	/**
	 * Wraps key under transferingKey into a 1024-byte buffer. An empty keyCodes selects
	 * SMS_TranKey and otherwise the first code goes to SMS_TranKey_withKeyCode. The result is
	 * returned as a SymKey.
	 */
	private  SymKey xTranKey(Key transferingKey, SymKey key, int ...keyCodes) throws JseException {
		JudgeArguments(transferingKey,key);
		Object[] args=convertArgument(transferingKey,key,null);
		PKI_DATA.ByValue transferingKeyPki=(PKI_DATA.ByValue) args[0];
		PKI_DATA.ByValue keyPki=(PKI_DATA.ByValue) args[1];
		PKI_DATA.ByReference wrappedKeyPki=(PKI_DATA.ByReference) args[2];
		wrappedKeyPki.size = 1024;
		wrappedKeyPki.value = new Memory(wrappedKeyPki.size);
		
		JudgeArguments(transferingKeyPki, keyPki,wrappedKeyPki);
		
		int ret=-1;
		if (keyCodes.length==0) ret = getSmesInstance().SMS_TranKey(getDeviceHandle(), transferingKeyPki, keyPki,wrappedKeyPki);
		else{
			int key_code=keyCodes[0];
			ret=getSmesInstance().SMS_TranKey_withKeyCode(getDeviceHandle(), transferingKeyPki, keyPki, key_code, wrappedKeyPki);
		}	
		JudgeRet(ret);
		
		JudgeArguments(wrappedKeyPki);
		return new SymKey(SystemHelper.PKIDATA2ByteArray(wrappedKeyPki));
	}
	/**
	 * Asymmetric decryption with the two-call pattern. The first native call reports the plaintext
	 * size, a buffer of that size is allocated, and the same call (plain, or with keyTypes[0])
	 * fills it.
	 */
	private  byte[] xAsymDec( byte[] indata, int ...keyTypes) throws JseException {
		JudgeArguments(indata);
		Object[] args=convertArgument(indata,null);
		PKI_DATA.ByValue indataPki = (PKI_DATA.ByValue) args[0];
		PKI_DATA.ByReference outdataPki = (PKI_DATA.ByReference) args[1];
		JudgeArguments(indataPki, outdataPki);

		int ret=-1;
		if (keyTypes.length==0) {
			ret=getSmesInstance().SMS_AsymDecrypt(getDeviceHandle(), indataPki, outdataPki);
			JudgeRet(ret);
			outdataPki.value=new Memory(outdataPki.size);
			ret=getSmesInstance().SMS_AsymDecrypt(getDeviceHandle(),indataPki, outdataPki);
		}else {
			int keyType=keyTypes[0];
			ret=getSmesInstance().SMS_AsymDecrypt_withKeyType(getDeviceHandle(), keyType, indataPki, outdataPki);
			JudgeRet(ret);
			outdataPki.value=new Memory(outdataPki.size);
			ret=getSmesInstance().SMS_AsymDecrypt_withKeyType(getDeviceHandle(), keyType, indataPki, outdataPki);
		}
		JudgeRet(ret);
		
		JudgeArguments(outdataPki);
		return SystemHelper.PKIDATA2ByteArray(outdataPki);
	}
	/**
	 * Fills a native certificate-request structure from an X509Name. Each non-null field is
	 * encoded as GBK and copied into the matching fixed array from index 0, and null fields keep
	 * the structure's initial contents. Any exception, such as an encoded value longer than its
	 * array, is rethrown as JseException with the same message.
	 */
	private SmesInterface.st_cert_req.ByReference x509ToCertReq(X509Name name) throws JseException {
        SmesInterface.st_cert_req.ByReference req=new SmesInterface.st_cert_req.ByReference();

        // fields 1..18: C, ST, L, O, OU, CN, MAIL, PMAIL, T, D, G, I, NAME, S, QUAL, STN, PW, ADD
        for(int i = 1; i<=18; i++){
            try {
            	byte[] data=null;
            	switch (i) {
            	case 1:
            		// Every case has the same shape and differs only in the source field and the
            		// target array.
            		if(name._C != null){
            			data = name._C.getBytes(CODE_GBK);
            			System.arraycopy(data, 0, req.C, 0, data.length);
            		}
            		break;
            	case 2:
		            if(name._ST != null){
		            	data = name._ST.getBytes(CODE_GBK);
		            	System.arraycopy(data, 0, req.ST, 0, data.length);
		            }
		            break;
            	case 3:
            		if(name._L != null){
            			data = name._L.getBytes(CODE_GBK);
            			System.arraycopy(data, 0, req.L, 0, data.length);
            		}
            		break;
            	case 4:
            		if(name._O != null){
            			data = name._O.getBytes(CODE_GBK);
            			System.arraycopy(data, 0, req.O, 0, data.length);
            		}
            		break;
            	case 5:
            		if(name._OU != null){
            			data = name._OU.getBytes(CODE_GBK);
            			System.arraycopy(data, 0, req.OU, 0, data.length);
            		}
            		break;
            	case 6:
            		if(name._CN != null){
            			data = name._CN.getBytes(CODE_GBK);
            			System.arraycopy(data, 0, req.CN, 0, data.length);
            		}
            		break;
            	case 7:
            		if(name._MAIL != null){
            			data = name._MAIL.getBytes(CODE_GBK);
            			System.arraycopy(data, 0, req.MAIL, 0, data.length);
            		}
            		break;
            	case 8:
            		if(name._PMAIL != null){
            			data = name._PMAIL.getBytes(CODE_GBK);
            			System.arraycopy(data, 0, req.PMAIL, 0, data.length);
            		}
            		break;
            	case 9:
            		if(name._T != null){
            			data = name._T.getBytes(CODE_GBK);
            			System.arraycopy(data, 0, req.T, 0, data.length);
            		}
            		break;
            	case 10:
            		if(name._D != null){
            			data = name._D.getBytes(CODE_GBK);
            			System.arraycopy(data, 0, req.D, 0, data.length);
            		}
            		break;
            	case 11:
            		if(name._G != null){
            			data = name._G.getBytes(CODE_GBK);
            			System.arraycopy(data, 0, req.G, 0, data.length);
            		}
            		break;
            	case 12:
            		if(name._I != null){
            			data = name._I.getBytes(CODE_GBK);
            			System.arraycopy(data, 0, req.I, 0, data.length);
            		}
            		break;
            	case 13:
            		if(name._NAME != null){
            			data = name._NAME.getBytes(CODE_GBK);
            			System.arraycopy(data, 0, req.NAME, 0, data.length);
            		}
            		break;
            	case 14:
            		if(name._S != null){
            			data = name._S.getBytes(CODE_GBK);
            			System.arraycopy(data, 0, req.S, 0, data.length);
            		}
            		break;
            	case 15:
            		if(name._QUAL != null){
            			data = name._QUAL.getBytes(CODE_GBK);
            			System.arraycopy(data, 0, req.QUAL, 0, data.length);
            		}
            		break;
            	case 16:
            		if(name._STN != null){
            			data = name._STN.getBytes(CODE_GBK);
            			System.arraycopy(data, 0, req.STN, 0, data.length);
            		}
            		break;
            	case 17:
            		if(name._PW != null){
            			data = name._PW.getBytes(CODE_GBK);
            			System.arraycopy(data, 0, req.PW, 0, data.length);
            		}
            		break;
            	case 18:
            		if(name._ADD != null){
            			data = name._ADD.getBytes(CODE_GBK);
            			System.arraycopy(data, 0, req.ADD, 0, data.length);
            		}
            		break;
            	default:
            		throw new JseException("not supportt this type");
            	}
            }catch(Exception e){throw new JseException(e.getMessage()); }
        }
        
        return req;
    }
	/**
	 * Builds a PKCS#10 request from name and pk. The name goes through x509ToCertReq, the public
	 * key is passed by value with nPubformat and bModuleLE, and the result is copied out of a
	 * fixed 2048-byte buffer.
	 */
	@Override
	public byte[] genP10(X509Name name, PublicKey pk,
			int nPubformat, int bModuleLE,int type) throws JseException {
		JudgeArguments(name,pk);
		
		SmesInterface.st_cert_req.ByReference certReq = x509ToCertReq(name);
		PKI_DATA.ByReference p10ByReference = new PKI_DATA.ByReference();
		
		p10ByReference.size = 2048;
		p10ByReference.value = new Memory(p10ByReference.size);
		int rst = getSmesInstance().SMS_GenP10(getDeviceHandle(),type, 
				certReq, SystemHelper.byteArray2PKIByValue(pk.getData()),
				nPubformat, bModuleLE, p10ByReference);
		JudgeRet(rst);
		return SystemHelper.PKIByRefer2ByteArray(p10ByReference);
	}
	/**
	 * Returns the format code that the native call writes into an IntByReference; no device handle
	 * is needed.
	 */
	@Override
	public int getCodeFormat() throws JseException {
		IntByReference format = new IntByReference();
		int ret = this.getSmesInstance().SMS_GetCodeFormat(format);
		JudgeRet(ret);
		return format.getValue();
	}
	/**
	 * Unlike verifyCert, there are no argument checks, and a nonzero status returns false instead
	 * of throwing. The date is converted with integer division, so 1,999 ms becomes 1.
	 */
	@Override
	public boolean verifyCertEx(Cert cert, Chain chain, CRL crl,Date date) throws JseException {
		PKI_DATA.ByValue pki_data_cert = SystemHelper.byteArray2PKIByValue(cert.getData());
		PKI_DATA.ByValue pki_data_ca = SystemHelper.byteArray2PKIByValue(chain.getData());
		PKI_DATA.ByValue pki_crl = SystemHelper.byteArray2PKIByValue(crl.getData());
		int rst = getSmesInstance().SMS_VerifyCertEx(getDeviceHandle(), pki_data_cert, pki_data_ca, pki_crl, (int)(date.getTime()/1000));
		/**
		 * 注，必须转换为UNIX时间戳秒数
		 */
		if (rst == 0) {
			return true;
		}
		return false;
	}
	/**
	 * Re-encrypts indata from oldSymkey to newSymkey in one call; the output buffer is the input
	 * length plus 16, so 64 bytes of input get an 80-byte buffer.
	 */
	@Override
	public byte[] symTransform(int transMode, SymKey oldSymkey, SymKey newSymkey, byte[] indata) throws JseException {
		JudgeArguments(oldSymkey, newSymkey, indata);
		PKI_DATA.ByValue pki_oldSymkey = SystemHelper.byteArray2PKIByValue(oldSymkey.getData());
		PKI_DATA.ByValue pki_newSymkey = SystemHelper.byteArray2PKIByValue(newSymkey.getData());
		PKI_DATA.ByValue pki_indata = SystemHelper.byteArray2PKIByValue(indata);
		PKI_DATA.ByReference pOutData = new PKI_DATA.ByReference();
		pOutData.size = indata.length +16;
		pOutData.value = new Memory(pOutData.size);
		int rst = getSmesInstance().SMS_SymTransform(getDevHandle(), transMode, pki_oldSymkey,
				pki_newSymkey, pki_indata, pOutData);
		JudgeRet(rst);
		return SystemHelper.PKIByRefer2ByteArray(pOutData);
	}
	/**
	 * Starts a streaming transform and returns two SymContexts, index 0 for the old key and index
	 * 1 for the new. symTransformUpdate and symTransformFinal read them in that order.
	 */
	@Override
	public SymContext[] symTransformInit(int transMode, SymKey oldSymkey, SymKey newSymkey) throws JseException {
		JudgeArguments(oldSymkey, newSymkey);
		PKI_DATA.ByValue pki_oldSymkey = SystemHelper.byteArray2PKIByValue(oldSymkey.getData());
		PKI_DATA.ByValue pki_newSymkey = SystemHelper.byteArray2PKIByValue(newSymkey.getData());

		SymContext[] contexts = new SymContext[2];

		PointerByReference pphOldSymKey = new PointerByReference();
		PointerByReference ppOldContext = new PointerByReference();
		PointerByReference pphNewSymKey = new PointerByReference();
		PointerByReference ppNewContext = new PointerByReference();
		int rst = getSmesInstance().SMS_SymTransformInit(getDevHandle(), transMode, pki_oldSymkey, pki_newSymkey,
				pphOldSymKey, ppOldContext, pphNewSymKey, ppNewContext);
		JudgeRet(rst);
		KeyHandle oldSymKeyHandle = new KeyHandle(pphOldSymKey.getPointer().getNativeLong(0).longValue());
		KeyHandle newSymKeyHandle = new KeyHandle(pphNewSymKey.getPointer().getNativeLong(0).longValue());
		Context oldContext = new Context(ppOldContext.getPointer().getNativeLong(0).longValue());
		Context newContext = new Context(ppNewContext.getPointer().getNativeLong(0).longValue());

		contexts[0] = new SymContext(oldSymKeyHandle, oldContext);
		contexts[1] = new SymContext(newSymKeyHandle, newContext);
		return contexts;
	}
	/**
	 * contexts must hold at least the two entries made by symTransformInit. Each handle and
	 * context becomes a JNA Pointer, and the output buffer is the chunk length plus 32.
	 */
	@Override
	public byte[] symTransformUpdate(SymContext[] contexts, byte[] indata) throws JseException {
		JudgeArguments(contexts, indata);
		
		Pointer phOldSymKey = SystemHelper.BrinezaPointer2JnaPointer(contexts[0].getSymKeyHandle());
		Pointer pOldContext = SystemHelper.BrinezaPointer2JnaPointer(contexts[0].getContext());
		Pointer phNewSymKey = SystemHelper.BrinezaPointer2JnaPointer(contexts[1].getSymKeyHandle());
		Pointer pNewContext = SystemHelper.BrinezaPointer2JnaPointer(contexts[1].getContext());
		PKI_DATA.ByValue pInData = SystemHelper.byteArray2PKIByValue(indata);
		PKI_DATA.ByReference pOutData = new PKI_DATA.ByReference();
		pOutData.size = indata.length + 32;
		pOutData.value = new Memory(pOutData.size);
		int rst = getSmesInstance().SMS_SymTransformUpdate(getDevHandle(), phOldSymKey,
				pOldContext, phNewSymKey,pNewContext, pInData,pOutData);
		JudgeRet(rst);
		JudgeArguments(pOutData);
		return SystemHelper.PKIByRefer2ByteArray(pOutData);
	}
	/**
	 * Last step of a transform, with the same context order and plus-32 output sizing as
	 * symTransformUpdate.
	 */
	@Override
	public byte[] symTransformFinal(SymContext[] contexts, byte[] inFinalData) throws JseException {
		JudgeArguments(contexts, inFinalData);
		Pointer phOldSymKey = SystemHelper.BrinezaPointer2JnaPointer(contexts[0].getSymKeyHandle());
		Pointer pOldContext = SystemHelper.BrinezaPointer2JnaPointer(contexts[0].getContext());
		Pointer phNewSymKey = SystemHelper.BrinezaPointer2JnaPointer(contexts[1].getSymKeyHandle());
		Pointer pNewContext = SystemHelper.BrinezaPointer2JnaPointer(contexts[1].getContext());
		PKI_DATA.ByValue pInData = SystemHelper.byteArray2PKIByValue(inFinalData);
		PKI_DATA.ByReference pOutData = new PKI_DATA.ByReference();
		pOutData.size = inFinalData.length + 32;
		pOutData.value = new Memory(pOutData.size);
		int rst = getSmesInstance().SMS_SymTransformFinal(getDevHandle(), phOldSymKey, pOldContext,
				phNewSymKey,pNewContext, pInData,pOutData);
		JudgeRet(rst);
		JudgeArguments(pOutData);
		return SystemHelper.PKIByRefer2ByteArray(pOutData);
	}
	
}
