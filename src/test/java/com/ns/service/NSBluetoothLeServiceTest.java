/*
 * Tests NSBluetoothLeService.LocalBinder as a GATT client without the helper. Before each test,
 * the service is bound through Host and a receiver records each action from
 * getGattUpdateIntentFilter, minus its shared prefix, with its EXTRA_DATA. The callback records
 * each GATT event as a string, and the tests compare both lists in order after moving the looper
 * clock. The cases cover a full session with a TiZhiScale, reads and writes on a locally built
 * characteristic, the connection budget and its retries, what close, closeAll and destroy stop,
 * and a scan stopped by hand.
 */
package com.ns.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ns.Host;
import com.ns.stubs.TiZhiScale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class NSBluetoothLeServiceTest {

	private static final String FFF0 = "0000fff0-0000-1000-8000-00805f9b34fb";
	private static final String FFF4 = "0000fff4-0000-1000-8000-00805f9b34fb";
	private static final String FFF5 = "0000fff5-0000-1000-8000-00805f9b34fb";
	private static final String CCCD = "00002902-0000-1000-8000-00805f9b34fb";

	private final Application app = RuntimeEnvironment.getApplication();
	private NSBluetoothLeService.LocalBinder binder;
	/** Broadcast actions without their prefix, and the calls the registered callback got. */
	private final List<String> broadcasts = new ArrayList<>();
	private final List<String> calls = new ArrayList<>();
	/**
	 * One entry per broadcast, null when it carried no EXTRA_DATA, so its indexes line up with
	 * broadcasts.
	 */
	private final List<byte[]> data = new ArrayList<>();

	private final NSBluetoothLeService.IBluetoothGattCallback callback = new NSBluetoothLeService.IBluetoothGattCallback() {
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			calls.add("state " + newState);
		}

		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			calls.add("services " + status);
		}

		public void onCharacteristicRead(BluetoothGatt gatt, NSBluetoothLeService.MyBluetoothGattCharacteristicHolder c, int status) {
			calls.add("read " + NSBluetoothLeService.byteArrayToHex(c.getValue()));
		}

		public void onCharacteristicWrite(BluetoothGatt gatt, NSBluetoothLeService.MyBluetoothGattCharacteristicHolder c, int status) {
			calls.add("write " + NSBluetoothLeService.byteArrayToHex(c.getValue()));
		}

		public void onCharacteristicChanged(BluetoothGatt gatt, NSBluetoothLeService.MyBluetoothGattCharacteristicHolder c) {
			// Keeps only characters 4 to 7 of the UUID, for example fff4.
			calls.add("changed " + c.getUuid().toString().substring(4, 8));
		}

		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
			calls.add("descriptor read");
		}

		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
			calls.add("descriptor write");
		}

		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
		}

		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		}

		public void onConnTimeout(int connectionState) {
			calls.add("timeout " + connectionState);
		}
	};

	@Before
	public void bind() {
		binder = Host.service(true);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction().substring("com.ns.bluetooth.le.ACTION_GATT_".length()));
				data.add(intent.getByteArrayExtra(NSBluetoothLeService.EXTRA_DATA));
			}
		}, NSBluetoothLeService.getGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
	}

	private List<BluetoothGatt> gatts() {
		return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Host.SCALE)).getBluetoothGatts();
	}

	@Test
	public void localBinderIsAGattClientThatBroadcastsWhatHappens() {
		new TiZhiScale(Host.SCALE, "NS-W01", Host.weighed());
		// A 10 s budget; 10 ms of looper time is enough for the scale to connect and offer fff0.
		binder.connRemoteDevice(Host.SCALE, 10000, false, callback);
		Host.run(10);
		assertEquals(NSBluetoothLeService.STATE_DISCOVER_SERVICES, binder.getConnState(Host.SCALE));
		assertEquals(UUID.fromString(FFF0), binder.getGattServices(Host.SCALE).get(0).getUuid());

		// Enabling notifications writes the 2902 descriptor of fff4; writing age 30, sex 1 and
		// stature 175 to fff5 makes the scale send its four frames.
		binder.setCharacteristicNotification(Host.SCALE, FFF0, FFF4, true);
		binder.writeCharacteristic(Host.SCALE, FFF0, FFF5, new byte[] {30, 1, (byte) 175});
		Host.run(10);
		binder.disconnect(Host.SCALE);
		Host.run(10);
		// Each notified frame is broadcast as CHARACTERISTIC_READ, while the callback sees
		// onCharacteristicChanged.
		assertEquals(Arrays.asList("CONNECTED", "SERVICES_DISCOVERED", "DESCRIPTOR_WRITE", "CHARACTERISTIC_WRITE",
				"CHARACTERISTIC_READ", "CHARACTERISTIC_READ", "CHARACTERISTIC_READ", "CHARACTERISTIC_READ", "DISCONNECTED"), broadcasts);
		// Index 2 is the DESCRIPTOR_WRITE broadcast; index 7, the last frame, starts with 0x53.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, data.get(2));
		assertEquals(0x53, data.get(7)[0]);
		assertEquals(Arrays.asList("state 2", "services 0", "descriptor write", "write 1E 01 AF ",
				"changed fff4", "changed fff4", "changed fff4", "changed fff4", "state 0"), calls);

		binder.close(Host.SCALE);
		// After close the address is unknown, and its state reads -1.
		assertEquals(-1, binder.getConnState(Host.SCALE));
		assertTrue(shadowOf(gatts().get(0)).isClosed());
	}

	@Test
	public void characteristicAndDescriptorReadsAndWritesReachTheCallbackAndTheBroadcasts() {
		// Six minutes of budget, far beyond the 10 ms run, so no retry or timeout interferes; the
		// characteristic and descriptor are built here, not discovered.
		binder.connRemoteDevice(Host.SCALE, 1000 * 60 * 6, false, callback);
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(FFF0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(FFF4),
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
		c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(CCCD), BluetoothGattDescriptor.PERMISSION_READ));
		service.addCharacteristic(c);
		c.setValue(new byte[] {1, 2});

		binder.readCharacteristic(Host.SCALE, c);
		binder.writeCharacteristic(Host.SCALE, c);
		binder.writeDescriptor(Host.SCALE, c, CCCD, new byte[] {3});
		binder.readDescriptor(Host.SCALE, c, CCCD);
		Host.run(10);
		// The four requests come back in the order they were made, and the descriptor read returns
		// the {3} written just before.
		assertEquals(Arrays.asList("read 01 02 ", "write 01 02 ", "descriptor write", "descriptor read"), calls);
		assertEquals(Arrays.asList("CHARACTERISTIC_READ", "CHARACTERISTIC_WRITE", "DESCRIPTOR_WRITE", "DESCRIPTOR_READ"), broadcasts);
		assertArrayEquals(new byte[] {3}, data.get(3));
	}

	@Test
	public void aBudgetOfZeroTimesOutAtOnce() {
		// A budget of 0 calls onConnTimeout during connRemoteDevice itself; the CONN_TIMEOUT
		// broadcast needs the looper to run.
		binder.connRemoteDevice(Host.SCALE, 0, false, callback);
		assertEquals(Arrays.asList("timeout 0"), calls);
		Host.run(0);
		assertEquals(Arrays.asList("CONN_TIMEOUT"), broadcasts);
	}

	@Test
	public void aBudgetThatRunsOutReconnectsOnTheServiceScheduleThenTimesOut() {
		binder.connRemoteDevice(Host.SCALE, 10000, false, callback);
		// Checks after 1, 3 and 5 seconds each close the last attempt and start another with less budget.
		int[] checks = {1000, 3000, 5000};
		// Traced: retries come at 1000, 4000 and 9000 ms of clock, each closing gatt i and leaving
		// i + 2 gatts in all; the timeout comes at 16000 ms.
		for (int i = 0; i < checks.length; i++) {
			Host.run(checks[i]);
			assertEquals(i + 2, gatts().size());
			assertTrue(shadowOf(gatts().get(i)).isClosed());
		}
		// The check after 7 more seconds finds the budget spent.
		Host.run(6999);
		assertTrue(calls.isEmpty());
		Host.run(1);
		assertEquals(Arrays.asList("timeout 0"), calls);
		// The spent round closes the last attempt and opens none.
		assertEquals(4, gatts().size());
		assertTrue(shadowOf(gatts().get(3)).isClosed());
	}

	@Test
	public void connectingWithoutACallbackStillConnectsAndTimesOut() {
		new TiZhiScale(Host.SCALE, "NS-W01", Host.weighed());
		// The overloads without a callback still broadcast: CONNECTED and SERVICES_DISCOVERED from
		// this connect, and CONN_TIMEOUT from the zero budget below.
		binder.connRemoteDevice(Host.SCALE, 10000);
		Host.run(10);
		assertEquals(NSBluetoothLeService.STATE_DISCOVER_SERVICES, binder.getConnState(Host.SCALE));
		binder.close(Host.SCALE);
		binder.connRemoteDevice(Host.SCALE, 0, false);
		Host.run(0);
		assertEquals(Arrays.asList("CONNECTED", "SERVICES_DISCOVERED", "CONN_TIMEOUT"), broadcasts.subList(0, 3));
	}

	@Test
	public void closeCloseAllAndDestroyStopTheRetriesUntilTheNextConnect() {
		binder.connRemoteDevice(Host.SCALE, 10000, false, callback);
		// close right after connecting gives state -1, and in 20 s there is no retry, no timeout
		// and no gatt beyond the first.
		binder.close(Host.SCALE);
		assertEquals(-1, binder.getConnState(Host.SCALE));
		Host.run(20000);
		assertEquals(1, gatts().size());
		assertTrue(calls.isEmpty());

		binder.connRemoteDevice(Host.SCALE, 10000, false, callback);
		Host.run(1000);
		// The reconnect opens gatt 1 and its first retry after 1000 ms opens gatt 2; closeAll then
		// stops any further retry.
		assertEquals(3, gatts().size());
		binder.closeAll();
		Host.run(20000);
		assertEquals(3, gatts().size());

		// A second service instance; destroying it closes the gatt it opened (index 3) and stops
		// its retries.
		ServiceController<NSBluetoothLeService> service = Robolectric.buildService(NSBluetoothLeService.class).create();
		((NSBluetoothLeService.LocalBinder) service.get().onBind(new Intent())).connRemoteDevice(Host.SCALE, 10000, false, callback);
		service.destroy();
		assertTrue(shadowOf(gatts().get(3)).isClosed());
		Host.run(20000);
		assertEquals(4, gatts().size());
		assertTrue(calls.isEmpty());
	}

	@Test
	public void aScanStoppedByStopBleScanCallsNoOnStopScan() {
		List<String> scans = new ArrayList<>();
		NSBluetoothLeService.ILeScanCallback scan = new NSBluetoothLeService.ILeScanCallback() {
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				scans.add(device.getName());
			}

			public void onStopScan() {
				scans.add("stop");
			}
		};
		// stopBleScan before the 1000 ms scan ends means onStopScan never fires, even after 2000
		// ms; the device advertised once is reported once.
		binder.startBleScan(scan, 1000);
		Host.advertise(Host.SCALE, "NS-W01");
		binder.stopBleScan(scan);
		Host.run(2000);
		assertEquals(Arrays.asList("NS-W01"), scans);
	}
}
