/*
 * Holds the key for a block operation; clear drops the reference so the key is no longer reachable
 * through this object.
 */
package com.brineza.jseapi.business;

import com.brineza.jseapi.base.data.key.Key;

/**
 * 分块运算的参数
 */
public class CipherParams {
	private Key key;

	public CipherParams(Key key) {
		this.key = key;
	}

	public Key getKey() {
		return key;
	}

	/**
	 * 清除参数持有的数据
	 */
	public void clear() {
		key = null;
	}
}
