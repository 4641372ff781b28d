package com.brineza.jseapi.device.jna.common.constants;

/**
 * 错误信息的格式
 */
public class JseErrorStrings {
	/**
	 * @param desc 设备库给出的错误描述
	 * @param code 错误码
	 * @return 错误信息
	 */
	public static String format(String desc, int code) {
		// Example: ("invalid parameter", -4100) gives "invalid parameter (-4100)"; a null desc
		// prints as "null".
		return desc + " (" + code + ")";
	}
}
