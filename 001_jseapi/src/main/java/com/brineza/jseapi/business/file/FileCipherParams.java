package com.brineza.jseapi.business.file;

import com.brineza.jseapi.base.data.key.Key;
import com.brineza.jseapi.business.StreamCipherParams;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * 文件加解密的参数对象
 */
public class FileCipherParams extends StreamCipherParams {
  // 表示输入流和输出流是否在内部建立
  private boolean isFreeSource = false;

  /**
   * 输入文件和输出文件的路径，创建输入输出流来进行加解密操作
   * 
   * @param key 加密的密钥
   * @param inputFilepath 输入文件的路径
   * @param outputFilepath 输出文件的路径
   * @throws FileNotFoundException
   */
  public FileCipherParams(Key key, String inputFilepath, String outputFilepath)
      throws FileNotFoundException {
    // Streams opened here are owned by this object and are closed in clear() or finalize.
    super(key, new FileInputStream(inputFilepath), new FileOutputStream(
        outputFilepath));
    isFreeSource = true;
  }

  /**
   * 传入构造好的输入和输出流
   * 
   * @param key 加密的密钥
   * @param input 文件的输入流
   * @param output 文件的输出流
   */
  public FileCipherParams(Key key, FileInputStream input, FileOutputStream output) {
    super(key, input, output);
    // Streams passed in stay owned by the caller and are never closed here.
    isFreeSource = false;
  }

  /**
   * Closes the streams opened here if clear() was never called.
   */
  protected void finalize() throws Throwable {
    if(isFreeSource){
      this.getInputStream().close();
      this.getOutputStream().close();
    }
  }

  /**
   * 清除参数，并关闭内部建立的输入输出流
   */
  public void clear() {
    super.clear();
    try {
      finalize();
    } catch (Throwable e) {
      // 关闭失败也不再重复关闭
    }
    isFreeSource = false;
  }
}
