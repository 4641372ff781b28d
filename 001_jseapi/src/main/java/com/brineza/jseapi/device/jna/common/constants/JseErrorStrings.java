package com.brineza.jseapi.device.jna.common.constants;

/**
 * 错误信息的格式
 */
public class JseErrorStrings {
	/**
	 * @param desc 设备库给出的错误描述 (可能带有补零)
	 * @param code 错误码
	 * @return 错误信息
	 */
	public static String format(String desc, int code) {
		int end = desc.indexOf('\0');
		return (end < 0 ? desc : desc.substring(0, end)) + " (" + code + ")";
	}
}
