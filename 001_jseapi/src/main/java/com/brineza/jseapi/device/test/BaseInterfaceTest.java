/*
 * Runs an interactive console exercise of a BaseInterface cryptographic device API. testUI reads a
 * menu choice and maps it to a device id. It then calls initialize, openDevice and loginDevice
 * with a fixed PIN, runs test, calls closeDevice and finaliz, and asks again. test runs the
 * individual checks in a fixed order, and most of them catch their own exceptions and print
 * success or failure so later checks still run. Chunked checks split a buffer into 16- or 32-byte
 * pieces, rebuild the output with append, and compare it with equals against a one-shot result or
 * the original zero-filled input.
 */
package com.brineza.jseapi.device.test;

import com.sun.org.apache.xml.internal.security.exceptions.Base64DecodingException;
import com.sun.org.apache.xml.internal.security.utils.Base64;
import com.brineza.jseapi.JseException;
import com.brineza.jseapi.base.data.DateRegion;
import com.brineza.jseapi.base.data.ExchKeyParam;
import com.brineza.jseapi.base.data.SymContext;
import com.brineza.jseapi.base.data.key.HmacKey;
import com.brineza.jseapi.base.data.key.Key;
import com.brineza.jseapi.base.data.key.KeyPair;
import com.brineza.jseapi.base.data.key.PublicKey;
import com.brineza.jseapi.base.data.key.SymKey;
import com.brineza.jseapi.base.data.ptr.Context;
import com.brineza.jseapi.base.data.ptr.KeyHandle;
import com.brineza.jseapi.base.data.ptr.Pointer;
import com.brineza.jseapi.base.data.x509.CRL;
import com.brineza.jseapi.base.data.x509.Cert;
import com.brineza.jseapi.base.data.x509.Chain;
import com.brineza.jseapi.base.data.x509.X509Name;
import com.brineza.jseapi.device.BaseImpl;
import com.brineza.jseapi.device.BaseInterface;
import com.brineza.jseapi.device.InterProvider;
import com.brineza.jseapi.device.JniImpl;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

/**
 * Holds only static members; the shared console reader is the single piece of state kept between
 * rounds.
 */
public class BaseInterfaceTest {
	public static void main(String[] args) throws Exception {
		// testUI repeats itself by calling itself again, so main returns only after Q, end of
		// input, or an exception that escapes a round.
		testUI();
	}
	
	//单条接口测试
	private static void testOne() throws Exception{
		// Unlike testUI, this builds JniImpl directly instead of going through InterProvider, and
		// always opens device id 3.
		BaseInterface inter = new JniImpl();
		inter.initialize();
		inter.openDevice(3);
		inter.loginDevice("11111111".getBytes());
		
		genP10(inter);
		inter.closeDevice();
		inter.finaliz();
	}
	
	// 各轮共用一个读取器, 管道输入的后续行不会被前一轮的缓冲吞掉
	private static final BufferedReader read = new BufferedReader(new InputStreamReader(System.in));
	//简单单条测试界面
	private static void testUI() throws Exception{
		System.out.println("input the device id: (KM_SERVER: 0 , AHTH30: 1 , HDE: 2, Quit: Q) :");
		// readLine returns null once standard input is exhausted, which the next check treats like
		// Q.
		String line = read.readLine();
		// 输入结束 (null) 与 Q 一样退出
		if(line == null || line.toLowerCase().equals("q")){
			read.close();
			return;
		}
		
		int dev = 0;
		// On a bad number this asks again through testUI and returns when that call returns.
		try {
			dev = Integer.parseInt(line);
		} catch (Exception e) {
			System.out.println("输入非法命令字符");
			testUI();
			return;
		}
		
		// Menu choice 0 maps to device id 3, 1 to 11 and 2 to 2. Any other number prints the
		// unsupported message and still continues with the default id 3.
		int devId = 3;
		if(dev == 0){
			devId = 3;
		}else if(dev == 1){
			devId = 11;
		}else if(dev ==2){
			devId = 2;
		}else{
			System.out.println("不支持的设备类型");
		}
		
		// A fresh instance is created for every round. The calls must come in this order:
		// initialize, openDevice, loginDevice, the tests, then closeDevice and finaliz.
		BaseInterface inter = InterProvider.createInstanse();
		inter.initialize();
		inter.openDevice(devId);
		inter.loginDevice("11111111".getBytes());
		test(inter);
		inter.closeDevice();
		inter.finaliz();
		System.out.println("测试完成");
		// Each new round is a nested call, so every round adds one frame to the call stack until
		// the user quits.
		testUI();
	}
	
	
	
	/**
	 * The checks for genP10, base64, getErrorInfo and parseCert do not catch everything they call,
	 * so an exception there leaves test and ends the current testUI round.
	 */
	public static void test(BaseInterface inter) throws JseException, IOException{
		genP10(inter);
		base64(inter);
		testRandom(inter);
		
		
		getKeyHanlde(inter);
		
		genSymKey(inter);
		signVerify(inter);
		asymEncDec(inter);
		symEncDec(inter);
		hash(inter);
		hmac(inter);
		genHmackey(inter);
		// exchKey receives two newly created instances and opens them on the same device id as
		// inter, which it reads through a BaseImpl cast.
		exchKey(InterProvider.createInstanse(),InterProvider.createInstanse(), inter);
		verifyCert(inter);
		
		KeyHandleOper(inter);
		parseCert(inter);
		UKOper(inter);
		formatTransform(inter);
		getErrorInfo(inter);
	}

	private static void devIsConnected(BaseInterface inter) throws JseException{
		boolean rst = false;
		try {
			// Queries device id 3 regardless of which device the caller opened.
			rst = inter.isDevIn(3);
			System.out.println("devIsConnected successed:" + rst);
		} catch (Exception e) {
			System.out.println("devIsConnected : " + e.getMessage());
		}
	}
	private static void modifyPin(BaseInterface inter) throws JseException{
		try {
			// A successful call changes the PIN away from the value that every other method here
			// passes to loginDevice.
			inter.modifyPin("11111111".getBytes(), "22222222".getBytes());
		} catch (JseException e) {
			System.out.println("modifyPin:" + e.getMessage());
		}
	}
	
	private static void testRandom(BaseInterface inter) throws JseException{
		try {
			// Asks for 123 random bytes, but only a null result counts as failure; the length is
			// not checked.
			byte[] rand = inter.genRandom(123);
			if(rand == null){
				System.out.println("genRandom failed" );
			}else{
				System.out.println("genRandom successed");
			}
		} catch (Exception e) {
			System.out.println("genRandom failed " + e.getMessage());
		}
	}
	
	private static byte[] genSymKey(BaseInterface inter) throws JseException{
		try {
			// Passes Key.NULL as the protecting key. The method returns the raw key data on
			// success and null when any exception is caught.
			Key key = inter.genKey_withType(1, Key.NULL);
			if(key.getData() == null){
				System.out.println("genSymKey failed" );
			}else{
				System.out.println("genSymKey successed");
			}
			return key.getData();
		} catch (Exception e) {
			System.out.println("genSymKey failed " + e.getMessage());
			return null;
		}
	}
	
	private static void genAsymkey(BaseInterface inter) throws JseException{
		try {
			PublicKey pk = inter.exportPubkey(0);
			// Public key 0 is exported first and passed as the third argument; only a null pair is
			// reported as failure.
			KeyPair pair = inter.genAsymKey(2, 2, pk);
			if(pair == null){
				System.out.println("产生非对称密钥对失败！");
			}else{
				System.out.println("产生非对称密钥对成功！");
			}
		} catch (Exception e) {
			System.out.println("genAsymkey :"+e.getMessage());
		}
	}
	
	private static void genHmackey(BaseInterface inter) throws JseException{
		try {
			byte[] src = new byte[122];
			PublicKey pk = inter.exportPubkey(0);
			Key k = inter.genKey_withType(1, pk);
			int isCipher = 1;
			// Device id 3 uses isCipher 0 and every other device uses 1. The same value is reused
			// for the import and for the direct HMAC below, so both paths read the key bytes the
			// same way.
			if(((BaseImpl)inter).getDevId() == 3){
				isCipher = 0;
			}
			KeyHandle handle = inter.importHMACKey(isCipher, new HmacKey(k.getData()));
			// Computes the HMAC of 122 zero bytes through the imported handle, then frees the
			// handle. The result from the raw key bytes below must match it for the check to pass.
			byte[] hmacRst = inter.hmacWithKeyType(2, new HmacKey(handle), src);
			inter.freeKeyHandle(0, handle);
				
			byte[] hmacRst1 = inter.hmacWithKeyType(isCipher, new HmacKey(k.getData()), src);
			if(equals(hmacRst, hmacRst1))
				System.out.println("genHmacKey 计算成功 ");
			else
				System.out.println("genHmacKey 计算失败");
		} catch (Exception e) {
			System.out.println("genHmacKey:"+e.getMessage());
		}
	}
	
	private static void getKeyHanlde(BaseInterface inter) throws JseException{
		try {
			// Requests the handle at index 16 and releases it immediately; a thrown exception
			// prints the combined get/free failure message.
			KeyHandle handle = inter.getKeyHandle(16);
			inter.freeKeyHandle(0, handle);
			if(handle == null){
				System.out.println("获取密钥句柄失败");
			}else{
				System.out.println("获取密钥句柄成功");
			}
		} catch (Exception e) {
			System.out.println("keyHandle 获取释放失败");
		}
	}
	
	private static void getErrorInfo(BaseInterface inter) throws JseException{
		// Looks up three error codes. getErrorDesc is not inside a try, so a failure here ends
		// test.
		String errorInfo = inter.getErrorDesc(11374);
		System.out.println("11372:" + inter.getErrorDesc(11372));
		System.out.println("11374:" + errorInfo);
		System.out.println("-108001:" + inter.getErrorDesc(-108001));
	}
	
	private static void signVerify(BaseInterface inter) throws JseException{
		byte[] sign = null;
		boolean verifyRet = false;
		try {
			// Signs 159 zero bytes with key usage 0 and verifies with exported public key 0. A
			// false verify result prints nothing; only a true result or an exception produces
			// output.
			sign = inter.signature_withKeyType(0, new byte[159]);
			verifyRet = inter.verify(inter.exportPubkey(0), new byte[159], sign);
			if(verifyRet)
				System.out.println("signature_withKeyType KEY_USAGE_SIGN success : " + verifyRet);
		} catch (JseException e) {
			System.out.println("signature_withKeyType KEY_USAGE_SIGN failed");
		}
		
		try {
			// If this call throws, sign keeps the signature from the first block, and that older
			// signature is what the third block verifies.
			sign = inter.signature_withKeyType(1, new byte[123]);
			verifyRet = inter.verify(inter.exportPubkey(1), new byte[123], sign);
			if(verifyRet)
				System.out.println("signature_withKeyType is " + verifyRet);
		} catch (JseException e) {
			System.out.println("signature_withKeyType KEY_USAGE_ENC failed");
		}
		try {
			// For this block, a thrown JseException prints the overall success message, and a true
			// result prints the failure text.
			verifyRet = inter.verify(inter.exportPubkey(1), new byte[123], sign);//用加密证书验签
			if(verifyRet)
				System.out.println("verify exception test failed : " + verifyRet);
		} catch (JseException e) {
			System.out.println("signVerify successed");
		}
	}
	
	
	private static void asymEncDec(BaseInterface inter) throws JseException{
		try {
			PublicKey pk = inter.exportPubkey(0);
			// Encrypts 2048 zero bytes with public key 0, decrypts without naming a key type, and
			// compares the result with a fresh zero array of the same size.
			byte[] encedData = inter.asymEncrypt(pk, new byte[2048]);
			byte[] srcData = inter.asymDecrypt(encedData);
			if(equals(srcData, new byte[2048])){
				System.out.println("asymDecrypt successed");
			}else{
				System.out.println("asymDecrypt failed");
			}
		} catch (Exception e) {
			System.out.println("asymEncDec exception:" + e.getMessage());
		}
		
		try {
			PublicKey signPKey = inter.exportPubkey(0);
			byte[] encedData = inter.asymEncrypt(signPKey, new byte[123]);
			// The second round names key type 0 explicitly for decryption, while encryption again
			// uses exported public key 0.
			byte[] srcData = inter.asymDecrypt_withKeyType(0, encedData);
			if(equals(srcData, new byte[123])){
				System.out.println("asymDecrypt_withKeyType successed");
			}else{
				System.out.println("asymDecrypt_withKeyType failed");
			}
		} catch (Exception e) {
			System.out.println("asymEncDecWithKeyType exception:" + e.getMessage());
		}
	}
	
	private static void symEncDec(BaseInterface inter) throws JseException{
		
		try {
			// The genKey result is cast to SymKey; if it is a different Key subtype, the
			// ClassCastException is caught below and printed as an exception.
			SymKey wKey = (SymKey) inter.genKey();
			
			byte[] symEncedData = inter.symEncrypt(wKey, new byte[123]);
			byte[] decedData = inter.symDecrypt(wKey, symEncedData);
			
			if(equals(decedData, new byte[123]))
				System.out.println("symEncDec successed");
			else
				System.out.println("symEncDec failed");
			
			// tranKey re-wraps wKey under exported public key 1, and the multi-part run below uses
			// this transformed key for both encryption and decryption.
			SymKey transKey = inter.tranKey(inter.exportPubkey(1), wKey);
			byte[] src = new byte[123];
			//测试三段加密、解密
			int seperLen = 16;
			// For 123 bytes, arrays is 123 / 16 = 7 full blocks, which is 112 bytes, and lastLen
			// is 11. That remainder goes to symEncryptFinal.
			int arrays = src.length / seperLen;
			int lastLen = src.length - (seperLen * arrays);
			byte[] encData = new byte[0];
			SymContext context = inter.symEncryptInit(transKey);
			for (int i = 0; i < arrays; i++) {
				byte[] temp = new byte[seperLen];
				System.arraycopy(src, i * seperLen, temp, 0, seperLen);
				byte[] tempEncedData = inter.symEncryptUpate(context, temp);
				encData = append(encData, tempEncedData);
			}
			
			byte[] temp = new byte[lastLen];
			System.arraycopy(src, src.length - temp.length, temp, 0, temp.length);
			byte[] finalEncedData = inter.symEncryptFinal(context, temp);
			encData = append(encData,finalEncedData);
			
			//解密
			context = inter.symDecyrptInit(transKey);
			// Decryption counts blocks from the ciphertext length. For a 128-byte ciphertext,
			// arrays is 8, so 7 blocks go through symDecryptUpate and the last 16 bytes go to
			// symDecryptFinal.
			arrays = encData.length / seperLen;
			lastLen = seperLen;
			byte[] decData = new byte[0];
			for (int i = 0; i < arrays - 1; i++) {
				temp = new byte[seperLen];
				System.arraycopy(encData, i * seperLen, temp, 0, seperLen);
				
				byte[] tempDecedData = inter.symDecryptUpate(context, temp);
				decData = append(decData,tempDecedData);
			}
			
			temp = new byte[lastLen];
			System.arraycopy(encData, encData.length - temp.length, temp, 0, temp.length);
			byte[] finalDecdData = inter.symDecryptFinal(context, temp);
			decData = append(decData,finalDecdData);
			
			if(equals(decData, new byte[123])){
				System.out.println("symEncDec 3segment successed");
			}else{
				System.out.println("symEncDec 3segment failed");
			}
		} catch (Exception e) {
			System.out.println("symEncDec exception:" + e.getMessage());
		}
		
	}
	
	private static void genP10(BaseInterface inter) throws JseException{
		// Fills the subject name fields and requests a P10 for exported public key 0 in the
		// interface's own code format. Nothing here catches exceptions, so a failure propagates
		// out of test.
		X509Name name = new X509Name();
		name._C = "中华人民共和国";
		name._CN = "xxxx";
		name._ST = "四川省";
		name._L = "成都市";
		name._O = "30所";
		name._OU = "1部";
		
		PublicKey pk = inter.exportPubkey(0);
		
		int codeFormat = inter.getCodeFormat();
		byte[] p10 = inter.genP10(name, pk, codeFormat, 1, 1);
		
		if(p10 != null){
			// Prints the request bytes as text in the platform default charset, which assumes the
			// chosen code format is printable.
			System.out.println(new String(p10));
			System.out.println("genP10 successed");
		}else{
			System.out.println("genP10 failed");
		}
	}
	
	private static void hash(BaseInterface inter) throws JseException{
		try {
			// Compares a one-shot digest of 1025 zero bytes with a chunked digest. The chunked run
			// sends 64 blocks of 16 bytes (1024 bytes) to digestUpdate and the last single byte to
			// digestFinal.
			byte[] src = new byte[1025];
			byte[] hash = inter.digest(new byte[1025]);
			
			int seperLen = 16;
			int arrays = src.length / seperLen;
			int lastLen = src.length - (seperLen * arrays);
			byte[] decData = new byte[0];
			Context context = inter.digestInit();
			for (int i = 0; i < arrays; i++) {
				byte[] temp = new byte[seperLen];
				System.arraycopy(src, i * seperLen, temp, 0, seperLen);
				inter.digestUpdate(context, temp);
			}
			
			byte[] temp = new byte[lastLen];
			System.arraycopy(src, src.length - temp.length, temp, 0, temp.length);
			byte[] finalHashData = inter.digestFinal(context, temp);
			
			if(equals(finalHashData, hash)){
				System.out.println("hash successed");
			}else{
				System.out.println("hash failed");
			}
		} catch (Exception e) {
			System.out.println("hash:" + e.getMessage());
		}
		
	}

	private static void hmac(BaseInterface inter1) throws JseException{
		try {
			BaseImpl inter = (BaseImpl)inter1;
			byte[] src = new byte[123];
			int isCipher = 1;
			HmacKey macKey = null;
			// Device id 3 gets a 64-byte all-zero key used with isCipher 0. Other devices get a
			// key generated under exported public key 0 and use isCipher 1.
			if(inter.getDevId() == 3){
				isCipher = 0;
				macKey = new HmacKey(new byte[64]);
			}else{
				PublicKey pk = inter.exportPubkey(0);
				macKey = new HmacKey(inter.genKey_withType(1, pk).getData());
			}
			KeyHandle handle = inter.importHMACKey(isCipher, macKey);
			
			// The handle-based HMAC result is discarded, so this step only checks that the call
			// does not throw before the handle is freed.
			inter.hmacWithKeyType(2, new HmacKey(handle), src);
			inter.freeKeyHandle(0, handle);
			
			// The one-shot HMAC of 123 zero bytes is the reference. The chunked run uses 7 blocks
			// of 16 bytes and then 11 bytes in hmacFinal, all with the same key object.
			byte[] hmac = inter.hmac(macKey, src);
			
			int seperLen = 16;
			int arrays = src.length / seperLen;
			int lastLen = src.length - (seperLen * arrays);
			Context context = inter.hmacInit(macKey);
			for (int i = 0; i < arrays; i++) {
				byte[] temp = new byte[seperLen];
				System.arraycopy(src, i * seperLen, temp, 0, seperLen);
				inter.hmacUpdate(context, temp);
			}
			
			byte[] temp = new byte[lastLen];
			System.arraycopy(src, src.length - temp.length, temp, 0, temp.length);
			byte[] finalMacData = inter.hmacFinal(context, temp);
			
			if(equals(finalMacData, hmac)){
				System.out.println("hmac successed");
			}else{
				System.out.println("hmac failed");
			}
		} catch (Exception e) {
			System.out.println("hamc exception:" + e.getMessage());
		}
	}
	private static void verifyCert(BaseInterface inter) throws JseException, IOException{
		try {
			// Reads the certificate, chain and CRL from paths relative to the working directory.
			// Success means both verifyCert and verifyCertEx, the latter with the current time,
			// returned without throwing.
			Cert cert = new Cert(fileRead("test/Cert.cer"));
			Chain chain = new Chain(fileRead("test/chain"));
			CRL crl = new CRL(fileRead("test/crl.crl"));
			inter.verifyCert(cert, chain, crl);
			inter.verifyCertEx(cert, chain, crl, new Date());
			
			System.out.println("sucessed");
		} catch (Exception e) {
			System.out.println("failed : " +e.getMessage());
		}
		
	}
	
	private static void exchKey(BaseInterface localInter, BaseInterface peerInter,BaseInterface inter) throws JseException{
		// Each side uses a fixed 32-byte identity. The peer call below passes the two identities
		// in the opposite order.
		byte[] localId = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa".getBytes();//本方身份标识
		byte[] peerId = "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb".getBytes();//对端身份标识
		
		//import and login
		localInter.initialize();
		localInter.openDevice(((BaseImpl)inter).getDevId());
		localInter.loginDevice("11111111".getBytes());
		
		peerInter.openDevice(((BaseImpl)inter).getDevId());
		peerInter.loginDevice("11111111".getBytes());
		
		ExchKeyParam local = null, peer = null;//会话协商临时密钥
		Pointer keyLocal = null, keyPeer = null,keyLocal_sym = null, keyPeer_sym = null;//会话协商临时密钥对应的句柄，以及协商密钥的句柄
		int keyUsage= 1;//测试密钥协商密钥使用的密钥对
		try {
			// If either call throws, local or peer stays null and is still passed to the exchange
			// calls below.
			local = localInter.KAA_GenTmpKeyPair(keyUsage);
			peer = peerInter.KAA_GenTmpKeyPair(keyUsage);
			System.out.println("KAA_GenTmpKeyPair success ：");
		} catch (Exception e) {
			System.out.println("KAA_GenTmpKeyPair Exception ：" + e.getMessage());
		}
			
		//密钥协商的密钥导入
		try {
			// The two sides pass 1 and 2 as the first argument and swap own and other parameters
			// and identities. The second argument is 0 here and 1 in the symmetric block, and the
			// derived key must come out the same on both sides.
			keyLocal = localInter.KAAExchangeKey(1, 0, keyUsage, local, localId, peer, peerId);
			keyPeer = peerInter.KAAExchangeKey(2, 0, keyUsage, peer, peerId, local, localId);
			
			// Equal HMACs of 2048 zero bytes under the two independently derived handles show that
			// both sides reached the same key.
			byte[] hmacLocal = localInter.hmacWithKeyType(2, new HmacKey((KeyHandle)keyLocal), new byte[2048]);
			byte[] hmacPeer = peerInter.hmacWithKeyType(2, new HmacKey((KeyHandle)keyPeer), new byte[2048]);
			
			if(equals(hmacPeer, hmacLocal)){
				System.out.println("exchKey hmac successed");
			}else{
				System.out.println("exchKey hmac failed");
			}
			localInter.freeKeyHandle(0, keyLocal);
			peerInter.freeKeyHandle(0, keyPeer);
		} catch (Exception e) {
			System.out.println("exchKey hmac Exception ：" + e.getMessage());
		}
		
		//加解密测试
		try {
			keyLocal_sym = localInter.KAAExchangeKey(1, 1, keyUsage, local, localId, peer, peerId);
			keyPeer_sym = peerInter.KAAExchangeKey(2, 1, keyUsage, peer, peerId, local, localId);
			
			// Eight bytes of 'a' are encrypted under the local key and decrypted under the peer
			// key, so a match requires both derived keys to agree.
			byte[] src = {(byte)'a',(byte)'a',(byte)'a',(byte)'a',(byte)'a',(byte)'a',(byte)'a', (byte)'a'};
			byte[] symEncData = localInter.symEncrypt(new SymKey((KeyHandle)keyLocal_sym), src);
			byte[] symDecData = peerInter.symDecrypt(new SymKey((KeyHandle)keyPeer_sym), symEncData);
	
			if(equals(symDecData, src)){
				System.out.println("exchKey sym successed");
			}else{
				System.out.println("exchKey sym failed");
			}
			localInter.freeKeyHandle(0, keyLocal_sym);
			peerInter.freeKeyHandle(0, keyPeer_sym);
			// 成功时同样释放临时密钥并关闭两个实例 (库由 inter 继续使用, 不结束)
			localInter.freeKeyHandle(0, local.getTempPrivateKeyHandle());
			localInter.freeKeyHandle(0, local.getTempPubKeyHandle());
			peerInter.freeKeyHandle(0, peer.getTempPrivateKeyHandle());
			peerInter.freeKeyHandle(0, peer.getTempPubKeyHandle());
			localInter.closeDevice();
			peerInter.closeDevice();
		} catch (Exception e) {
			System.out.println("exchKey sym exception ：" + e.getMessage());
			// On the exception path the library is also finalized.
			try {
				localInter.freeKeyHandle(0, local.getTempPrivateKeyHandle());
				localInter.freeKeyHandle(0, local.getTempPubKeyHandle());
				peerInter.freeKeyHandle(0, peer.getTempPrivateKeyHandle());
				peerInter.freeKeyHandle(0, peer.getTempPubKeyHandle());
			} catch (Exception e1) {
				System.out.println("freeKeyHandle failed ：" + e1.getMessage());
			}
			
			localInter.closeDevice();
			localInter.finaliz();
			peerInter.closeDevice();
			peerInter.finaliz();
		}
	}
	
	private static void base64(BaseInterface inter) throws JseException{
		byte[] src = new byte[123];
		// Round-trips 123 zero bytes through base64Encode and base64Decode. It is not guarded, so
		// an exception ends test.
		byte[] encode = inter.base64Encode(src);
		byte[] decode = inter.base64Decode(encode);
		
		if(!equals(decode, src))
			System.out.println("base64 failed");
		else
			System.out.println("base64 successed");
	}
	
	private static void parseCert(BaseInterface inter) throws JseException, IOException{
		// The eleven pieces concatenate into one Base64 certificate. It is decoded with the
		// JDK-internal XML security Base64 class, and a decoding error is rethrown as
		// JseException.
		String s1 = "MIICajCCAfegAwIBAgIIMBMzEAAAADYwCgYIKoEcz1UBhDQwRDERMA8GA1UEAwwI5Zub5bedQ0Ex";
		String s2 =   "DzANBgNVBAgMBuWbm+W3nTEeMBwGA1UEBgwV5Lit5Y2O5Lq65rCR5YWx5ZKM5Zu9MB4XDTE2MDUw";
		String s3 =   "NDE2MDAwMFoXDTI2MDUwNTE1NTk1OVowgZMxHjAcBgNVBAYMFeS4reWNjuS6uuawkeWFseWSjOWb";
		String s4 =   "vTEPMA0GA1UECAwG55yB5Lu9MQ8wDQYDVQQHDAbln47luIIxDzANBgNVBAoMBuWNleS9jTEPMA0G";
		String s5 =   "A1UECwwG6YOo6ZeoMQ8wDQYDVQQDDAblkI3np7AxHDAaBgkqhkiG9w0BCQEWDW1haWxAbWFpbC5j";
		String s6 =   "b20weTATBgcqhkjOPQIBBggqgRzPVQGDUANiAASikcpXxK+m19Kv74bJ90PYNCzlggdtUZ1+tM3o";
		String s7 =   "O5aVQ3kUZ2goUzOuiyQRjbt2GzSfG8Nn0XIAm2ZWyyR+TSO43g5yHKHuLf3V1ZnR/usIGki5G6Ku";
		String s8 =   "XsGn/zu38Nkp72ajYzBhMAkGA1UdEwQCMAAwCwYDVR0PBAQDAgbAMEcGA1UdJQRAMD4GCCsGAQUF";
		String s9 =   "BwMDBgorBgEEAYI3FAICBggrBgEFBQcDAgYIKwYBBQUHAwkGCCsGAQUFBwMIBggrBgEFBQcDBDAK";
		String s10 =  "BggqgRzPVQGENANhAEWeui2EkJ16nQGi9d7WkARcmxvgljXm3wooDydwYeKFjwTCpn/f25CCWHS7";
		String s11 =  "OYAKTd3Zt+u1SPcQYN+t5HMfI911BvvmG2tWuO4qmluWhE4PI9cX1ogjK4FXMaoegVdLlw==";
		String s =s1+s2+s3+s4+s5+s6+s7+s8+s9+s10+s11; 
		Cert cert = null;
		try {
			cert = new Cert(Base64.decode(s));
		} catch (Base64DecodingException e1) {
			throw new JseException("获取证书数据失败");
		}
		
		String dn = inter.getDnFromCert(cert);
		System.out.println("dn:" + dn);
		
		String sn = inter.getSnFromCert(cert);
		System.out.println("serialNum:" + sn);
		
		inter.getPubkeyFromCert(cert);
		
		DateRegion dateRe = inter.getValidDateFromCert(cert);
		System.out.println("startDate:" + dateRe.getStartDate().toString());
		System.out.println("endDate:" + dateRe.getEndDate().toString());
		
		// Wraps the Base64 text of the same certificate bytes to exercise the Base64 variant of
		// public key extraction. The final success line prints even when pk1 is null.
		Cert certBase64 = new Cert( inter.base64Encode(cert.getData()));
		
		PublicKey pk1 = inter.getPubkeyFromBase64Cert(certBase64);
		if(pk1 == null)
			System.out.println("getPubkeyFromBase64Cert failed");
		System.out.println("parse Cert successed!");
	}
	
	private static void UKOper(BaseInterface inter) throws JseException{
		try {
			// Each UK call has its own try, so a failure in one still lets the following ones run.
			inter.UK_ExportCert(0);
		} catch (Exception e) {
			System.out.println("UK_ExportCert : " + e.getMessage());
		}
		
		try {
			String id = inter.UK_getKeyId();
			System.out.println("id :" + id);
		} catch (Exception e) {
			System.out.println("UK_getKeyId : " + e.getMessage());
		}
		
		try {
			int retryCount = inter.UK_getRetryCount();
			System.out.println("retryCount : " + retryCount);
		} catch (Exception e) {
			System.out.println("UK_getRetryCount : " + e.getMessage());
		}
		
		try {
			// Writes 12 zero bytes to file test2 at offset 0 and reads 12 back. A mismatch is
			// thrown and then caught by the same block, so it only prints. This local read hides
			// the static console reader.
			inter.UK_WriteFile("test2", 0, new byte[12]);
			byte[] read = inter.UK_ReadFile("test2", 0, 12L);
			
			if(!equals(read, new byte[12])){
				throw new JseException("UK write read data not equal");
			}
		} catch (Exception e) {
			System.out.println("UK_WriteFile  UK_ReadFile Exception" + e.getMessage());
		}
		
	}
	
	private static void transportFile(BaseInterface inter) throws JseException{
		inter.loginDevice("11111111".getBytes());
		Key key = inter.genKey();
		// Uses Windows-style relative paths under test and converts with mode 1 using the raw data
		// of a freshly generated key.
		inter.convertFileProtect(1, new SymKey(key.getData()), ".\\test\\test.txt", ".\\test\\convertFile.txt");
	}
	
	private static void symTrans(BaseInterface inter) throws JseException, IOException{
		inter.loginDevice("11111111".getBytes());
		// The same key data serves as both old and new key. The file is transformed with mode 1
		// and then mode 0, and the final result is decrypted and printed as text. The key from
		// genKey_withType(3, ...) is discarded.
		Key key = inter.genKey_withType(2, inter.exportPubkey(1));
		inter.fileEncrypt(new SymKey(key.getData()), ".\\test\\test.txt", ".\\test\\convertFile.txt");
		
		inter.genKey_withType(3, inter.exportPubkey(1));
		byte[] data = fileRead(".\\test\\convertFile.txt");
		
		byte[] transData = symTrans(inter,new SymKey(key.getData()), new SymKey(key.getData()), 1, data);
		transData = symTrans(inter,new SymKey(key.getData()), new SymKey(key.getData()), 0, transData);
		byte[] decData1 = inter.symDecrypt(new SymKey(key.getData()), transData);
		System.out.println(new String(decData1));
	}
	
	private static byte[] symTrans(BaseInterface inter,SymKey key,SymKey newKey,int transMode,byte[] data)throws JseException{
		SymContext[] contexts = inter.symTransformInit(transMode, key, newKey);
		int arrayLen = 32;
		byte[] temp = new byte[arrayLen];
		// the last block (1..arrayLen bytes) always goes to symTransformFinal
		int arrays = ((data.length - 1) / arrayLen);
		int lastArrayLen = data.length - arrayLen * arrays;
		byte[] transData = new byte[0];
		for (int i = 0; i < arrays; i++) {
			// temp is reused for each update, and every iteration overwrites all 32 of its bytes.
			System.arraycopy(data, i * arrayLen, temp, 0, arrayLen);
			byte[] decData = inter.symTransformUpdate(contexts, temp);
			transData = append(transData, decData);
		}
		
		temp = new byte[lastArrayLen];
		System.arraycopy(data, arrays * arrayLen, temp, 0, lastArrayLen);
		byte[]lastDecData = inter.symTransformFinal(contexts, temp);
		transData = append(transData, lastDecData);
		
		return transData;
	}
	
	private static void fileOper(BaseInterface inter) throws JseException{
		Key key = inter.genKey();
		String infile = ".\\test\\test.txt";
		String encedFile = ".\\test\\encryptedFile.txt";
		String decedFile = ".\\test\\decryptedFile.txt";
		// Encrypts and decrypts with the same key data. The input and decrypted files are then
		// compared byte for byte, and read errors are rethrown as JseException.
		inter.fileEncrypt(new SymKey(key.getData()), infile, encedFile);
		inter.fileDecrypt(new SymKey(key.getData()), encedFile, decedFile);
		
		byte[] hashData = inter.fileHash(".\\test\\test.txt"); 
		
		System.out.println("fileHash successed: ");
		System.out.println(new String(inter.base64Encode(hashData)));
		
		try {
			byte[] inFileData = fileRead(infile);
			byte[] decedFileData = fileRead(decedFile);
			
			if(equals(inFileData, decedFileData))
				System.out.println("fileEncDec Successed");
			else
				System.out.println("fileEncDec failed");
		} catch (Exception e) {
			throw new JseException(e.getMessage());
		}
	}
	
	private static void formatTransform(BaseInterface inter) throws JseException{
		try {
			PublicKey pk = inter.exportPubkey(0);
			// Each conversion pair is called only for its side effect of not throwing; the results
			// are never compared with pk.
			byte[] pkRef = inter.ECCPub_der2ref(pk.getData());
			inter.ECCPub_ref2der(pkRef);
			
			byte[] pkRef1 = inter.ECCPub_der2Ref(0, pk.getData());
			inter.ECCPub_ref2Der(0, pkRef1);
			System.out.println("formatTransform successed");
		} catch (Exception e) {
			System.out.println("formatTransform Exception:" + e.getMessage());
		}
	}
	
	private static void KeyHandleOper(BaseInterface inter) throws JseException{
		try {
			PublicKey pk = inter.exportPubkey(1);
			// Generates a pair under exported public key 1 and signs 123 zero bytes with its
			// private key, passing key handle 18 wrapped as a Key. The verify result is not
			// checked, so only an exception reports failure.
			KeyPair keypair = inter.genAsymKey(2, 2, pk);
			
			KeyHandle keyHandle = inter.getKeyHandle(18);
			System.out.println(keyHandle.getPeer());
			byte[] sign = inter.signture_withPriv(keypair.getPrivateKey(), 2, new Key(keyHandle), new byte[123]);
			inter.verify(keypair.getPublicKey(), new byte[123], sign);
		
			System.out.println("KeyHandleOper successed!");
		} catch (Exception e) {
			System.out.println("KeyHandleOper Key_USAGE_ENC Exception" + e.getMessage());
		}
	}
	
	private static void loginWithApp(BaseInterface inter) throws JseException{
		String appName = "1";
		String pin = "11111111";
		// Logs in with application name "1" and the same fixed PIN used elsewhere.
		inter.loginDevice_withApp(appName.getBytes(), pin.getBytes());
		System.out.println("loginWithApp success!");
	}
	
	
	
	
	/**
	 * Always allocates a new array of the combined length and leaves both inputs unchanged. For
	 * example, {1,2} and {3} give {1,2,3}.
	 */
	private static byte[] append(byte[] src,byte[] append){
		byte[] rst = new byte[src.length + append.length];
		System.arraycopy(src, 0, rst, 0, src.length);
		System.arraycopy(append, 0, rst, src.length, append.length);
		return rst;
	}
	
	/**
	 * Reads in 1024-byte pieces and stops at the first read that returns fewer bytes, with -1
	 * treated as 0. A 2048-byte file takes two full reads, and then a third read returns -1 and
	 * appends nothing.
	 */
	private static byte[] fileRead(String filepath) throws IOException{
		FileInputStream fr = new FileInputStream(filepath);
		byte[] rst = new byte[0];
		while(true){
			byte[] temp = new byte[1024];
			int r = fr.read(temp);
			if(r < temp.length){
				byte[] t = new byte[r < 0 ? 0 : r];
				System.arraycopy(temp, 0, t, 0, t.length);
				rst = append(rst, t);
				break;
			}else{
				rst = append(rst,temp);
			}
		}
		
		fr.close();
		return rst;
	}
	
	
	
	/**
	 * Two nulls are equal, while one null or different lengths are not. Otherwise it scans from
	 * the last index down and stops at the first mismatch. For {1,2} and {1,3}, i stops at 1, so
	 * the result is false; i drops below 0 only when every byte matched.
	 */
	public static boolean equals(byte[] a,byte[] b){
		if(a == b && a == null){
			return true;
		}
		if(a== null || b== null){
			return false;
		}
		if(a.length != b.length){
			return false;
		}
		int i = 0;
		for (i = a.length - 1; i >= 0; i--) {
			if(a[i] != b[i]){
				break;
			}
		}
		if(i < 0){
			return true;
		}else{
			return false;
		}
	}
}
