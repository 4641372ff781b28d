/*
 * Bundles one party's side of a key agreement: handles to a temporary key pair, the temporary
 * public key and the party's own public key. All four fields are final and set only by the
 * constructor. KAA_GenTmpKeyPair returns one of these, and KAAExchangeKey takes one for the local
 * side and one for the peer.
 */
package com.brineza.jseapi.base.data;

import com.brineza.jseapi.base.data.key.PublicKey;
import com.brineza.jseapi.base.data.ptr.Pointer;

/**
 * 密钥协商的一方: 临时密钥对的句柄、临时公钥和本方公钥
 */
public class ExchKeyParam {
	private final Pointer tempPubKeyHandle;
	private final Pointer tempPrivateKeyHandle;
	private final PublicKey tempPubKey;
	private final PublicKey publicKey;

	public ExchKeyParam(Pointer tempPubKeyHandle, Pointer tempPrivateKeyHandle, PublicKey tempPubKey,
			PublicKey publicKey) {
		this.tempPubKeyHandle = tempPubKeyHandle;
		this.tempPrivateKeyHandle = tempPrivateKeyHandle;
		this.tempPubKey = tempPubKey;
		this.publicKey = publicKey;
	}

	public Pointer getTempPubKeyHandle() {
		return tempPubKeyHandle;
	}

	public Pointer getTempPrivateKeyHandle() {
		return tempPrivateKeyHandle;
	}

	public PublicKey getTempPubKey() {
		return tempPubKey;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}
}
