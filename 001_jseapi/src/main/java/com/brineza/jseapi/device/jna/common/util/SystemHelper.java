/*
 * Converts between Java byte arrays, the library's data and handle classes, and JNA's PKI_DATA
 * structs and pointers. Byte input is copied into newly allocated native Memory, and output is
 * copied out of the struct's pointer. Handles round-trip as a long: a JNA address becomes 8
 * big-endian bytes and turns back into the same address.
 */
package com.brineza.jseapi.device.jna.common.util;

import com.brineza.jseapi.base.data.Data;
import com.brineza.jseapi.base.data.key.PublicKey;
import com.brineza.jseapi.base.data.x509.Cert;
import com.brineza.jseapi.device.jna.SmesInterface.PKI_DATA;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

/**
 * byte[]、库数据对象与 PKI_DATA 及 JNA 指针之间的转换
 */
public class SystemHelper {
	public static PKI_DATA.ByValue byteArray2PKIByValue(byte[] data) {
		return fill(new PKI_DATA.ByValue(), data);
	}

	public static PKI_DATA.ByReference byteArray2PKIByRefer(byte[] data) {
		return fill(new PKI_DATA.ByReference(), data);
	}

	/** 空数组为长度 0、无数据 (Memory(0) 不可用) */
	private static <T extends PKI_DATA> T fill(T pki, byte[] data) {
		// Null and empty arrays both leave the struct at its defaults, size 0 and value null.
		if (data != null && data.length > 0) {
			pki.size = data.length;
			// JNA frees this native memory when the Memory object is garbage collected, so the
			// struct must stay reachable until the call that uses it returns.
			pki.value = new Memory(data.length);
			pki.value.write(0, data, 0, data.length);
		}
		return pki;
	}

	public static byte[] PKIDATA2ByteArray(PKI_DATA pki) {
		// Returns an empty array when there is nothing to copy, never null.
		if (pki.size <= 0 || pki.value == null) return new byte[0];
		return pki.value.getByteArray(0, pki.size);
	}

	public static byte[] PKIByRefer2ByteArray(PKI_DATA.ByReference pki) {
		return PKIDATA2ByteArray(pki);
	}

	public static Cert PKIDATA2BrinezaCert(PKI_DATA pki) {
		return new Cert(PKIDATA2ByteArray(pki));
	}

	public static PublicKey PKIDATA2BrinezaPubkey(PKI_DATA pki) {
		return new PublicKey(PKIDATA2ByteArray(pki));
	}

	/** Data 的数据或库句柄的字节形式 */
	public static PKI_DATA.ByValue brinezaObject2PKIDATA(Object obj) {
		if (obj instanceof Data) return byteArray2PKIByValue(((Data) obj).getData());
		// Any object that is not a Data is cast to the library Pointer, so another type throws
		// ClassCastException; a handle is sent as its stored bytes, for example 8 big-endian bytes
		// when it was built from a long.
		return byteArray2PKIByValue(((com.brineza.jseapi.base.data.ptr.Pointer) obj).getPeerBytes());
	}

	public static Pointer BrinezaPointer2JnaPointer(com.brineza.jseapi.base.data.ptr.Pointer pointer) {
		// Uses only the first 8 bytes of the handle, through getPeer.
		return new Pointer(pointer.getPeer());
	}

	/** 读出 JNA 指针处保存的地址 */
	public static com.brineza.jseapi.base.data.ptr.Pointer JnaPointer2BrinezaPointer(Pointer pointer) {
		// getPointer(0) reads the address stored where the argument points, as after a library
		// call has written a handle into a PointerByReference's slot; a stored null becomes 0.
		return new com.brineza.jseapi.base.data.ptr.Pointer(Pointer.nativeValue(pointer.getPointer(0)));
	}
}
