package com.ns.decode;

/**
 * 编码、解码类的共同父类
 */
public abstract class AbstractDecode {

	/**
	 * 解析设置好的数据包
	 * @param callback 解析完成后、解析失败的回调，传null会抛出异常
	 */
	public abstract void parseData(IDecodeCallback callback);
}
