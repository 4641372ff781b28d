/*
 * Checks certificate handling. It parses an embedded certificate, matches device certificates
 * against device public keys, and verifies certificates against a chain, a CRL and a time. It also
 * builds a P10 request and uses USB key file storage and the key ID. Files under test/ and
 * src/test/resources are read relative to the working directory, so the tests must run from the
 * directory holding them.
 */
package com.brineza.jseapi.device;

import static org.junit.jupiter.api.Assertions.*;

import com.brineza.jseapi.JseException;
import com.brineza.jseapi.base.data.DateRegion;
import com.brineza.jseapi.base.data.key.PublicKey;
import com.brineza.jseapi.base.data.x509.CRL;
import com.brineza.jseapi.base.data.x509.Cert;
import com.brineza.jseapi.base.data.x509.Chain;
import com.brineza.jseapi.base.data.x509.X509Name;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import org.junit.jupiter.api.Test;

class CertTest extends DeviceTestBase {
	/** the console's sample certificate (BaseInterfaceTest.parseCert) */
	private static final byte[] SAMPLE = Base64.getDecoder().decode(
			"MIICajCCAfegAwIBAgIIMBMzEAAAADYwCgYIKoEcz1UBhDQwRDERMA8GA1UEAwwI5Zub5bedQ0ExDzANBgNVBAgMBuWbm+W3nTEeMBwGA1UEBgwV5Lit5Y2O5Lq65rCR5YWx5ZKM5Zu9MB4XDTE2MDUwNDE2MDAwMFoXDTI2MDUwNTE1NTk1OVowgZMxHjAcBgNVBAYMFeS4reWNjuS6uuawkeWFseWSjOWbvTEPMA0GA1UECAwG55yB5Lu9MQ8wDQYDVQQHDAbln47luIIxDzANBgNVBAoMBuWNleS9jTEPMA0GA1UECwwG6YOo6ZeoMQ8wDQYDVQQDDAblkI3np7AxHDAaBgkqhkiG9w0BCQEWDW1haWxAbWFpbC5jb20weTATBgcqhkjOPQIBBggqgRzPVQGDUANiAASikcpXxK+m19Kv74bJ90PYNCzlggdtUZ1+tM3oO5aVQ3kUZ2goUzOuiyQRjbt2GzSfG8Nn0XIAm2ZWyyR+TSO43g5yHKHuLf3V1ZnR/usIGki5G6KuXsGn/zu38Nkp72ajYzBhMAkGA1UdEwQCMAAwCwYDVR0PBAQDAgbAMEcGA1UdJQRAMD4GCCsGAQUFBwMDBgorBgEEAYI3FAICBggrBgEFBQcDAgYIKwYBBQUHAwkGCCsGAQUFBwMIBggrBgEFBQcDBDAKBggqgRzPVQGENANhAEWeui2EkJ16nQGi9d7WkARcmxvgljXm3wooDydwYeKFjwTCpn/f25CCWHS7OYAKTd3Zt+u1SPcQYN+t5HMfI911BvvmG2tWuO4qmluWhE4PI9cX1ogjK4FXMaoegVdLlw==");

	private static byte[] read(String path) throws Exception {
		return Files.readAllBytes(Path.of(path));
	}

	/**
	 * Returns the first offset where part occurs in data, or -1. An empty part matches at 0, and a
	 * part longer than data never enters the loop.
	 */
	private static int indexOf(byte[] data, byte[] part) {
		for (int i = 0; i + part.length <= data.length; i++)
			if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) return i;
		return -1;
	}

	/**
	 * The DN comes back in C, ST, L, O, OU, CN, emailAddress order with the values as text. The
	 * serial comes back as hex digits, and the validity as the exact UTC instants.
	 */
	@Test
	void readsTheSampleCertificate() throws Exception {
		Cert cert = new Cert(SAMPLE);
		assertEquals("C = 中华人民共和国, ST = 省份, L = 城市, O = 单位, OU = 部门, CN = 名称, emailAddress = mail@mail.com",
				inter.getDnFromCert(cert));
		assertEquals("3013331000000036", inter.getSnFromCert(cert));
		DateRegion region = inter.getValidDateFromCert(cert);
		assertEquals(Date.from(Instant.parse("2016-05-04T16:00:00Z")), region.getStartDate());
		assertEquals(Date.from(Instant.parse("2026-05-05T15:59:59Z")), region.getEndDate());
		// Bytes 287 up to 410 of the sample, 123 bytes, must equal the key returned both from the
		// binary certificate and from its Base64 form.
		byte[] spki = Arrays.copyOfRange(SAMPLE, 287, 410);
		assertArrayEquals(spki, inter.getPubkeyFromCert(cert).getData());
		assertArrayEquals(spki, inter.getPubkeyFromBase64Cert(new Cert(inter.base64Encode(SAMPLE))).getData());
	}

	/**
	 * exportCert(0) carries the same public key as exportPubkey(0) and passes verifyCARootCert.
	 * Importing it back into slot 0 succeeds, but the certificate of slot 1 is refused there.
	 */
	@Test
	void theDeviceCertificatesHoldTheirPairsKeys() throws Exception {
		Cert cert = inter.exportCert(0);
		assertArrayEquals(inter.exportPubkey(0).getData(), inter.getPubkeyFromCert(cert).getData());
		assertTrue(inter.verifyCARootCert(cert));
		inter.importCert(0, cert);
		assertThrows(JseException.class, () -> inter.importCert(0, inter.exportCert(1)));
	}

	/**
	 * For the revoked certificate, verifyCert throws while verifyCertEx returns false.
	 * verifyCertEx also returns false at 86400000 ms, one day, past the end of the validity
	 * period.
	 */
	@Test
	void verifiesAgainstChainCrlAndTime() throws Exception {
		Cert good = new Cert(read("test/Cert.cer")), revoked = new Cert(read("src/test/resources/revoked.cer"));
		Chain chain = new Chain(read("test/chain"));
		CRL crl = new CRL(read("test/crl.crl"));
		assertTrue(inter.verifyCert(good, chain, crl));
		assertTrue(inter.verifyCertEx(good, chain, crl, new Date()));
		assertThrows(JseException.class, () -> inter.verifyCert(revoked, chain, crl));
		assertFalse(inter.verifyCertEx(revoked, chain, crl, new Date()));
		Date pastValidity = new Date(inter.getValidDateFromCert(good).getEndDate().getTime() + 86400000L);
		assertFalse(inter.verifyCertEx(good, chain, crl, pastValidity));
	}

	/**
	 * Each name field, encoded as UTF-8, and the public key bytes must appear inside the decoded
	 * request. A public key from genAsymKey, instead of the device pair, makes genP10 throw.
	 */
	@Test
	void p10HoldsTheNamesAndTheDeviceKey() throws Exception {
		X509Name name = new X509Name();
		name._C = "中华人民共和国";
		name._CN = "xxxx";
		name._ST = "四川省";
		name._L = "成都市";
		name._O = "30所";
		name._OU = "1部";
		name._S = "欧阳";
		name._STN = "人民南路";
		name._PW = "secret";
		name._ADD = "一环路";
		PublicKey pk = inter.exportPubkey(0);
		byte[] p10 = Base64.getDecoder().decode(inter.genP10(name, pk, inter.getCodeFormat(), 1, 1));
		// The check is greater than 0 rather than not negative, because none of these values can
		// open the encoding at offset 0.
		for (String value : new String[] {name._C, name._CN, name._ST, name._L, name._O, name._OU, name._S, name._STN, name._PW, name._ADD})
			assertTrue(indexOf(p10, value.getBytes(StandardCharsets.UTF_8)) > 0, value);
		assertTrue(indexOf(p10, pk.getData()) > 0);
		PublicKey foreign = inter.genAsymKey(2, 2, pk).getPublicKey();
		assertThrows(JseException.class, () -> inter.genP10(name, foreign, 0, 1, 1));
	}

	/**
	 * Writes 24 random bytes to file test2, then reads them back whole and from offset 12. Reading
	 * 13 bytes from offset 12 passes the end and throws. An offset near Integer.MAX_VALUE, where
	 * offset plus length exceeds the int range, is rejected with the message shown.
	 */
	@Test
	void usbKeyFilesAndKeyId() throws Exception {
		byte[] data = inter.genRandom(24);
		assertEquals(24, inter.UK_WriteFile("test2", 0, data));
		assertArrayEquals(data, inter.UK_ReadFile("test2", 0, 24L));
		assertArrayEquals(Arrays.copyOfRange(data, 12, 24), inter.UK_ReadFile("test2", 12, 12L));
		assertThrows(JseException.class, () -> inter.UK_ReadFile("test2", 12, 13L));
		JseException e = assertThrows(JseException.class, () -> inter.UK_WriteFile("test2", Integer.MAX_VALUE - 4, data));
		assertEquals("invalid parameter (-4100)", e.getMessage());

		// The key ID is the same on repeated calls and differs on device 2, which is opened
		// without any login.
		String id = inter.UK_getKeyId();
		assertEquals(id, inter.UK_getKeyId());
		BaseInterface other = InterProvider.createInstanse();
		other.openDevice(2);
		assertNotEquals(id, other.UK_getKeyId());
		other.closeDevice();
	}
}
