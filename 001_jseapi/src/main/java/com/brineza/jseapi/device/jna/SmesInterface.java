/*
 * Maps the smes C library for JNA. Each method is bound to the native function of the same name
 * and returns int, and most buffers travel as PKI_DATA, a length paired with a pointer. Device
 * calls take the Pointer that SMS_OpenDevice writes into its PointerByReference. Init calls write
 * a context pointer the same way, and the matching Update and Final calls take it back. Inputs are
 * mostly PKI_DATA.ByValue, while outputs are PKI_DATA.ByReference so that JNA reads what the
 * callee wrote back into size and value.
 */
package com.brineza.jseapi.device.jna;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * 设备库 smes 的 JNA 映射
 */
public interface SmesInterface extends Library {
	/**
	 * Native.load runs when the interface is first initialized and binds methods by name to
	 * exported functions; a missing library, or a missing function at the time it is called, fails
	 * with UnsatisfiedLinkError.
	 */
	SmesInterface INSTANCE = Native.load("smes", SmesInterface.class);

	/** 数据: 长度和指向数据的指针 */
	@Structure.FieldOrder({"size", "value"})
	class PKI_DATA extends Structure {
		// FieldOrder fixes the native layout as an int followed by a pointer; on a typical 64-bit
		// platform JNA adds 4 padding bytes after size, so the struct takes 16 bytes.
		public int size;
		public Pointer value;

		// Copies the whole struct into the call, as a C parameter of type PKI_DATA by value
		// expects.
		public static class ByValue extends PKI_DATA implements Structure.ByValue {
		}

		// Passes the struct's address; after the call JNA reads the native memory back into size
		// and value, which is how outputs such as digests and handles reach Java.
		public static class ByReference extends PKI_DATA implements Structure.ByReference {
		}
	}

	/** 证书请求的主题各项, 每项 64 字节 */
	@Structure.FieldOrder({"C", "ST", "L", "O", "OU", "CN", "MAIL", "PMAIL", "T", "D", "G", "I", "NAME", "S", "QUAL",
			"STN", "PW", "ADD"})
	class st_cert_req extends Structure {
		// Each field is an inline 64-byte array, so the struct occupies 18 × 64 = 1152 bytes and
		// holds no pointers.
		public byte[] C = new byte[64], ST = new byte[64], L = new byte[64], O = new byte[64], OU = new byte[64],
				CN = new byte[64], MAIL = new byte[64], PMAIL = new byte[64], T = new byte[64], D = new byte[64],
				G = new byte[64], I = new byte[64], NAME = new byte[64], S = new byte[64], QUAL = new byte[64],
				STN = new byte[64], PW = new byte[64], ADD = new byte[64];

		// Lets SMS_GenP10 receive a pointer to the 1152-byte block instead of a copy.
		public static class ByReference extends st_cert_req implements Structure.ByReference {
		}
	}

	/**
	 * SMS_Initlize, SMS_Finalize and SMS_IsDevIn take no device handle; SMS_OpenDevice writes the
	 * new handle into phDevice, and the calls after it take that handle as hDevice.
	 */
	int SMS_Initlize();
	int SMS_Finalize();
	int SMS_IsDevIn(int devId);
	int SMS_OpenDevice(int devId, PointerByReference phDevice);
	int SMS_CloseDevice(Pointer hDevice);
	int SMS_LoginDevice(Pointer hDevice, PKI_DATA.ByValue pin);
	int SMS_LoginDevice_withApp(Pointer hDevice, PKI_DATA.ByValue appName, PKI_DATA.ByValue pin);
	/**
	 * Takes raw byte arrays with explicit lengths; JNA passes each byte[] as a pointer to a
	 * temporary native copy and copies it back after the call.
	 */
	int SMS_LoginUsbKey(Pointer hDevice, byte[] container, int containerLen, byte[] pin, int pinLen);
	int SMS_ModifyPin(Pointer hDevice, PKI_DATA.ByValue oldPin, PKI_DATA.ByValue newPin);
	int SMS_UK_getRetryCount(Pointer hDevice, IntByReference pLeftTime);
	/**
	 * Takes a caller-owned byte array and its length for the description text.
	 */
	int SMS_GetErrorDesc(Pointer hDevice, int nErr, byte[] pszErrBuf, int bufLen);

	int SMS_ExportPubkey(Pointer hDevice, int nTypeFlag, PKI_DATA.ByReference pubkey);
	int SMS_GetKeyHandle(Pointer hDevice, int nKeyFlag, PKI_DATA.ByReference hKey);
	/**
	 * The handle to free is passed as PKI_DATA.ByReference, not ByValue.
	 */
	int SMS_FreeKeyHandle(Pointer hDevice, int bPersistent, PKI_DATA.ByReference hKey);
	int SMS_ImportHMACKey(Pointer hDevice, int nKeyType, PKI_DATA.ByValue key, PKI_DATA.ByReference hKey);
	int SMS_GenRandom(Pointer hDevice, int len, PKI_DATA.ByReference random);
	int SMS_Base64Encode(PKI_DATA.ByValue in, PKI_DATA.ByReference out);
	int SMS_Base64Decode(PKI_DATA.ByValue in, PKI_DATA.ByReference out);
	int SMS_Digest(Pointer hDevice, PKI_DATA.ByValue in, PKI_DATA.ByReference out);
	/**
	 * Init writes a context pointer into ppContext. That pointer goes to Update for each chunk and
	 * then to Final, which also takes a last chunk and fills out; the HMAC calls work the same
	 * way.
	 */
	int SMS_DigestInit(Pointer hDevice, PointerByReference ppContext);
	int SMS_DigestUpdate(Pointer hDevice, Pointer pContext, PKI_DATA.ByValue in);
	int SMS_DigestFinal(Pointer hDevice, Pointer pContext, PKI_DATA.ByValue in, PKI_DATA.ByReference out);
	int SMS_HMAC(Pointer hDevice, PKI_DATA.ByValue key, PKI_DATA.ByValue in, PKI_DATA.ByReference out);
	int SMS_HMAC_withKeyType(Pointer hDevice, int keyType, PKI_DATA.ByValue key, PKI_DATA.ByValue in,
			PKI_DATA.ByReference out);
	int SMS_HMACInit(Pointer hDevice, PKI_DATA.ByValue key, PointerByReference ppContext);
	int SMS_HMACUpdate(Pointer hDevice, Pointer pContext, PKI_DATA.ByValue in);
	int SMS_HMACFinal(Pointer hDevice, Pointer pContext, PKI_DATA.ByValue in, PKI_DATA.ByReference out);
	int SMS_SymEncrypt(Pointer hDevice, PKI_DATA.ByValue key, PKI_DATA.ByValue in, PKI_DATA.ByReference out);
	int SMS_SymDecrypt(Pointer hDevice, PKI_DATA.ByValue key, PKI_DATA.ByValue in, PKI_DATA.ByReference out);
	/**
	 * The encrypt and decrypt Init calls output both a key handle and a context; each Update and
	 * Final call needs both, key first, which is why SymContext holds two fields.
	 */
	int SMS_SymEncryptInit(Pointer hDevice, PKI_DATA.ByValue key, PointerByReference phKey,
			PointerByReference ppContext);
	int SMS_SymEncryptUpate(Pointer hDevice, Pointer hKey, Pointer pContext, PKI_DATA.ByValue in,
			PKI_DATA.ByReference out);
	int SMS_SymEncryptFinal(Pointer hDevice, Pointer hKey, Pointer pContext, PKI_DATA.ByValue in,
			PKI_DATA.ByReference out);
	int SMS_SymDecyrptInit(Pointer hDevice, PKI_DATA.ByValue key, PointerByReference phKey,
			PointerByReference ppContext);
	int SMS_SymDecryptUpate(Pointer hDevice, Pointer hKey, Pointer pContext, PKI_DATA.ByValue in,
			PKI_DATA.ByReference out);
	int SMS_SymDecryptFinal(Pointer hDevice, Pointer hKey, Pointer pContext, PKI_DATA.ByValue in,
			PKI_DATA.ByReference out);
	int SMS_GenKey(Pointer hDevice, PKI_DATA.ByReference key);
	int SMS_GenKey_withType(Pointer hDevice, int genKeyType, PKI_DATA.ByValue prot, PKI_DATA.ByReference key);
	int SMS_TranKey(Pointer hDevice, PKI_DATA.ByValue transferingKey, PKI_DATA.ByValue key,
			PKI_DATA.ByReference wrappedKey);
	int SMS_TranKey_withKeyCode(Pointer hDevice, PKI_DATA.ByValue transferingKey, PKI_DATA.ByValue key,
			int keyCode, PKI_DATA.ByReference wrappedKey);
	int SMS_SetAlg(Pointer hDevice, int setalgType, PKI_DATA.ByValue oid);
	/**
	 * Writes its result through an IntByReference and takes no device handle.
	 */
	int SMS_GetCodeFormat(IntByReference format);
	/**
	 * JNA converts String arguments such as file names to NUL-terminated native strings in its
	 * configured string encoding.
	 */
	int SMS_FileEncrypt(Pointer hDevice, PKI_DATA.ByValue key, String inFile, String outFile);
	int SMS_ConvertFileProtect(Pointer hDevice, int transMode, PKI_DATA.ByValue key, String inFile,
			String outFile);
	int SMS_SymTransform(Pointer hDevice, int transMode, PKI_DATA.ByValue oldKey, PKI_DATA.ByValue newKey,
			PKI_DATA.ByValue in, PKI_DATA.ByReference out);
	/**
	 * Outputs two key handle and context pairs, old first; SMS_SymTransformUpdate and
	 * SMS_SymTransformFinal take them back as old key, old context, new key, new context.
	 */
	int SMS_SymTransformInit(Pointer hDevice, int transMode, PKI_DATA.ByValue oldKey, PKI_DATA.ByValue newKey,
			PointerByReference phOldKey, PointerByReference ppOldContext, PointerByReference phNewKey,
			PointerByReference ppNewContext);
	int SMS_SymTransformUpdate(Pointer hDevice, Pointer hOldKey, Pointer pOldContext, Pointer hNewKey,
			Pointer pNewContext, PKI_DATA.ByValue in, PKI_DATA.ByReference out);
	int SMS_SymTransformFinal(Pointer hDevice, Pointer hOldKey, Pointer pOldContext, Pointer hNewKey,
			Pointer pNewContext, PKI_DATA.ByValue in, PKI_DATA.ByReference out);

	int SMS_AsymEncrypt(Pointer hDevice, PKI_DATA.ByValue pk, PKI_DATA.ByValue in, PKI_DATA.ByReference out);
	int SMS_AsymDecrypt(Pointer hDevice, PKI_DATA.ByValue in, PKI_DATA.ByReference out);
	int SMS_AsymDecrypt_withKeyType(Pointer hDevice, int keyType, PKI_DATA.ByValue in, PKI_DATA.ByReference out);
	int SMS_Signture(Pointer hDevice, PKI_DATA.ByValue in, PKI_DATA.ByReference out);
	int SMS_Signture_withKeyType(Pointer hDevice, int keyType, PKI_DATA.ByValue in, PKI_DATA.ByReference out);
	int SMS_SigntureForCA(Pointer hDevice, int keyType, PKI_DATA.ByValue pk, PKI_DATA.ByValue in,
			PKI_DATA.ByReference out);
	/**
	 * Has no output buffer; the result is only the int it returns.
	 */
	int SMS_Verify(Pointer hDevice, PKI_DATA.ByValue pk, PKI_DATA.ByValue src, PKI_DATA.ByValue sign);
	int SMS_GenAsymKey(Pointer hDevice, int nKeyType, int nProAlgType, PKI_DATA.ByValue prot,
			PKI_DATA.ByReference pub, PKI_DATA.ByReference priv);
	int SMS_Signture_withPriv(Pointer hDevice, PKI_DATA.ByValue priv, int nProtAlgType, PKI_DATA.ByValue prot,
			PKI_DATA.ByValue in, PKI_DATA.ByReference out);
	int SMS_ImportPubkey(Pointer hDevice, int nKeyType, PKI_DATA.ByValue pk, PKI_DATA.ByReference hKey);
	int SMS_ImportPrivkey(Pointer hDevice, PKI_DATA.ByValue priv, int nKeyType, int nProtAlgType,
			PKI_DATA.ByValue prot, PKI_DATA.ByReference hKey);
	int SMS_TranPrivKey(Pointer hDevice, PKI_DATA.ByValue oldProt, PKI_DATA.ByValue priv, PKI_DATA.ByValue newProt,
			PKI_DATA.ByReference hKey);
	/**
	 * The ECC conversions take no device handle; the caller supplies the output memory as a
	 * Pointer and its length through an IntByReference.
	 */
	int SMS_ECCPub_der2Ref(int bModuleLE, byte[] derPub, int derPubLen, Pointer refPub, IntByReference refPubLen);
	int SMS_ECCPub_ref2Der(int bModuleLE, byte[] refPub, int refPubLen, Pointer derPub, IntByReference derPubLen);
	int SMS_KAA_GenTmpKeyPair(Pointer hDevice, PKI_DATA.ByReference hTmpPub, PKI_DATA.ByReference hTmpPriv,
			PKI_DATA.ByReference tmpPub);
	/**
	 * For the local side the temporary private handle comes before the public one, while
	 * ExchKeyParam stores the public handle first; the agreed key comes back as a handle in
	 * hExchKey.
	 */
	int SMS_KAAExchangeKey(Pointer hDevice, int ulCallerFlag, int algType, int keyType,
			PKI_DATA.ByValue hLocalTempPriv, PKI_DATA.ByValue hLocalTempPub, PKI_DATA.ByValue localId,
			PKI_DATA.ByValue peerPub, PKI_DATA.ByValue peerTempPub, PKI_DATA.ByValue peerId,
			PKI_DATA.ByReference hExchKey);

	int SMS_ExportCert(Pointer hDevice, int nTypeFlag, PKI_DATA.ByReference cert);
	int SMS_UK_ExportCert(Pointer hDevice, int nTypeFlag, PKI_DATA.ByReference cert);
	int SMS_ImportCert(Pointer hDevice, int nCertType, PKI_DATA.ByValue cert);
	/**
	 * The certificate parsing calls take no device handle.
	 */
	int SMS_GetDnFromCert(PKI_DATA.ByValue cert, PKI_DATA.ByReference dn);
	int SMS_GetSnFromCert(PKI_DATA.ByValue cert, PKI_DATA.ByReference sn);
	int SMS_GetPubkeyFromCert(PKI_DATA.ByValue cert, PKI_DATA.ByReference pubkey);
	int SMS_GetValidDateFromCert(PKI_DATA.ByValue cert, PKI_DATA.ByReference start, PKI_DATA.ByReference end);
	/**
	 * Uses the same caller-supplied Pointer and IntByReference output as the ECC conversions, and
	 * takes no device handle.
	 */
	int SMS_GetPubkeyFromBase64Cert(byte[] cert, int certLen, Pointer pubkey, IntByReference pubkeyLen);
	int SMS_VerifyCARootCert(Pointer hDevice, PKI_DATA.ByValue cert);
	int SMS_VerifyCert(Pointer hDevice, PKI_DATA.ByValue cert, PKI_DATA.ByValue chain, PKI_DATA.ByValue crl);
	int SMS_VerifyCertEx(Pointer hDevice, PKI_DATA.ByValue cert, PKI_DATA.ByValue chain, PKI_DATA.ByValue crl,
			int time);
	int SMS_GenP10(Pointer hDevice, int type, st_cert_req.ByReference req, PKI_DATA.ByValue pk, int nPubformat,
			int bModuleLE, PKI_DATA.ByReference p10);
	int SMS_UK_WriteFile(Pointer hDevice, String fileName, int offset, PKI_DATA.ByValue data);
	/**
	 * NativeLong matches the width of C long: 32 bits on Windows and 64 bits on most 64-bit
	 * Unix-like systems.
	 */
	int SMS_UK_ReadFile(Pointer hDevice, String fileName, int offset, NativeLong size, PKI_DATA.ByReference data);
	int SMS_UK_getKeyId(Pointer hDevice, PKI_DATA.ByReference keyId);
}
