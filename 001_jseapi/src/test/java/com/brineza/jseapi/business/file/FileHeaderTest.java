/*
 * Checks that FileHeader reads back every field that FileHeaderProvider writes, with output
 * exactly the header length, and that a provider with nothing set writes 720 zero bytes.
 */
package com.brineza.jseapi.business.file;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FileHeaderTest {

	@Test
	void readsBackWhatTheProviderWrites() throws Exception {
		FileHeaderProvider provider = new FileHeaderProvider();
		provider.setFileHeaderFlag("BRINEZA");
		// 0x01020304 has four distinct bytes, so reading it back in the wrong byte order would
		// fail the comparison.
		provider.setHmacFlag(0x01020304);
		provider.setHash("SM3", new byte[] {1, 2, 3});
		provider.setSign("SM2", new byte[] {4, 5});
		provider.setEnc("SM4", 100);
		byte[] bytes = provider.toBytes();
		assertEquals(FileHeader.getHeaderLength(), bytes.length);

		FileHeader header = new FileHeader(bytes);
		assertEquals("BRINEZA", header.getFileHeader());
		assertEquals(0x01020304, header.getHmacFlag());
		assertEquals("SM3", header.getHashAlg());
		assertArrayEquals(new byte[] {1, 2, 3}, header.getHash());
		assertEquals("SM2", header.getSignAlg());
		assertArrayEquals(new byte[] {4, 5}, header.getSign());
		assertEquals("SM4", header.encAlg());
		assertEquals(100, header.encLen());
	}

	@Test
	void anEmptyProviderGivesZeros() throws Exception {
		// Unset fields serialize as zeros, so an empty provider gives an all-zero 720-byte array.
		assertArrayEquals(new byte[720], new FileHeaderProvider().toBytes());
	}
}
