package com.ns;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.ns.nsbletizhilib.TiZhiData;
import com.ns.service.NSBluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Android's part for the tests: Bluetooth, the service handed to bindService, the main looper. */
public final class Host {

	public static final String SCALE = "C8:FD:19:4A:22:10";

	/** Creates the service, hands its binder to bindService and returns that binder. */
	public static NSBluetoothLeService.LocalBinder service(boolean bluetoothOn) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
		NSBluetoothLeService service = Robolectric.setupService(NSBluetoothLeService.class);
		NSBluetoothLeService.LocalBinder binder = (NSBluetoothLeService.LocalBinder) service
				.onBind(new Intent(app, NSBluetoothLeService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NSBluetoothLeService.class), binder);
		return binder;
	}

	/** Runs the main looper for millis of its clock. */
	public static void run(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper, giving other threads time, until done (5 s of its clock at most). */
	public static void runUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(5);
			run(10);
		}
	}

	/** A device that every running scan sees once and that never answers a connection. */
	public static BluetoothDevice advertise(String address, String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks().toArray(new BluetoothAdapter.LeScanCallback[0])) {
			scan.onLeScan(device, -60, new byte[0]);
		}
		return device;
	}

	/** What the scale stand-in weighs in the tests. */
	public static TiZhiData weighed() {
		TiZhiData m = new TiZhiData();
		m.setBalanceCustomerInfo("NS");
		m.setBalanceModel("T5");
		m.setBalanceHardwareNumber("2");
		m.setBalanceSoftwareNumber("7");
		m.setBalanceManufacturer("CN");
		m.setBalanceTemperature(23.5f);
		m.setUserLevel(3);
		m.setUserWaterContent(55.2f);
		m.setUserVisceraFatContent(6);
		m.setUserMuscleContent(48.6f);
		m.setUserBoneContent(2.9f);
		m.setUserFatContent(18.4f);
		m.setUserBMI(22.1f);
		m.setUserBoneWeight(3.1f);
		m.setUserWeight(65.3f);
		m.setUserCalorie(1.65f);
		return m;
	}
}
