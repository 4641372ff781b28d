/*
 * Builds a fixed 720-byte file header from eight optional fields, each filling a fixed slot in the
 * array. toBytes walks the slots in order. Strings take 16 bytes, integers 4 little-endian bytes,
 * and the hash and signature arrays take a 4-byte length prefix plus room for 128 or 512 bytes.
 * Unset slots stay zero, and the setters may be called in any order before toBytes.
 */
package com.brineza.jseapi.business.file;

import com.brineza.jseapi.JseException;

/**
 * 文件头的保存工具，将文件头的数据保存到数组中
 */
public class FileHeaderProvider {

  private Object[] objects;
  private final int fileHeadLen = 720;
  /**
   * The widths add up to 720 (16+4+16+132+16+516+16+4). They are used only to skip unset slots, so
   * they must match the offsets toBytes uses for set ones.
   */
  private final int[] objectsLength = {16, 4, 16, 132, 16, 516, 16, 4};

  public FileHeaderProvider() {
    // The slots are flag, hmac flag, hash algorithm, hash, sign algorithm, signature, encryption
    // algorithm and encryption length. An unset slot stays zero.
    objects = new Object[8];
  }

  public void setFileHeaderFlag(String flag) {
    objects[0] = flag;
  }

  public void setHmacFlag(int hmacFlag) {
    objects[1] = new Integer(hmacFlag);
  }

  public void setHash(String hashAlg, byte[] hashData) {
    objects[2] = hashAlg;
    objects[3] = hashData;
  }

  public void setSign(String signAlg, byte[] sign) {
    objects[4] = signAlg;
    objects[5] = sign;
  }

  public void setEnc(String encAlg, int encLen) {
    objects[6] = encAlg;
    objects[7] = new Integer(encLen);
  }

  public byte[] toBytes() throws JseException {
    byte[] rst = new byte[fileHeadLen];
    int loc = 0;
    byte[] sBytes = null;
    int offSet = 0;
    for (int i = 0; i < objects.length; i++) {
      if (objects[i] instanceof String) {
        sBytes = ((String) objects[i]).getBytes();
        if (sBytes.length > 16) {
          throw new JseException("字符串的长度超出了最大限制");
        }
        // A shorter string is padded by the zeroed buffer: "SM4" fills 3 bytes and the next slot
        // still starts 16 bytes on. getBytes uses the platform charset, so the limit applies after
        // encoding.
        offSet = 16;
      } else if (objects[i] instanceof Integer) {
        sBytes = int2bytes(((Integer) objects[i]).intValue());
        offSet = 4;
      } else if (objects[i] instanceof byte[]) {
        byte[] temp = (byte[]) objects[i];
        // Slot 3 is the hash; the only other array slot is 5, the signature.
        if (i == 3) {
          if (temp.length > 128) {
            throw new JseException("摘要值的长度超出了最大限制");
          }
          // 长度字段加上摘要值的最大长度
          offSet = 4 + 128;
        } else {
          if (temp.length > 512) {
            throw new JseException("签名的长度超出了最大限制");
          }
          // 长度字段加上签名的最大长度
          offSet = 4 + 512;
        }
        sBytes = new byte[temp.length + 4];
        // The prefix stores sBytes.length, which includes the prefix. A 32-byte hash is therefore
        // written as 36, followed by its 32 bytes, with zeros filling the rest of the 132-byte
        // slot.
        System.arraycopy(int2bytes(sBytes.length), 0, sBytes, 0, 4);
        System.arraycopy(temp, 0, sBytes, 4, temp.length);
      } else {
        loc += objectsLength[i];
        continue;
      }

      System.arraycopy(sBytes, 0, rst, loc, sBytes.length);
      loc += offSet;
    }
    return rst;
  }

  /**
   * Negative values keep their two's-complement bytes, so -1 becomes FF FF FF FF.
   */
  private byte[] int2bytes(int i) {

    byte[] rst = new byte[4];

    for (int j = 0; j < 4; j++) {
      // Little-endian: 1 becomes 01 00 00 00.
      rst[j] = (byte) ((i >> (j * 8)) & 0xFF);
    }

    return rst;
  }

}
