/*
 * Exercises the TiZhiGattAttributesHelper singleton against Robolectric's Bluetooth shadows. Each
 * test calls start() to register the service, initialize the helper and build an activity, then
 * drives connBleTiZhi. The callback writes each event as a short string into calls and the decoded
 * data into received, so event order can be compared. Devices appear through Host.advertise or
 * through a TiZhiScale that answers the connection. Time moves only through Host.run and
 * Host.runUntil, and notify feeds frames straight into the gatt's callback.
 */
package com.ns.nsbletizhilib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.ns.Host;
import com.ns.service.NSBluetoothLeService;
import com.ns.stubs.TiZhiScale;
import com.ns.util.LogUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TiZhiGattAttributesHelperTest {

	private static final UUID FFF0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID FFF4 = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final Application app = RuntimeEnvironment.getApplication();
	private final TiZhiGattAttributesHelper helper = TiZhiGattAttributesHelper.getInstance();
	private NSBluetoothLeService.LocalBinder binder;
	private Activity activity;
	/**
	 * A thread-safe list and a volatile field, since runUntil polls them between real sleeps.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<>();
	private volatile TiZhiData received;

	private final ITiZhiBleGattCallbackHelper callback = new ITiZhiBleGattCallbackHelper() {
		@Override
		public void onConnectionStateChange(int status, int newState) {
			calls.add("state " + newState);
		}

		@Override
		public void onServicesDiscovered(int status) {
			calls.add("services " + status);
		}

		@Override
		public void onDescriptorWrite(int status) {
			calls.add("descriptor " + status);
		}

		@Override
		public void onCharacteristicWrite(int status) {
			calls.add("write " + status);
		}

		@Override
		public void onConnTimeout(int state) {
			calls.add("timeout " + state);
		}

		@Override
		public void onStopScan() {
			calls.add("stop scan");
		}

		@Override
		public void onTiZhiDataReceived(TiZhiData data) {
			received = data;
		}
	};

	/**
	 * The service must be registered before initialize binds to it; Host.run(0) then delivers the
	 * posted connection.
	 */
	private void start(boolean bluetoothOn) {
		binder = Host.service(bluetoothOn);
		TiZhiGattAttributesHelper.initialize(app);
		Host.run(0);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void endScan() {
		// Called after every test, including those that never connected.
		helper.disconnBleTiZhi();
	}

	private BluetoothGatt gatt() {
		// The first GATT opened to the scale's address.
		return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Host.SCALE)).getBluetoothGatts().get(0);
	}

	/** Connects to a "-W" device that never answers and returns its gatt. */
	private BluetoothGatt connectSilentScale() {
		// With no TiZhiScale nothing answers, so the only frames are the ones a test injects
		// through notify.
		start(true);
		helper.connBleTiZhi(activity, 10000, callback);
		Host.advertise(Host.SCALE, "NS-W01");
		return gatt();
	}

	/** The scale notifies this frame on fff4. */
	private void notify(BluetoothGatt gatt, int first, int length, int third) {
		// Zero-filled apart from byte 0, which names the frame, and byte 3; in the 0x52 frame,
		// byte 3 is read as stature.
		byte[] frame = new byte[length];
		frame[0] = (byte) first;
		frame[3] = (byte) third;
		BluetoothGattCharacteristic fff4 = new BluetoothGattCharacteristic(FFF4, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		fff4.setValue(frame);
		// Calls the callback the helper gave to the gatt directly, as a notification from the
		// device would.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, fff4);
	}

	@Test
	public void initializeStartsAndBindsTheServiceAndTerminateUnbindsAndStopsIt() {
		start(true);
		ShadowApplication shadow = shadowOf(app);
		// initialize both starts the service and binds to it once; terminate undoes both.
		assertEquals(NSBluetoothLeService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
		assertEquals(1, shadow.getBoundServiceConnections().size());

		TiZhiGattAttributesHelper.terminate();
		assertEquals(1, shadow.getUnboundServiceConnections().size());
		assertEquals(NSBluetoothLeService.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void connBleTiZhiMeasuresTheScale() throws Exception {
		start(true);
		new TiZhiScale(Host.SCALE, "NS-W01", Host.weighed());
		// Age 150 is above what the helper writes, so it goes out as 127, as the expected age and
		// the written bytes show.
		helper.setdUserInfo(1, 150, 175);
		helper.connBleTiZhi(activity, 10000, callback);
		Host.runUntil(() -> received != null);

		TiZhiData expected = Host.weighed();
		// The helper fills in the address as spaced hex bytes, plus stature, sex and age from
		// setdUserInfo.
		expected.setBalanceBleAddress("C8 FD 19 4A 22 10 ");
		expected.setUserStature(175);
		expected.setSex(1);
		expected.setAge(127);
		assertEquals(expected.toString(), String.valueOf(received));
		// The shadow answers the write to fff5 inside the descriptor write that starts it.
		assertEquals(Arrays.asList("state 2", "services 0", "write 0", "descriptor 0"), calls);
		// fff4's 2902 descriptor was enabled, and fff5 got age (at most 127), sex and stature.
		BluetoothGattService fff0 = gatt().getService(FFF0);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, fff0.getCharacteristic(FFF4).getDescriptor(CCCD).getValue());
		assertArrayEquals(new byte[] {127, 1, (byte) 175}, shadowOf(gatt()).getLatestWrittenBytes());
		// The service names the characteristics with the helper's GATT names.
		assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("【血压计接收数据·特征值：0xfff4】")));
	}

	@Test
	public void withBluetoothOffConnBleTiZhiAsksTheActivityToEnableItAndDoesNotScan() {
		start(false);
		helper.connBleTiZhi(activity, 10000, callback);

		// With Bluetooth off, the activity is asked to enable it with request code 1, and no LE
		// scan is registered.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertEquals(1, request.requestCode);
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void scanStopsAtTimeOutWhenNoDeviceNameContainsW() {
		start(true);
		// A 3000 ms scan: neither a name without W nor a null name triggers a connection. Nothing
		// is reported until exactly 3000 ms, when onStopScan fires and the scan callback is
		// removed.
		helper.connBleTiZhi(activity, 3000, callback);
		Host.advertise("11:22:33:44:55:66", "Band-X1");
		Host.advertise("11:22:33:44:55:77", null);
		Host.run(2999);
		assertTrue(calls.isEmpty());

		Host.run(1);
		assertEquals(Arrays.asList("stop scan"), calls);
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void connectionTimeoutIsReportedAndTheHelperReconnectsWithAGrowingDelay() {
		start(true);
		// With a 1000 ms budget and a silent device: timeout at 1000, reconnect at 2000, second
		// timeout at 3000, reconnect at 5000. The wait before reconnecting is thus one second per
		// counted timeout in both rounds.
		helper.connBleTiZhi(activity, 1000, callback);
		Host.advertise(Host.SCALE, "NS-W01");
		Host.run(1000);
		assertEquals(Arrays.asList("timeout 0"), calls);
		// getConnTimeConut counts timeouts per device address.
		assertEquals(1, (int) TiZhiGattAttributesHelper.getConnTimeConut().get(Host.SCALE));
		Host.run(999);
		assertEquals(NSBluetoothLeService.STATE_DISCONNECTED, binder.getConnState(Host.SCALE));
		Host.run(1);
		assertEquals(NSBluetoothLeService.STATE_CONNECTING, binder.getConnState(Host.SCALE));

		// The second timeout waits two seconds before reconnecting.
		Host.run(1000);
		assertEquals(2, (int) TiZhiGattAttributesHelper.getConnTimeConut().get(Host.SCALE));
		Host.run(1999);
		assertEquals(NSBluetoothLeService.STATE_DISCONNECTED, binder.getConnState(Host.SCALE));
		Host.run(1);
		assertEquals(NSBluetoothLeService.STATE_CONNECTING, binder.getConnState(Host.SCALE));
	}

	@Test
	public void disconnBleTiZhiDisconnectsTheScale() throws Exception {
		start(true);
		new TiZhiScale(Host.SCALE, "NS-W01", Host.weighed());
		helper.connBleTiZhi(activity, 10000, callback);
		// The descriptor write is the last event of a successful connect here, so the connection
		// is fully set up before calls is cleared.
		Host.runUntil(() -> calls.contains("descriptor 0"));
		calls.clear();

		helper.disconnBleTiZhi();
		// Checked without running the looper: state 0 arrives during disconnBleTiZhi itself.
		assertEquals(Arrays.asList("state 0"), calls);
		assertEquals(NSBluetoothLeService.STATE_DISCONNECTED, binder.getConnState(Host.SCALE));
		assertFalse(shadowOf(gatt()).isConnected());
	}

	@Test
	public void setLogUtilPrintChoosesWhatLogUtilPrints() {
		start(true);
		try {
			helper.setLogUtilPrint(LogUtil.Version.WARN);
			LogUtil.i("info line");
			LogUtil.w("tag", "warn line");
			helper.setLogUtilPrint(LogUtil.Version.NOTHING);
			LogUtil.e("error line");
		} finally {
			// LEVEL is static and outlives this test; resetting it to VERBOSE's ordinal keeps
			// later tests' logs visible.
			LogUtil.LEVEL = 0;
		}
		List<String> printed = ShadowLog.getLogs().stream().map(log -> log.msg).toList();
		assertFalse(printed.contains("info line"));
		assertTrue(printed.contains("warn line"));
		assertFalse(printed.contains("error line"));
	}

	@Test
	public void framesAreKeptByTheirFirstByteAndDecodedOnlyWhen0x53Arrives() {
		BluetoothGatt gatt = connectSilentScale();
		notify(gatt, 0x50, 20, 0);
		notify(gatt, 0x51, 20, 0);
		notify(gatt, 0x52, 20, 170);
		// The 99 in byte 3 of the 0x54 frame never reaches the stature, and nothing is decoded
		// before 0x53 arrives.
		notify(gatt, 0x54, 20, 99);
		assertNull(received);

		notify(gatt, 0x53, 20, 0);
		assertEquals(170f, received.getUserStature(), 0f);
	}

	@Test
	public void framesTooShortGiveNoData() {
		BluetoothGatt gatt = connectSilentScale();
		// One 15-byte 0x50 frame is enough for no data to arrive, although all four first bytes
		// were seen.
		notify(gatt, 0x50, 15, 0);
		notify(gatt, 0x51, 20, 0);
		notify(gatt, 0x52, 20, 0);
		notify(gatt, 0x53, 20, 0);
		assertNull(received);
	}
}
