/*
 * Argument checks that throw IllegalArgumentException before data reaches the library.
 */
package com.brineza.jseapi.device.jna.common.util;

import com.brineza.jseapi.device.jna.SmesInterface.PKI_DATA;

/**
 * 参数检查
 */
public class ArgumentsUtil {
	public static void JudgeArgumentsIsNull(Object arg) {
		if (arg == null) throw new IllegalArgumentException("argument is null");
	}

	/**
	 * PKI_DATA 为空, 长度为负, 或有长度而无数据时失败
	 */
	public static void JudgePkiDatas(PKI_DATA... datas) {
		for (PKI_DATA data : datas) {
			JudgeArgumentsIsNull(data);
			// Size 0 with a null value passes, which is the form SystemHelper gives an empty
			// array; a negative size, or a positive size with no memory, is rejected.
			if (data.size < 0 || (data.size > 0 && data.value == null))
				throw new IllegalArgumentException("PKI_DATA is invalid");
		}
	}
}
