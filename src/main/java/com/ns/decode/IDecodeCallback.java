package com.ns.decode;

import java.util.HashMap;

/**
 * 解码回调接口
 */
public interface IDecodeCallback {

	/**
	 * 解码完成后的回调
	 * @param dataPackages 解析完成的数据包，以index区分
	 */
	public void onDecodeFinish(HashMap<String, byte[]> dataPackages);

	/**
	 * 解码错误时回调
	 * @param errorInfo 错误信息
	 */
	public void onDecodeError(String errorInfo);
}
