package com.brineza.jseapi.business.file;

import com.brineza.jseapi.JseException;

/**
 * 文件格式提供者
 *  格式：
 *    文件头(16 bytes)+HMAC标志(4 bytes)
 *    										+摘要算法标识(16 bytes)+摘要(4 + n bytes,长度+ 数据)
 *    										+签名算法标识(16 bytes)+签名(4 + n bytes,长度+ 数据)
 *    										+密文算法标识(16 bytes)+密文(4 bytes,长度) + 密文数据
 * 
 */
public class FileHeaderProvider {
	private Object [] objects = new Object[8];
	/**
	 * Output is always 720 bytes. Unset fields leave zero bytes.
	 */
	private final int fileHeadLen = 720;
	private final int [] objectsLength = {16,4,16,132,16,516,16,4};
	/****************************************
	 *  设置文件头标识
	 * @param flag 文件头标识
	 ****************************************/
	public void setFileHeaderFlag(String flag){
		objects[0] = flag;
	}
	/***************************************
	 * 设置文件摘要标志
	 */
	public void setHmacFlag(int hmacFlag){
		objects[1] = new Integer(hmacFlag);
	}
	/**************************************
	 * 设置摘要
	 * @param hashAlg 摘要算法标识
	 * @param hashData  摘要数据
	 */
	public void setHash(String hashAlg, byte[] hashData){
		objects[2] = hashAlg;
		objects[3] = hashData;
	}
	/*****************************************
	 * 设置签名值
	 * @param signAlg 签名算法标识
	 * @param sign 签名数据
	 */
	public void setSign(String signAlg,byte[] sign){
		objects[4] = signAlg;
		objects[5] = sign;
	}
	/************************************
	 * 设置加密信息
	 * @param encAlg 加密算法标识
	 * @param encLen 待加密的文件长度
	 */
	public void setEnc(String encAlg , int encLen){
		objects[6] = encAlg;
		objects[7] = new Integer(encLen);
	}
	
	


	/**
	 * 转换成 byte[]
	 * @return byte[]
	 * @throws JseException
	 */
	public byte[] toBytes() throws JseException{
		// Strings are padded to 16 bytes and ints take 4 bytes.
		byte[] rst = new byte[this.fileHeadLen];
		int loc = 0;
		byte[] sBytes = null;
		int offSet = 0;
		for(int i=0;i<objects.length;i++){
			// Each field moves on by its own slot, so an unset field stays zero.
			sBytes = null;
			offSet = objectsLength[i];
			if(objects[i] instanceof String){
				sBytes = ((String)objects[i]).getBytes();
				// The limit is on the encoded bytes from the platform default charset, not on
				// characters.
				if (sBytes.length > 0x10){
					throw new JseException("字符串的长度超出了最大限制");
				}
				offSet = 0x10;
				
			}else if(objects[i] instanceof Integer){
				sBytes = int2bytes(((Integer)objects[i]).intValue());
				offSet = 4;
			}else if(objects[i] instanceof byte[]){
				byte[] temp = (byte[])objects[i];
				// Index 3 is the digest, limited to 128 bytes. Other byte fields, such as the
				// signature, are limited to 512.
				if (i == 3){
					if(temp.length> 128){
						throw new JseException("摘要值的长度超出了最大限制");
					}
				}else{
					if(temp.length > 512){
						throw new JseException("签名的长度超出了最大限制");
					}
				}
				sBytes = new byte[temp.length+4];
				System.arraycopy(int2bytes(sBytes.length), 0, sBytes, 0, 4);
				//写入变长数据长度
				System.arraycopy(temp, 0, sBytes, 4, temp.length);
			}
			// Null fields write nothing.
			if(sBytes != null){
				System.arraycopy(sBytes, 0, rst, loc, sBytes.length);
			}
			loc+=offSet;
		}
		return rst;
	}
	/**
	 * 转换4字节数组
	 * @param i 输入的int值
	 * @return 4字节数组
	 */
	private byte[] int2bytes(int i){
		// Little-endian: 0x01020304 becomes 04 03 02 01.
		byte[] rst = new byte[4];
		for(int j=0;j<4;j++){
			rst[j] = (byte) (0xff & (i >> (8 * j)));
		}
		return rst;
	}
}
