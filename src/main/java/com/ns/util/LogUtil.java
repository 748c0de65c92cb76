package com.ns.util;

import android.util.Log;

/**
 * 日志打印工具：只打印等级不低于LEVEL的日志
 */
public class LogUtil {

	/** 打印等级，由低到高；NOTHING不打印任何日志 */
	public enum Version {
		VERBOSE, DEBUG, INFO, WARN, ERROR, NOTHING
	}

	private static final String TAG = "NSBleTiZhiLib";

	/** 当前打印等级（Version的序号），默认全部打印 */
	public static int LEVEL = Version.VERBOSE.ordinal();

	public static void v(String msg) {
		v(TAG, msg);
	}

	public static void v(String tag, String msg) {
		if (LEVEL <= Version.VERBOSE.ordinal()) Log.v(tag, msg);
	}

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		if (LEVEL <= Version.DEBUG.ordinal()) Log.d(tag, msg);
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		if (LEVEL <= Version.INFO.ordinal()) Log.i(tag, msg);
	}

	public static void w(String msg) {
		w(TAG, msg);
	}

	public static void w(String tag, String msg) {
		if (LEVEL <= Version.WARN.ordinal()) Log.w(tag, msg);
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		if (LEVEL <= Version.ERROR.ordinal()) Log.e(tag, msg);
	}
}
