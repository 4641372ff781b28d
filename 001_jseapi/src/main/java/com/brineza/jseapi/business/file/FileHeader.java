package com.brineza.jseapi.business.file;

import com.brineza.jseapi.JseException;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

/**
 * 文件头设计
 */

public class FileHeader {

	/**
	 * Field sizes in order, summing to 720: 16+4+16+132+16+516+16+4. 132 is a 4-byte length plus
	 * 128 bytes; 516 is 4 plus 512.
	 */
	private final int [] objectsLength = {16,4,16,132,16,516,16,4};
	private Object [] objects = new Object[8];
	public FileHeader(byte[] fileHeaderData) throws JseException{
		
		head = fileHeaderData;
		try{
			parse();
		}catch(UnsupportedEncodingException e){
			throw new JseException(e.getMessage());
		}
	}
	/**
	 * 获取加密头标识
	 * @return 加密头标识
	 */
	public String getFileHeader() { return (String)objects [0]; }
	/**
	 * 获取hmac标识
	 * @return hmac标识
	 */
	public int getHmacFlag() { return (Integer)objects [1]; }
	/**
	 * 获取摘要算法标识
	 * @return 算法标识
	 */
	public String getHashAlg() { return (String) objects [2]; }
	/**
	 * 获取文件的的摘要信息
	 * @return 文件的摘要信息
	 */
	public byte[] getHash() { return (byte[])objects [3]; }
	/**
	 * 获取签名算法标识,可能为null
	 * @return 签名标识,可能为null
	 */
	public String getSignAlg() { return (String)objects [4]; }
	/**
	 * 获取签名, 可能为null
	 * @return 签名, 可能为null
	 */
	public byte[] getSign() { return (byte[])objects [5]; }
	/**
	 * 获取加密标识
	 * @return 加密标识
	 */
	public String encAlg() { return (String)objects [6]; }
	/**
	 * 获取加密长度
	 * @return 加密长度
	 */
	public int encLen() { return (Integer)objects [7]; }
	private byte[] head = null;
	/**
	 * Must match FileHeaderProvider's length, because the decrypt path reads exactly this many
	 * bytes.
	 */
	private static final int fileHeadLen  = 720;
	
	/**
	 * 获取头的长度
	 * @return 头的长度
	 */
	public static int getHeaderLength(){
		return fileHeadLen; 
	}
	/**
	 * 解析文件
	 * @throws JseException 解析异常
	 * @throws UnsupportedEncodingException 字符串编码不支持
	 */
	private void parse() throws JseException, UnsupportedEncodingException{
		int loc = 0;
		// A null head skips the length check.
		if(head != null){
			if(head.length < fileHeadLen){
				throw new JseException("解析的文件头长度不符合文件头长度");
			}
		}
		// Fields are typed by width: 4 is an int, 16 is a string, anything else is length-prefixed
		// bytes.
		for(int i=0;i<objectsLength.length;i++){
			if(objectsLength[i] == 4){
				objects[i] = new Integer(parseInt(head,loc ,objectsLength[i]));
			}else if(objectsLength[i] == 16){
				objects[i] = parseString(head,loc,objectsLength[i]);
			}else {
				objects[i] = parseBytes(head, loc,objectsLength[i]);
			}
			loc += objectsLength[i];
		}
	}
	/**
	 * 将字节转码为字符串
	 * @param src 转码字节
	 * @param offset 偏移
	 * @param length 长度
	 * @return 转码结果
	 * @throws java.io.UnsupportedEncodingException
	 * @throws JseException 解析异常
	 */
	private String parseString(byte[] src,int offset,int length) throws UnsupportedEncodingException,
	JseException{
		checkBounds(src,offset,length);
		// 去掉补零
		return new String(src,offset,length,"UTF-8").replaceAll("\0+$", "");
		
	}
	/**
	 * 将字节转码字节数组
	 * @param src 原始字节
	 * @param offset 偏移
	 * @param length 长度
	 * @return 转码字节数组
	 * @throws JseException 解析异常
	 */
	private byte[] parseBytes(byte[] src,int offset,int length) throws JseException{
		checkBounds(src,offset,length);
		//拷贝数据从src 到结果中
		int len = parseInt(src,offset,4);	//解析数组长度, 长度含自身的4字节
		if(len > 0) len -= 4;
		checkBounds(src,offset+4,len);
		byte[] rst = new byte[len];
		System.arraycopy(src,offset+4,rst,0,rst.length);
		return rst;
		
	}
	/**
	 * 解析int 值
	 * @param src 原始字节
	 * @param offset 偏移地址
	 * @param length offset开始四个字节的组合
	 * @return 组合结果
	 * @throws JseException 解析异常
	 */
	private int parseInt(byte[] src,int offset,int length)throws JseException{
		checkBounds(src,offset,length);
		byte[] bytes = new byte[length];
		// The providers write little-endian; the bytes are reversed for BigInteger.
		for(int i=0;i<length;i++){
			bytes[i] = src[offset + length - 1 - i];
		}
		return (new BigInteger(bytes).intValue());
	}
	/**
	 * 检查边界,如果出现边界则抛出异常
	 * @param src 输入数据
	 * @param offset 偏移
	 * @param length 长度
	 * @throws JseException
	 */
	private void checkBounds(byte[] src,int offset,int length) throws JseException{
		// Rejects negative offsets and lengths, and any range extending past src.
		if(offset < 0){
			throw new JseException("数组偏移为负值 ");
		}
		if(length < 0){
			throw new JseException("解析的数组输入长度负值 ");
		}
		if((offset + length) > src.length){
			throw new JseException("解析的数组输入超过了数组边界");
		}
	}
}
