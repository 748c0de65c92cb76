package com.ns.nsbletizhilib;

/**
 * 自动生成的BuildConfig类
 */
public final class BuildConfig {
	// 是否为调试版本
	public final static boolean DEBUG = true;
}
