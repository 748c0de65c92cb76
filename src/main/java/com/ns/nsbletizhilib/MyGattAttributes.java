/*
 * Maps GATT UUID strings to readable labels. The constructor fills a per-instance table with a few
 * fixed entries. lookup returns a label or a caller-supplied fallback, and addGattAttribute
 * inserts new entries or appends to existing ones. Each instance owns its own table, so labels
 * added through one instance are not seen by another.
 */
package com.ns.nsbletizhilib;

import java.util.HashMap;

/**
 * 通用的gatt、descriptor、characteristic特征值UUID
 */
public class MyGattAttributes {

	
	// 服务
	public final static String SERVICE_BATTERY = "0000180f-0000-1000-8000-00805f9b34fb";
	
	// 描述符
	public final static String DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	
	// 特征
	public final String CHARACTERISTIC_IMHERE_BATTERY_LEVEL_UUID = "00002a19-0000-1000-8000-00805f9b34fb";
	
	// 所有gatt特征值
	private HashMap<String, String> attributes = new HashMap<String, String>();

	/**
	 * 对所有gatt特征值进行注册
	 */
	public MyGattAttributes() {
		// Sample Services.
		attributes.put("0000180d-0000-1000-8000-00805f9b34fb", "【心率·服务：0x180d】");
		attributes.put("0000180a-0000-1000-8000-00805f9b34fb", "【设备信息·服务：0x180a】");
		attributes.put(SERVICE_BATTERY, "【电池·服务：0x180】");

		// Sample Characteristics.
		attributes.put("00002a29-0000-1000-8000-00805f9b34fb", "【制造商名称·特征值：0x2a29】");
		// The characteristic key is an instance field, not a static one; its initializer runs
		// before this constructor body, so it already holds its value here.
		attributes.put(CHARACTERISTIC_IMHERE_BATTERY_LEVEL_UUID, "【电池电量·特征值：0x2a19】");
		attributes.put(DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG, "【客户端特征配置·描述符0x2902】");
	}

	/**
	 * 查找gatt特征值的名称
	 * @param uuid gatt特征值的uuid
	 * @param defaultName 查找不到时的默认名称
	 * @return 特征值在gatt协议中的名称
	 */
	public String lookup(String uuid, String defaultName) {
		final String name = attributes.get(uuid);
		// A null result means there is no entry. A key stored with a null label also falls back to
		// defaultName.
		return name == null ? defaultName : name;
	}

	/**
	 * 添加GattAttribute
	 * @param uuid uuid
	 * @param attributeName attributeName
	 * @return 如果哈希表已经含有该uuid，返回已经存在的attributeName；否则返回null
	 */
	public String addGattAttribute(String uuid, String attributeName) {
		if (attributes.containsKey(uuid)) {
			// An existing label is kept and the new name is appended after " ; ", e.g. label A
			// plus B becomes "A ; B"; the value returned is the old label A.
			return attributes.put(uuid, attributes.get(uuid) + " ; " + attributeName);
		} else {
			return attributes.put(uuid, attributeName);
		}
	}
}
