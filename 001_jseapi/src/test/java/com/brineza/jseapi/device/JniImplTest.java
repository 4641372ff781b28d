/*
 * Drives JniImpl directly instead of an instance from InterProvider. It initializes, opens device
 * 3, sees a wrong PIN refused and the right one accepted, builds a request from the device key,
 * then closes and finalizes. The request must hold the key bytes, compared through ISO-8859-1 so
 * each byte maps to one char, and the UTF-8 country name.
 */
package com.brineza.jseapi.device;

import static org.junit.jupiter.api.Assertions.*;

import com.brineza.jseapi.JseException;
import com.brineza.jseapi.base.data.key.PublicKey;
import com.brineza.jseapi.base.data.x509.X509Name;
import java.util.Base64;
import org.junit.jupiter.api.Test;

class JniImplTest {

	@Test
	void runsTheConsolesSingleCallSequence() throws Exception {
		BaseInterface inter = new JniImpl();
		inter.initialize();
		inter.openDevice(3);
		assertThrows(JseException.class, () -> inter.loginDevice("00000000".getBytes()));
		inter.loginDevice("11111111".getBytes());
		X509Name name = new X509Name();
		name._C = "中华人民共和国";
		name._CN = "xxxx";
		PublicKey pk = inter.exportPubkey(0);
		byte[] p10 = Base64.getDecoder().decode(inter.genP10(name, pk, inter.getCodeFormat(), 1, 1));
		assertTrue(new String(p10, "ISO-8859-1").contains(new String(pk.getData(), "ISO-8859-1")));
		assertTrue(new String(p10, "UTF-8").contains("中华人民共和国"));
		inter.closeDevice();
		inter.finaliz();
	}
}
