/*
 * Filters android.util.Log output against one global threshold. Every v/d/i/w/e overload passes
 * its Version to print, which logs only when LEVEL is at or below that Version's ordinal.
 */
package com.ns.util;

import android.util.Log;

/**
 * 日志打印工具：只打印等级不低于LEVEL的日志
 */
public class LogUtil {

	/** 打印等级，由低到高；NOTHING不打印任何日志 */
	public enum Version {
		/**
		 * The order matters: each ordinal is both a threshold and an offset from Log.VERBOSE.
		 */
		VERBOSE, DEBUG, INFO, WARN, ERROR, NOTHING
	}

	private static final String TAG = "NSBleTiZhiLib";

	/** 当前打印等级（Version的序号），默认全部打印 */
	public static int LEVEL = Version.VERBOSE.ordinal();

	/** Version VERBOSE..ERROR are android.util.Log's priorities VERBOSE (2)..ERROR (6). */
	private static void print(Version level, String tag, String msg) {
		// For example, with LEVEL 3 (WARN), INFO (ordinal 2) is dropped and ERROR (ordinal 4)
		// prints at priority 2 + 4 = 6.
		if (LEVEL <= level.ordinal()) Log.println(Log.VERBOSE + level.ordinal(), tag, msg);
	}

	public static void v(String msg) {
		print(Version.VERBOSE, TAG, msg);
	}

	public static void v(String tag, String msg) {
		print(Version.VERBOSE, tag, msg);
	}

	public static void d(String msg) {
		print(Version.DEBUG, TAG, msg);
	}

	public static void d(String tag, String msg) {
		print(Version.DEBUG, tag, msg);
	}

	public static void i(String msg) {
		print(Version.INFO, TAG, msg);
	}

	public static void i(String tag, String msg) {
		print(Version.INFO, tag, msg);
	}

	public static void w(String msg) {
		print(Version.WARN, TAG, msg);
	}

	public static void w(String tag, String msg) {
		print(Version.WARN, tag, msg);
	}

	public static void e(String msg) {
		print(Version.ERROR, TAG, msg);
	}

	public static void e(String tag, String msg) {
		print(Version.ERROR, tag, msg);
	}
}
