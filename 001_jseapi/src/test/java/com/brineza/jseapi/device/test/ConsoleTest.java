/*
 * Runs the console program BaseInterfaceTest.main with stdin replaced by the lines "x", "0" and
 * "Q" and stdout captured as UTF-8. It then requires each step's success message in the output.
 * The finally block restores System.in and System.out even if main throws, so later tests print
 * normally.
 */
package com.brineza.jseapi.device.test;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class ConsoleTest {

	@Test
	void everyStepSucceedsOnDeviceZero() throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream("x\n0\nQ\n".getBytes()));
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			BaseInterfaceTest.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		String text = printed.toString(StandardCharsets.UTF_8);
		for (String line : new String[] {"genP10 successed", "base64 successed", "genRandom successed", "获取密钥句柄成功",
				"genSymKey successed", "signature_withKeyType KEY_USAGE_SIGN success : true", "signVerify successed",
				"asymDecrypt successed", "asymDecrypt_withKeyType successed", "symEncDec successed",
				"symEncDec 3segment successed", "hash successed", "hmac successed", "genHmacKey 计算成功",
				"KAA_GenTmpKeyPair success", "exchKey hmac successed", "exchKey sym successed", "\nsucessed\n",
				"KeyHandleOper successed!", "parse Cert successed!", "formatTransform successed", "测试完成"})
			assertTrue(text.contains(line), line);
		// Equal first and last positions allow at most one "failed", and the next line requires
		// that one to be the refused signing with the encryption key.
		assertEquals(text.indexOf("failed"), text.lastIndexOf("failed"));
		assertTrue(text.contains("signature_withKeyType KEY_USAGE_ENC failed"));
		// Any text containing "Exception" fails the test, and the whole output is shown as the
		// message.
		assertFalse(text.contains("Exception"), text);
		// a choice that is no number asks again, and only the device then chosen is tested
		assertTrue(text.contains("输入非法命令字符"));
		// "测试完成" must appear exactly once, so the input leads to only a single full run.
		assertEquals(text.indexOf("测试完成"), text.lastIndexOf("测试完成"));
	}
}
