package com.ns.nsbletizhilib;

/**
 * 回调接口
 */
public abstract class ITiZhiBleGattCallbackHelper {

	/**
	 * 连接状态改变时的回调
	 * 
	 * @param status   操作的状态
	 * @param newState 连接之后的状态
	 */
	public void onConnectionStateChange(int status, int newState) {
	}

	/**
	 * 远程设备服务被找到时回调
	 * 
	 * @param status 服务发现的状态
	 */
	public void onServicesDiscovered(int status) {
	}

	/**
	 * 远程设备中读取到新的value时的回调
	 * 
	 * @param status 读操作的状态
	 */
	public void onCharacteristicRead(int status) {
	}

	/**
	 * 远程设备中写入新的value时的回调
	 * 
	 * @param status 写操作的状态
	 */
	public void onCharacteristicWrite(int status) {
	}

	/**
	 * 读取远程设备Characteristic的descriptor时回调
	 * 
	 * @param status 操作的状态
	 */
	public void onDescriptorRead(int status) {
	}

	/**
	 * 写入远程设备Characteristic的descriptor后的回调
	 * 
	 * @param status 操作的状态
	 */
	public void onDescriptorWrite(int status) {
	}

	/**
	 * 远地设备的可靠写操作完成时的回调
	 * 
	 * @param status 可靠写操作的状态
	 */
	public void onReliableWriteCompleted(int status) {
	}

	/**
	 * 读取到远程设备连接的RSSI时的回调
	 *
	 * @param rssi   信号强度值
	 * @param status 操作状态
	 */
	public void onReadRemoteRssi(int rssi, int status) {
	}

	/**
	 * 连接超时时的回调
	 * 
	 * @param state 超时时所处的状态
	 */
	public void onConnTimeout(int state) {

	}

	/**
	 * 当扫描停止时的回调
	 */
	public void onStopScan() {
	}

	/**
	 * 当接收到体质数据时的回调
	 * 
	 * @param data 体质数据
	 */
	public void onTiZhiDataReceived(TiZhiData data) {
	}
}
