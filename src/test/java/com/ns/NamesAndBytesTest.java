/*
 * Checks MyGattAttributes name lookup and registration, and the byte helpers in Tools and
 * NSBluetoothLeService.
 */
package com.ns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.ns.nsbletizhilib.MyGattAttributes;
import com.ns.service.NSBluetoothLeService;
import com.ns.util.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NamesAndBytesTest {

	@Test
	public void gattNamesAreLookedUpAndAddedToAKnownUuid() {
		MyGattAttributes names = new MyGattAttributes();
		assertEquals("【电池电量·特征值：0x2a19】", names.lookup("00002a19-0000-1000-8000-00805f9b34fb", "?"));
		// Lookup is case-sensitive: the same UUID in upper case misses and returns the default.
		assertEquals("?", names.lookup("00002A19-0000-1000-8000-00805F9B34FB", "?"));
		assertNull(names.addGattAttribute("0000fff4-0000-1000-8000-00805f9b34fb", "A"));
		// addGattAttribute returns the previous name, or null for a new UUID; a second name is
		// joined to the first with " ; ".
		assertEquals("A", names.addGattAttribute("0000fff4-0000-1000-8000-00805f9b34fb", "B"));
		assertEquals("A ; B", names.lookup("0000fff4-0000-1000-8000-00805f9b34fb", "?"));
	}

	@Test
	public void bytesAreJoinedInEitherOrderCutAndShownInHex() {
		byte[] bytes = {0x12, 0x34, (byte) 0xAB};
		assertEquals(0x1234, Tools.byteArrayToInt(bytes, 0, 1));
		// Bytes are joined from the first index towards the second, the first being most
		// significant: indexes 2, 1, 0 give 0xAB, 0x34, 0x12.
		assertEquals(0xAB3412, Tools.byteArrayToInt(bytes, 2, 0));
		// An index past the end gives -1, and so does a null array.
		assertEquals(-1, Tools.byteArrayToInt(bytes, 0, 3));
		assertEquals(-1, Tools.byteArrayToInt(null, 0, 0));
		assertArrayEquals(new byte[] {0x34, (byte) 0xAB}, Tools.subArrayByte(bytes, 1, 2));
		// Both bounds are inclusive, and a start after the end throws.
		assertThrows(IllegalArgumentException.class, () -> Tools.subArrayByte(bytes, 2, 1));
		assertEquals("12 34 AB ", NSBluetoothLeService.byteArrayToHex(bytes));
		assertEquals("", NSBluetoothLeService.byteArrayToHex(null));
	}
}
