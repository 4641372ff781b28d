/*
 * Covers random bytes, Base64, digest, HMAC, symmetric encryption, and the device's file
 * protection and re-encryption transforms. Each streamed form is driven by an init call, update
 * calls on chunks and a final call that also takes the last chunk. Each must give the same bytes
 * as the one-shot call.
 */
package com.brineza.jseapi.device;

import static org.junit.jupiter.api.Assertions.*;

import com.brineza.jseapi.JseException;
import com.brineza.jseapi.base.data.SymContext;
import com.brineza.jseapi.base.data.key.HmacKey;
import com.brineza.jseapi.base.data.key.SymKey;
import com.brineza.jseapi.base.data.ptr.Context;
import com.brineza.jseapi.base.data.ptr.KeyHandle;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoTest extends DeviceTestBase {
	/**
	 * 123 zero bytes: seven full 16-byte chunks (112 bytes) plus an 11-byte tail handed to final.
	 */
	private static final byte[] DATA = new byte[123];

	@TempDir
	Path dir;

	/**
	 * Clamps the end to src.length, so the last chunk can be shorter than asked without an
	 * exception.
	 */
	private static byte[] part(byte[] src, int from, int to) {
		return java.util.Arrays.copyOfRange(src, from, Math.min(to, src.length));
	}

	/**
	 * Two 33-byte draws must differ, and Base64 must round-trip the bytes exactly.
	 */
	@Test
	void randomAndBase64() throws Exception {
		byte[] a = inter.genRandom(33), b = inter.genRandom(33);
		assertEquals(33, a.length);
		assertFalse(java.util.Arrays.equals(a, b));
		assertArrayEquals(a, inter.base64Decode(inter.base64Encode(a)));
	}

	/**
	 * 64 updates of 16 bytes cover offsets 0 to 1023, and final receives the single byte 7 at
	 * offset 1024, so final must accept data too. A fixed input "abc" then pins the default digest
	 * and the one selected by the OID.
	 */
	@Test
	void digestStreamedEqualsOneShotAndFollowsTheChosenAlgorithm() throws Exception {
		byte[] src = new byte[1025];
		src[1024] = 7;
		Context context = inter.digestInit();
		for (int i = 0; i < 1024; i += 16) inter.digestUpdate(context, part(src, i, i + 16));
		assertArrayEquals(inter.digest(src), inter.digestFinal(context, part(src, 1024, 1025)));

		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
				HexFormat.of().formatHex(inter.digest("abc".getBytes())));
		// setAlg changes state on this instance, so every later digest here uses the chosen
		// algorithm. An unknown OID throws instead.
		inter.setAlg(2, "2.16.840.1.101.3.4.2.1".getBytes());
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
				HexFormat.of().formatHex(inter.digest("abc".getBytes())));
		assertThrows(JseException.class, () -> inter.setAlg(2, "1.2.3.4".getBytes()));
	}

	/**
	 * A 16-byte key is used in three forms: as raw bytes (key type 0), as an imported handle (key
	 * type 2) and wrapped under public key 1 by tranKey (key type 1). Each form must produce the
	 * MAC of the streamed and one-shot raw calls.
	 */
	@Test
	void hmacEveryKeyFormGivesTheSameMac() throws Exception {
		byte[] raw = inter.genRandom(16);
		HmacKey key = new HmacKey(raw);
		Context context = inter.hmacInit(key);
		for (int i = 0; i < 112; i += 16) inter.hmacUpdate(context, part(DATA, i, i + 16));
		byte[] mac = inter.hmac(key, DATA);
		assertArrayEquals(mac, inter.hmacFinal(context, part(DATA, 112, 123)));

		KeyHandle handle = inter.importHMACKey(0, key);
		byte[] wrapped = inter.tranKey(inter.exportPubkey(1), new SymKey(raw)).getData();
		assertArrayEquals(mac, inter.hmacWithKeyType(2, new HmacKey(handle), DATA));
		assertArrayEquals(mac, inter.hmacWithKeyType(0, key, DATA));
		assertArrayEquals(mac, inter.hmacWithKeyType(1, new HmacKey(wrapped), DATA));
	}

	/**
	 * Streaming with the key wrapped under public key 1 must give exactly the one-shot ciphertext
	 * of the raw key. This shows the wrapped form stands for the same key.
	 */
	@Test
	void symmetricOneShotAndStreamedRoundTrips() throws Exception {
		SymKey key = (SymKey) inter.genKey();
		assertArrayEquals(DATA, inter.symDecrypt(key, inter.symEncrypt(key, DATA)));

		SymKey transKey = inter.tranKey(inter.exportPubkey(1), key);
		ByteArrayOutputStream enc = new ByteArrayOutputStream(), dec = new ByteArrayOutputStream();
		SymContext context = inter.symEncryptInit(transKey);
		for (int i = 0; i < 112; i += 16) enc.write(inter.symEncryptUpate(context, part(DATA, i, i + 16)));
		enc.write(inter.symEncryptFinal(context, part(DATA, 112, 123)));
		byte[] cipher = enc.toByteArray();
		assertArrayEquals(inter.symEncrypt(key, DATA), cipher);
		context = inter.symDecyrptInit(transKey);
		// The last 16 bytes are kept back for final. For a 128-byte cipher, seven blocks go
		// through update and the last block through final.
		for (int i = 0; i < cipher.length - 16; i += 16) dec.write(inter.symDecryptUpate(context, part(cipher, i, i + 16)));
		dec.write(inter.symDecryptFinal(context, part(cipher, cipher.length - 16, cipher.length)));
		assertArrayEquals(DATA, dec.toByteArray());
	}

	/**
	 * A 5-byte raw key throws. A handle from importHMACKey also works as a symmetric key until
	 * freeKeyHandle releases it, after which the same call throws.
	 */
	@Test
	void symmetricRefusesAShortKeyAndAFreedHandle() throws Exception {
		assertThrows(JseException.class, () -> inter.symEncrypt(new SymKey(new byte[5]), DATA));
		KeyHandle handle = inter.importHMACKey(0, new HmacKey(inter.genRandom(16)));
		inter.symEncrypt(new SymKey(handle), DATA);
		inter.freeKeyHandle(0, handle);
		assertThrows(JseException.class, () -> inter.symEncrypt(new SymKey(handle), DATA));
	}

	/**
	 * fileEncrypt followed by convertFileProtect with mode 0 restores the plain file, and a
	 * directory given as input throws. symTransform moves the ciphertext from key to newKey, both
	 * in one shot and streamed.
	 */
	@Test
	void deviceFilesAndTransforms() throws Exception {
		byte[] data = inter.genRandom(1000);
		Path in = Files.write(dir.resolve("in"), data), enc = dir.resolve("enc"), back = dir.resolve("back");
		SymKey key = (SymKey) inter.genKey(), newKey = (SymKey) inter.genKey();
		inter.fileEncrypt(key, in.toString(), enc.toString());
		inter.convertFileProtect(0, key, enc.toString(), back.toString());
		assertArrayEquals(data, Files.readAllBytes(back));
		assertThrows(JseException.class, () -> inter.fileEncrypt(key, dir.toString(), enc.toString()));

		byte[] cipher = Files.readAllBytes(enc);
		byte[] moved = inter.symTransform(0, key, newKey, cipher);
		assertArrayEquals(data, inter.symDecrypt(newKey, moved));
		SymContext[] contexts = inter.symTransformInit(0, key, newKey);
		ByteArrayOutputStream streamed = new ByteArrayOutputStream();
		// The largest multiple of 32 strictly below the length, so final always gets 1 to 32
		// bytes. For example, a 1040-byte cipher gives 1039 / 32 * 32 = 1024, and final gets 16
		// bytes.
		int last = (cipher.length - 1) / 32 * 32;
		for (int i = 0; i < last; i += 32) streamed.write(inter.symTransformUpdate(contexts, part(cipher, i, i + 32)));
		streamed.write(inter.symTransformFinal(contexts, part(cipher, last, cipher.length)));
		assertArrayEquals(moved, streamed.toByteArray());
	}
}
