package com.ns.decode;

import java.util.HashMap;

/**
 * 体质数据帧的解码
 * <p>
 * 1、设置好数据包（按index顺序）<br/>
 * 2、调用parseData()方法解析数据包<br/>
 */
public class TiZhiDecode extends AbstractDecode {

	static {
		// Loads the native code behind decodeData; if the library cannot be loaded, initializing
		// this class fails before any instance exists.
		System.loadLibrary("NSBleTiZhiLib");
	}

	// 数据包集合（4个数据包，以index区分）
	private HashMap<String, byte[]> dataPackages = new HashMap<String, byte[]>(4);

	/**
	 * 添加数据包
	 * 
	 * @param index 数据包序号
	 * @param data  数据包数据
	 * @return 如果已包含该序号的数据包返回之前的数据包，否则返回null。
	 */
	public synchronized byte[] addDataPackage(String index, byte[] data) {
		// A repeated index replaces the earlier package. Only the keys "1" to "4" are decoded; any
		// other key stays in the map and reaches the callback undecoded.
		return dataPackages.put(index, data);
	}

	/**
	 * 解析数据包
	 * 
	 * @param callback 解析完成后、解析失败的回调，传null会抛出异常
	 */
	@Override
	public synchronized void parseData(IDecodeCallback callback) {
		if (callback == null) {
			throw new IllegalArgumentException("callback: " + callback);
		}
		if (dataPackages.size() <= 0) {
			callback.onDecodeError("数据包为空！！！请先调用addDataPackage()方法设置数据包");
			return;
		}

		// 处理数据
		byte[] data1 = dataPackages.get("1");
		byte[] data2 = dataPackages.get("2");
		byte[] data3 = dataPackages.get("3");
		byte[] data4 = dataPackages.get("4");

		if (data1 == null || data2 == null || data3 == null || data4 == null) {
			callback.onDecodeError("数据包不完整：" + data1 + "," + data2 + "," + data3 + "," + data4);
			return;
		}

		// 解码数据
		data1 = decodeData(data1, data2, data3, data4, (byte) 1);
		data2 = decodeData(data1, data2, data3, data4, (byte) 2);
		data3 = decodeData(data1, data2, data3, data4, (byte) 3);
		data4 = decodeData(data1, data2, data3, data4, (byte) 4);

		// Decoded frames overwrite the raw packages, so a second parseData decodes them again. The
		// callback gets this same map while the lock is held.
		dataPackages.put("1", data1);
		dataPackages.put("2", data2);
		dataPackages.put("3", data3);
		dataPackages.put("4", data4);
		callback.onDecodeFinish(dataPackages);
	}
    /**
     * 解码方法
     * @param package1 数据包1
     * @param package2 数据包2
     * @param package3 数据包3
     * @param package4 数据包4
     * @param index 数据包序号
     * @return 解码后的数据帧
     */
	public native byte[] decodeData(byte[] package1, byte[] package2, 
			byte[] package3, byte[] package4, byte index);
}
