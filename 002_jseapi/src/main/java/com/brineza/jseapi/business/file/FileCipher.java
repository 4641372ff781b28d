/*
 * Encrypts or decrypts an input stream into an output stream through a BaseInterface device, one
 * block per call. init must run first: it opens the cipher context, writes a header when
 * encrypting or reads and checks one when decrypting, and then opens a digest context. bolckUpdate
 * then reads, transforms and writes one chunk. It returns true until the input reports nothing
 * left, by which point the final cipher call has been made.
 */
package com.brineza.jseapi.business.file;

import com.brineza.jseapi.JseException;
import com.brineza.jseapi.base.data.SymContext;
import com.brineza.jseapi.base.data.key.SymKey;
import com.brineza.jseapi.base.data.ptr.Context;
import com.brineza.jseapi.business.BlockCipher;
import com.brineza.jseapi.business.CipherParams;
import com.brineza.jseapi.business.StreamCipherParams;
import com.brineza.jseapi.device.BaseInterface;

import java.io.IOException;

/**
 * 文件的加/解密运算实现
 * 
 */
public class FileCipher implements BlockCipher{
	private BaseInterface inter = null;
	private boolean forEncryption = true;
	private StreamCipherParams param = null;

	public FileCipher (BaseInterface inter){
		this.inter = inter;
	}
	/**
	 * Bytes read per bolckUpdate call; a value given to setBlockSize takes effect on the next
	 * call.
	 */
	private int blockSize = 0x10;
	private SymContext context = null;
	private Context hashContext = null;
	private int calcedLength = 0;
	/**
	 * Only the header length is added to this count; block output is not added.
	 */
	private int outputLength = 0;
	@Override
	public void init(boolean forEncryption, CipherParams param)
			throws JseException {
		if (inter == null){
			throw new JseException("没有指定设备");
		}
		if(param == null){
			throw new JseException("输入的参数为空");
		}
		this.forEncryption = forEncryption;
		if(param instanceof StreamCipherParams){
			this.param = (StreamCipherParams)param;
		}else{
			throw new JseException("初始化参数不正确，应为 StreamCipherParams类型");
		}
		// The key is rebuilt from its raw bytes, so the supplied key's state is dropped and the
		// usage becomes KEY_USAGE_SEED.
		SymKey symKey = new SymKey(this.param.getKey().getData());
		if(this.forEncryption){
			context = inter.symEncryptInit(symKey);
			// No fields are set on the provider, so toBytes yields 720 zero bytes.
			FileHeaderProvider provider = new FileHeaderProvider();
			try{
				byte[] headers = provider.toBytes();
				this.param.getOutputStream().write(headers);
				outputLength+=headers.length;
			}catch(IOException ex){
				throw new JseException("写入文件头失败： " + ex.getMessage());
			}
		}else{
			context = inter.symDecyrptInit(symKey);
			int headerLen = FileHeader.getHeaderLength();
			
			byte[] headData = new byte[headerLen];
			try{
				// A single read must return the whole header; a short read fails.
				int len = this.param.getInputStream().read(headData);
				if(len < headData.length){
					throw new JseException("解密文件时，读取文件头长度失败");
				}							
			}catch(IOException ex){
				throw new JseException("解密文件时，读取文件头失败");
			}
			// The header is parsed only for its checks, and the result is not kept.
			new FileHeader(headData);
		}
		hashContext = inter.digestInit();
	}

	@Override
	public boolean bolckUpdate() throws JseException {
		//调用加密(解密)更新操作
		if (context == null){
			throw new JseException("没有调用初始化运算");
		}
		byte[] blockData = new byte[getBlockSize()];
		int blockLen = 0;
		try{
			blockLen = param.getInputStream().read(blockData);			
		}catch(IOException ex){
			throw new JseException("密码运算时，读取数据失败");
		}
		// read 在流结束时返回 -1
		if(blockLen <= 0){
			return false;
		}
		boolean isFinal = false;
		try{
			// When nothing more is available, the input counts as ended, so the block just read
			// goes to the final cipher call.
			isFinal = (param.getInputStream().available() == 0);
		}catch(IOException ex){
			throw new JseException("获取文件待处理信息长度失败");
		}
		byte[] data = new byte[blockLen];
		System.arraycopy(blockData,0,data,0,data.length);
		byte[] outData = null;
		if(!isFinal){
			if(forEncryption){
				outData = inter.symEncryptUpate(context, data);
			}else{
				outData = inter.symDecryptUpate(context,data);
			}
			//同时计算摘要
			inter.digestUpdate(hashContext, data);
		}else{
			if(forEncryption){
				outData = inter.symEncryptFinal(context, data);				
				inter.digestFinal(hashContext, data);
			}else{
				outData = inter.symDecryptFinal(context,data);
			}
		}
		// Counts input bytes. A 40-byte input with block size 16 reads 16, 16 and then 8 bytes;
		// the third call is final, so calcedLength becomes 40 and the call returns false.
		calcedLength += blockLen;
		try{
			param.getOutputStream().write(outData);
			return !isFinal;
		}catch(IOException ex){
			throw new JseException("密码运算数据写入文件失败");
		}
	}

	@Override
	public int getClacedSize() {
		return calcedLength;
	}

	@Override
	public String getAlgrithm() {
		//当前暂未实现
		return null;
	}

	public int getBlockSize() {
		return blockSize;
	}
	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

}
