package com.brineza.jseapi.device;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Opens device 3 of the stand-in through InterProvider, logged in, and drops it afterwards.
 */
public abstract class DeviceTestBase {
	protected static final byte[] PIN = "11111111".getBytes();
	/**
	 * Each test gets a fresh instance, opened and logged in before it runs.
	 */
	protected BaseInterface inter;

	@BeforeEach
	void open() throws Exception {
		inter = InterProvider.createInstanse();
		inter.initialize();
		inter.openDevice(3);
		inter.loginDevice(PIN);
	}

	@AfterEach
	void close() throws Exception {
		// Closed before finaliz, the reverse of the opening order.
		inter.closeDevice();
		inter.finaliz();
	}
}
