/*
 * Implements the session methods of BaseInterface by forwarding each call unchanged to a protected
 * abstract hook prefixed with an underscore (finaliz goes to _finalize), so a subclass such as
 * JniImpl supplies only the device work. The only state kept here is the id of the last device
 * opened.
 */
package com.brineza.jseapi.device;

import com.brineza.jseapi.JseException;

/**
 * 设备接口的公共部分: 会话调用交给实现类的 _ 方法, 并记录打开的设备号
 */
public abstract class BaseImpl implements BaseInterface {
	/**
	 * Stays 0 until an openDevice call succeeds; closeDevice does not reset it.
	 */
	private int devId;

	public int getDevId() {
		return devId;
	}
	@Override
	public void initialize() throws JseException {
		_initialize();
	}
	@Override
	public void openDevice(int devId) throws JseException {
		_openDevice(devId);
		// Set only after _openDevice returns, so if the open throws JseException the earlier
		// device's id, or 0, is kept.
		this.devId = devId;
	}
	@Override
	public void loginDevice(byte[] pinData) throws JseException {
		_loginDevice(pinData);
	}
	@Override
	public void loginDevice_withApp(byte[] pkiAppName, byte[] pkiPin) throws JseException {
		_loginDevice_withApp(pkiAppName, pkiPin);
	}
	@Override
	public void loginUsbKey(String container, byte[] pin) throws JseException {
		_loginUsbKey(container, pin);
	}
	@Override
	public void closeDevice() throws JseException {
		_closeDevice();
	}
	@Override
	public void finaliz() throws JseException {
		_finalize();
	}
	protected abstract void _initialize() throws JseException;
	protected abstract void _openDevice(int devId) throws JseException;
	protected abstract void _loginDevice(byte[] pinData) throws JseException;
	protected abstract void _loginDevice_withApp(byte[] pkiAppName, byte[] pkiPin) throws JseException;
	protected abstract void _loginUsbKey(String container, byte[] pin) throws JseException;
	protected abstract void _closeDevice() throws JseException;
	protected abstract void _finalize() throws JseException;
}
