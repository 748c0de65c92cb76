/*
 * Checks that TiZhiDecode hands a complete set of four packages, keyed "1" to "4", to
 * onDecodeFinish with their bytes intact. It also checks that an empty or gapped set is reported
 * through onDecodeError instead.
 */
package com.ns.decode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Runs in Robolectric's sandbox, as the helper's tests do, so that one class loader holds the library. */
@RunWith(RobolectricTestRunner.class)
public class TiZhiDecodeTest {

	private final List<String> errors = new ArrayList<>();
	/**
	 * Stays null unless onDecodeFinish runs; errors keeps every onDecodeError message of a test in
	 * order.
	 */
	private HashMap<String, byte[]> decoded;

	private final IDecodeCallback callback = new IDecodeCallback() {
		public void onDecodeFinish(HashMap<String, byte[]> dataPackages) {
			// Copied, so the assertions see the packages as they were handed over.
			decoded = new HashMap<>(dataPackages);
		}

		public void onDecodeError(String errorInfo) {
			errors.add(errorInfo);
		}
	};

	@Test
	public void parseDataHandsOnTheDecodedFrames() {
		TiZhiDecode decode = new TiZhiDecode();
		// Package i holds the first byte 0x4F + i, that is 0x50 to 0x53, followed by i.
		for (int i = 1; i <= 4; i++) decode.addDataPackage("" + i, new byte[] {(byte) (0x4F + i), (byte) i});
		decode.parseData(callback);
		assertTrue(errors.isEmpty());
		assertEquals(4, decoded.size());
		for (int i = 1; i <= 4; i++) assertArrayEquals(new byte[] {(byte) (0x4F + i), (byte) i}, decoded.get("" + i));
	}

	@Test
	public void parseDataRefusesANullCallbackAndReportsAnEmptyOrIncompleteSet() {
		TiZhiDecode decode = new TiZhiDecode();
		// A null callback throws before anything is decoded.
		assertThrows(IllegalArgumentException.class, () -> decode.parseData(null));
		decode.parseData(callback);
		decode.addDataPackage("1", new byte[] {0x50});
		decode.addDataPackage("2", new byte[] {0x51});
		// Key "3" is missing, so this set counts as incomplete and onDecodeFinish never runs.
		decode.addDataPackage("4", new byte[] {0x53});
		decode.parseData(callback);
		assertEquals(2, errors.size());
		assertTrue(errors.get(0).contains("数据包为空"));
		assertTrue(errors.get(1).contains("数据包不完整"));
		assertEquals(null, decoded);
	}
}
