/*
 * Exercises the device's asymmetric operations on the session that DeviceTestBase opens and logs
 * into before each test. It covers encryption and decryption, signing and verifying, generating,
 * importing and re-protecting private keys, public key format conversion, and a two-party key
 * agreement. Key type 0 decrypts and signs. Where tried, key type 1 is refused for both with a
 * JseException.
 */
package com.brineza.jseapi.device;

import static org.junit.jupiter.api.Assertions.*;

import com.brineza.jseapi.JseException;
import com.brineza.jseapi.base.data.ExchKeyParam;
import com.brineza.jseapi.base.data.key.HmacKey;
import com.brineza.jseapi.base.data.key.Key;
import com.brineza.jseapi.base.data.key.KeyPair;
import com.brineza.jseapi.base.data.key.PrivateKey;
import com.brineza.jseapi.base.data.key.PublicKey;
import com.brineza.jseapi.base.data.key.SymKey;
import com.brineza.jseapi.base.data.ptr.KeyHandle;
import org.junit.jupiter.api.Test;

class AsymTest extends DeviceTestBase {
	private static final byte[] DATA = "signed or encrypted data".getBytes();

	/**
	 * For 2048 random bytes, the ciphertext is exactly 97 bytes longer than the input. It decrypts
	 * with the default key and with key type 0, while key type 1 throws.
	 */
	@Test
	void asymmetricRoundTripsWithTheRightPairOnly() throws Exception {
		byte[] src = inter.genRandom(2048);
		byte[] enc = inter.asymEncrypt(inter.exportPubkey(0), src);
		assertEquals(97 + 2048, enc.length);
		assertArrayEquals(src, inter.asymDecrypt(enc));
		assertArrayEquals(src, inter.asymDecrypt_withKeyType(0, enc));
		assertThrows(JseException.class, () -> inter.asymDecrypt_withKeyType(1, enc));
	}

	/**
	 * Signatures from signature(), signature_withKeyType(0) and signtureForCA all verify under
	 * public key 0. For altered data, verify throws rather than returning false. Signing with key
	 * type 1 also throws.
	 */
	@Test
	void signsWithTheSigningPairOnly() throws Exception {
		PublicKey pk = inter.exportPubkey(0);
		assertTrue(inter.verify(pk, DATA, inter.signature(DATA)));
		assertTrue(inter.verify(pk, DATA, inter.signature_withKeyType(0, DATA)));
		byte[] sign = inter.signtureForCA(0, pk, DATA);
		assertTrue(inter.verify(pk, DATA, sign));
		assertThrows(JseException.class, () -> inter.verify(pk, "changed".getBytes(), sign));
		assertThrows(JseException.class, () -> inter.signature_withKeyType(1, DATA));
	}

	/**
	 * A pair generated with public key 1 as protector signs only when its private key comes with
	 * the key behind handle 18. importPrivkey turns that protected key into a handle, which in
	 * turn unprotects a second pair generated under the first pair's public key.
	 */
	@Test
	void generatedPairsAreProtectedImportedAndReprotected() throws Exception {
		KeyPair pair = inter.genAsymKey(2, 2, inter.exportPubkey(1));
		Key encPriv = new Key(inter.getKeyHandle(18));
		assertTrue(inter.verify(pair.getPublicKey(), DATA, inter.signture_withPriv(pair.getPrivateKey(), 2, encPriv, DATA)));

		KeyHandle imported = inter.importPrivkey(pair.getPrivateKey(), 2, 2, encPriv);
		KeyPair second = inter.genAsymKey(2, 2, pair.getPublicKey());
		byte[] sign = inter.signture_withPriv(second.getPrivateKey(), 2, new Key(imported), DATA);
		assertTrue(inter.verify(second.getPublicKey(), DATA, sign));

		// tranPrivKey re-protects the first private key under public key 0. Afterwards it signs
		// together with the key of handle 16, and the handle-18 key no longer opens it.
		KeyHandle moved = inter.tranPrivKey(encPriv, pair.getPrivateKey(), inter.exportPubkey(0));
		PrivateKey underSignPair = new PrivateKey(moved.getPeerBytes());
		sign = inter.signture_withPriv(underSignPair, 2, new Key(inter.getKeyHandle(16)), DATA);
		assertTrue(inter.verify(pair.getPublicKey(), DATA, sign));
		assertThrows(JseException.class, () -> inter.signture_withPriv(underSignPair, 2, encPriv, DATA));
	}

	/**
	 * The peer bytes of the handle from importPubkey form a public key whose ciphertext decrypts
	 * under key type 0, so the handle holds the same key as exportPubkey(0).
	 */
	@Test
	void anImportedPublicKeyHandleEncrypts() throws Exception {
		KeyHandle handle = inter.importPubkey(2, inter.exportPubkey(0));
		byte[] enc = inter.asymEncrypt(new PublicKey(handle.getPeerBytes()), DATA);
		assertArrayEquals(DATA, inter.asymDecrypt_withKeyType(0, enc));
	}

	/**
	 * Without a mode the reference form starts with 0,0,1,0 (256 big-endian). With mode 1 it
	 * starts with 0,1,0,0 (256 little-endian). Both convert back to the identical DER bytes.
	 */
	@Test
	void eccPublicKeyFormsConvertBothWays() throws Exception {
		byte[] der = inter.exportPubkey(0).getData();
		byte[] big = inter.ECCPub_der2ref(der), little = inter.ECCPub_der2Ref(1, der);
		assertArrayEquals(new byte[] {0, 0, 1, 0}, java.util.Arrays.copyOf(big, 4));
		assertArrayEquals(new byte[] {0, 1, 0, 0}, java.util.Arrays.copyOf(little, 4));
		assertArrayEquals(der, inter.ECCPub_ref2der(big));
		assertArrayEquals(der, inter.ECCPub_ref2Der(1, little));
	}

	/**
	 * A second instance on device 3 plays the peer, using 1 and 2 as the first argument on the two
	 * sides. Each side passes its own temporary pair and ID first and the other's second. With
	 * second argument 0 both handles give equal HMACs, and with 1 each side decrypts the other's
	 * symmetric ciphertext.
	 */
	@Test
	void bothSidesOfAKeyAgreementDeriveTheSameKey() throws Exception {
		// Both IDs are 32 bytes long.
		byte[] localId = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa".getBytes(), peerId = "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb".getBytes();
		BaseInterface peerInter = InterProvider.createInstanse();
		peerInter.openDevice(3);
		peerInter.loginDevice(PIN);
		ExchKeyParam local = inter.KAA_GenTmpKeyPair(1), peer = peerInter.KAA_GenTmpKeyPair(1);

		KeyHandle macLocal = (KeyHandle) inter.KAAExchangeKey(1, 0, 1, local, localId, peer, peerId);
		KeyHandle macPeer = (KeyHandle) peerInter.KAAExchangeKey(2, 0, 1, peer, peerId, local, localId);
		assertArrayEquals(inter.hmacWithKeyType(2, new HmacKey(macLocal), DATA),
				peerInter.hmacWithKeyType(2, new HmacKey(macPeer), DATA));

		KeyHandle symLocal = (KeyHandle) inter.KAAExchangeKey(1, 1, 1, local, localId, peer, peerId);
		KeyHandle symPeer = (KeyHandle) peerInter.KAAExchangeKey(2, 1, 1, peer, peerId, local, localId);
		byte[] enc = inter.symEncrypt(new SymKey(symLocal), DATA);
		assertArrayEquals(DATA, peerInter.symDecrypt(new SymKey(symPeer), enc));
		// Only the peer is closed here, because the base class closes inter after each test.
		peerInter.closeDevice();
	}
}
