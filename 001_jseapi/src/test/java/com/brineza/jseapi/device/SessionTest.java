/*
 * Checks the login variants, PIN retry counting, PIN change and device presence on the device 3
 * session opened by DeviceTestBase.
 */
package com.brineza.jseapi.device;

import static org.junit.jupiter.api.Assertions.*;

import com.brineza.jseapi.JseException;
import org.junit.jupiter.api.Test;

class SessionTest extends DeviceTestBase {

	/**
	 * The application and container logins are accepted on a session that is already logged in.
	 * The cast needs the instance from InterProvider to be a BaseImpl.
	 */
	@Test
	void logsInEveryWay() throws Exception {
		inter.loginDevice_withApp("1".getBytes(), PIN);
		inter.loginUsbKey("container", PIN);
		assertEquals(3, ((BaseImpl) inter).getDevId());
	}

	/**
	 * A wrong PIN throws with a message starting "wrong PIN" and lowers the retry count by one.
	 * The next correct login restores the count.
	 */
	@Test
	void wrongPinUsesATry() throws Exception {
		int before = inter.UK_getRetryCount();
		JseException e = assertThrows(JseException.class, () -> inter.loginDevice("00000000".getBytes()));
		assertTrue(e.getMessage().startsWith("wrong PIN"), e.getMessage());
		assertEquals(before - 1, inter.UK_getRetryCount());
		inter.loginDevice(PIN);
		assertEquals(before, inter.UK_getRetryCount());
	}

	@Test
	void modifiedPinReplacesTheOld() throws Exception {
		inter.modifyPin(PIN, "22222222".getBytes());
		inter.loginDevice("22222222".getBytes());
		assertThrows(JseException.class, () -> inter.loginDevice(PIN));
	}

	/**
	 * Device 5 is absent. Opening it fails with the fixed prefix and 0x1002 appended in decimal,
	 * 4098.
	 */
	@Test
	void knowsWhichDevicesArePresent() throws Exception {
		assertTrue(inter.isDevIn(3));
		assertFalse(inter.isDevIn(5));
		BaseInterface absent = InterProvider.createInstanse();
		JseException e = assertThrows(JseException.class, () -> absent.openDevice(5));
		assertEquals("打开设备失败:" + 0x1002, e.getMessage());
	}
}
