/*
 * Round-trips a random file through FileCipher: it encrypts to one temporary file, decrypts to
 * another and compares the result with the input. The sizes 100 and 48 cover an input that is a
 * multiple of 16 and one that is not.
 */
package com.brineza.jseapi.business.file;

import static org.junit.jupiter.api.Assertions.*;

import com.brineza.jseapi.base.data.key.Key;
import com.brineza.jseapi.device.BaseInterface;
import com.brineza.jseapi.device.InterProvider;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class FileCipher002Test {
	@TempDir
	Path dir;

	/**
	 * A new FileCipher is made for each direction. init must precede bolckUpdate, which is called
	 * until it returns false. params.clear() is reached only if no call throws.
	 */
	private static void run(BaseInterface inter, boolean forEncryption, Key key, Path from, Path to) throws Exception {
		FileCipher cipher = new FileCipher(inter);
		FileCipherParams params = new FileCipherParams(key, from.toString(), to.toString());
		cipher.init(forEncryption, params);
		while (cipher.bolckUpdate()) {
		}
		params.clear();
	}

	@ParameterizedTest
	@ValueSource(ints = {100, 48})
	void encryptsAndDecryptsAFile(int size) throws Exception {
		BaseInterface inter = InterProvider.createInstanse();
		inter.initialize();
		inter.openDevice(3);
		inter.loginDevice("11111111".getBytes());
		// The finally block closes the device and finalizes even when a step or the comparison
		// fails.
		try {
			byte[] data = inter.genRandom(size);
			Path plain = Files.write(dir.resolve("plain"), data), enc = dir.resolve("enc"), dec = dir.resolve("dec");
			Key key = inter.genKey();
			run(inter, true, key, plain, enc);
			run(inter, false, key, enc, dec);
			assertArrayEquals(data, Files.readAllBytes(dec));
		} finally {
			inter.closeDevice();
			inter.finaliz();
		}
	}
}
