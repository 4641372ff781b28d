/*
 * Stream cipher parameters over file streams. When built from paths, the object owns the streams,
 * and clear closes both; finalize also runs clear.
 */
package com.brineza.jseapi.business.file;

import com.brineza.jseapi.base.data.key.Key;
import com.brineza.jseapi.business.StreamCipherParams;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件加密运算的参数,这里仅仅是对于StreamCipherParams的扩充,
 * 负责在清除时,自动释放输入/输出流
 * 
 */
public class FileCipherParams extends StreamCipherParams{

	/**
	 * 通过文件路径构造,清除时自动关闭输入/输出流
	 * @throws IOException 文件的读取/写入失败
	 */
	public FileCipherParams(Key key, String inputFilepath, String outputFilepath) 
		throws IOException{
		super(key,new FileInputStream(inputFilepath),new FileOutputStream(outputFilepath));
		// Streams opened here are owned by this object, so clear must close them.
		needFreeSource = true;
	}
	
	/**
	 * 构造函数
	 * @param key 密钥
	 * @param input 输入的文件
	 * @param output 输出的文件
	 */
	public FileCipherParams(Key key,FileInputStream input, FileOutputStream output){
		super(key,input,output);
		// Streams supplied by the caller stay open, and the caller must close them.
		needFreeSource = false;
	}
	private boolean needFreeSource = false;
	@Override
	protected void finalize() throws Throwable {
		clear();
	}
	@Override
	public void clear(){
		if(needFreeSource) {
			try{
				this.getInputStream().close();
				this.getOutputStream().close();
			}catch(Exception e){
				return;
			}finally{
				// The flag is reset even when closing throws, so a later clear or finalize does
				// nothing.
				needFreeSource = false;
			}
		}
	}
	
}
