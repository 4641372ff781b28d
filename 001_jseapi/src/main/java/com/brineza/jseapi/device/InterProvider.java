/*
 * Factory that returns a new JnaImpl as the BaseInterface on each call.
 */
package com.brineza.jseapi.device;

/**
 * 设备接口的提供者
 */
public class InterProvider {
	public static BaseInterface createInstanse() {
		return new JnaImpl();
	}
}
