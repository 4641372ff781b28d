package com.brineza.jseapi.business;

import com.brineza.jseapi.JseException;

/**
 * 数据的分块处理接口
 * 
 */
public interface BlockCipher{

    /**
     * 进行分块处理的初始化,后续调用bolckUpdate之前
     * @param forEncryption 用于指定当前的加密运算是加密还是解密 (true/ 加密; false/ 解密)
     * @param param 输入运算的参数
     * @throws JseException 初始化失败
     */
	void init(boolean forEncryption, CipherParams param) throws JseException;
	/**
	 * 分块输入参数.注意:由于分块处理为了灵活性,这里的参数选择都是由实现类自己护理
	 * @return 是否输入完毕
	 * @throws JseException 算法异常(当算法处理不是整块对齐),或者分块失败
	 */
	boolean bolckUpdate() throws JseException;
	/**
	 * 获取运算的算法标识,用于自动确定分块大小
	 * @return 算法标识
	 */
	String getAlgrithm();
	/**
	 * 获取应答分块结果长度
	 * @return 应答分块结果长度
	 */
	int getClacedSize();

	/**
	 * 获取计算的大小
	 * @return 计算的大小
	 */
	int getBlockSize();
}
