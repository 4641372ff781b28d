/*
 * Encrypts a random file with a fresh device key through FileCipher, then decrypts the result,
 * checking the ciphertext length and that the round trip returns the original bytes. It runs once
 * for a size that is not a multiple of 16 and once for a size that is.
 */
package com.brineza.jseapi.business.file;

import static org.junit.jupiter.api.Assertions.*;

import com.brineza.jseapi.base.data.key.Key;
import com.brineza.jseapi.device.DeviceTestBase;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class FileCipherTest extends DeviceTestBase {
	@TempDir
	Path dir;

	private void run(boolean forEncryption, Key key, Path from, Path to) throws Exception {
		FileCipher cipher = new FileCipher(inter);
		try (FileInputStream in = new FileInputStream(from.toFile()); FileOutputStream out = new FileOutputStream(to.toFile())) {
			cipher.init(forEncryption, new FileCipherParams(key, in, out));
			// The empty loop calls bolckUpdate until it returns true; the try-with-resources then
			// closes both streams.
			while (!cipher.bolckUpdate()) {
			}
		}
	}

	@ParameterizedTest
	@ValueSource(ints = {100, 48})
	void encryptsAndDecryptsAFile(int size) throws Exception {
		byte[] data = inter.genRandom(size);
		Path plain = Files.write(dir.resolve("plain"), data), enc = dir.resolve("enc"), dec = dir.resolve("dec");
		Key key = inter.genKey();
		run(true, key, plain, enc);
		// Expects whole 16-byte blocks with at least one byte of padding, after the header: 100
		// bytes give (6 + 1) × 16 = 112, and 48 bytes give (3 + 1) × 16 = 64, a full extra block.
		assertEquals(FileHeader.getHeaderLength() + (size / 16 + 1) * 16, Files.size(enc));
		run(false, key, enc, dec);
		assertArrayEquals(data, Files.readAllBytes(dec));
	}
}
