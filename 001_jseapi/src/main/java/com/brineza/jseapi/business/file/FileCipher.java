/*
 * Encrypts or decrypts an input stream block by block through a device interface, and feeds each
 * block read to a running digest. init must run first: it picks the direction and builds the
 * symmetric context from the key. On encryption it writes a fixed-length header to the output, and
 * on decryption it reads one from the input. After that, bolckUpdate is called repeatedly until it
 * returns true. Each call reads up to blockSize bytes, passes them to the update or final cipher
 * step, and writes the result to the output stream.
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

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 文件加解密的主要处理类
 */
public class FileCipher implements BlockCipher {
  private BaseInterface inter = null;
  private boolean forEncryption = true;
  private StreamCipherParams param = null;
  /**
   * Read size for each bolckUpdate call; setBlockSize takes effect from the next call, because the
   * buffer is sized when each call starts.
   */
  private int blockSize = 16;
  /**
   * Set only by init, so bolckUpdate refuses to run while it is still null.
   */
  private SymContext context = null;
  private Context hashContext = null;
  // 已经计算的文件的长度
  private int calcedLength = 0;
  // 最后一次运算块的大小
  private int lastLength = 0;
  // 已经计算和已经输出的结果的长度
  private int outputLength = 0;

  /**
   * 传入加解密的设备的实例来进行构建加解密的操作对象
   * 
   * @param inter
   */
  public FileCipher(BaseInterface inter) {
    this.inter = inter;
  }

  /**
   * 初始化加解密的操作，得到了存储密钥的 {@link SymContext} 对象，并且初始化了摘要的计算对象
   * <p>在加密的时候往输出文件中写入文件头
   * <p>在解密的时候从输入中读取了文件头的信息
   * @param forEncryption true 加密 ; false 解密
   * @param param 加解密参数，应为 {@link StreamCipherParams} 类型
   * @throws JseException
   */
  public void init(boolean forEncryption, CipherParams param)
      throws JseException {
    if (inter == null) {
      throw new JseException("没有指定设备");
    }
    if (param == null) {
      throw new JseException("输入的参数为空");
    }
    this.forEncryption = forEncryption;
    // Any other CipherParams subtype falls through to the final else and is rejected.
    if (param instanceof StreamCipherParams) {
      this.param = (StreamCipherParams) param;
      SymKey symKey = new SymKey(this.param.getKey().getData());
      FileInputStream stream = (FileInputStream) this.param.getInputStream();
      if (this.forEncryption) {
        context = inter.symEncryptInit(symKey);

        FileHeaderProvider provider = new FileHeaderProvider();

        try {
          // Encryption writes a header from an empty provider: 720 zero bytes.
          this.param.getOutputStream().write(provider.toBytes());
        } catch (IOException e) {
          throw new JseException("写入文件头失败： " + e.getMessage());
        }
      } else {
        context = inter.symDecyrptInit(symKey);

        // Decryption must consume exactly the header length before bolckUpdate reads, so that the
        // first cipher block starts where encryption's header ended.
        int headerLen = FileHeader.getHeaderLength();
        byte[] headData = new byte[headerLen];
        try {
          // A single short read counts as a failure here; it is not retried.
          int readLen = this.param.getInputStream().read(headData);
          // 判断文件头是否读取完整
          if (readLen < headData.length) {
            throw new JseException("解密文件时，读取文件头长度失败");
          }
        } catch (IOException e) {
          throw new JseException("解密文件时，读取文件头失败");
        }

        new FileHeader(headData);
      }
      hashContext = inter.digestInit();
    } else {
      throw new JseException("初始化参数不正确，应为 StreamCipherParams类型");
    }
  }

  /**
   * 执行文件的加解密过程，将分块的数据进行加解密，并且计算文件摘要
   * 
   * @return true:完成计算;false:没有完成计算
   * @throws JseException
   */
  public boolean bolckUpdate() throws JseException {
    // 判断context 是否已经生成
    if (context == null) {
      throw new JseException("没有调用初始化运算");
    }

    byte[] blockData = new byte[getBlockSize()];
    int readLen = 0;
    try {
      readLen = param.getInputStream().read(blockData);
    } catch (IOException e) {
      throw new JseException("密码运算时，读取数据失败");
    }
    // 没有读到数据（包括已到达流末尾）视为完成
    if (readLen <= 0) {
      // If the previous call saw bytes still available but this read returns nothing, the loop
      // ends here and no final cipher call is made.
      return true;
    }

    boolean isFinal = false; // true 完成 false 未完成
    try {
      // The last block is detected by available() after the read. With a 40-byte input and
      // blockSize 16, the reads return 16 (24 left, update), 16 (8 left, update), then 8 (0 left,
      // final), and the call returns true.
      isFinal = param.getInputStream().available() == 0;
    } catch (IOException e) {
      throw new JseException("获取文件待处理信息长度失败");
    }
    // 由于读取的长度可能存在问题，需重新生成数组,部分算法加解密数据需要等长，需要先取出有效的数据
    byte[] temp = new byte[readLen];
    // Only the valid bytes are passed on, so an 8-byte read into a 16-byte buffer reaches the
    // cipher and the digest as 8 bytes, with no trailing zeros.
    System.arraycopy(blockData, 0, temp, 0, temp.length);

    byte[] cipherData = null;
    if (!isFinal) {
      if (forEncryption) {
        cipherData = inter.symEncryptUpate(context, temp);
      } else {
        cipherData = inter.symDecryptUpate(context, temp);
      }
    } else {
      if (forEncryption) {
        cipherData = inter.symEncryptFinal(context, temp);
      } else {
        cipherData = inter.symDecryptFinal(context, temp);
      }
    }
    // Counts input bytes only, excluding the header; after the 40-byte example it is 40.
    calcedLength += readLen;

    // The digest always covers the input side: plaintext when encrypting, ciphertext when
    // decrypting.
    inter.digestUpdate(hashContext, temp);

    try {
      // Whatever the device returned for this step is written, so the output size per call can
      // differ from readLen.
      param.getOutputStream().write(cipherData);
    } catch (IOException e) {
      throw new JseException("密码运算数据写入文件失败");
    }
    return isFinal;
  }


  /**
   * 返回已经计算的长度，在解密的时候可以用来校验解密前后的值是否相同
   */
  public int getClacedSize() {
    return calcedLength;
  }

  /**
   * 返回当前使用的算法
   */
  public String getAlgrithm() {
    return null;
  }

  public int getBlockSize() {
    return blockSize;
  }

  public void setBlockSize(int blockSize) {
    this.blockSize = blockSize;
  }

}
