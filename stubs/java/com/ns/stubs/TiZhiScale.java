/*
 * Stand-in for the Bluetooth LE body-composition scale, a device, played on Robolectric's
 * Bluetooth shadows for the example and the tests; it is not the real scale. It advertises under
 * its name until a phone connects, accepts the connection, then offers service fff0 with fff4
 * (notify, descriptor 2902) and fff5 (write). When the 3 user-info bytes (age, sex, stature)
 * arrive on fff5 and fff4's notifications are on, it sends the frames 0x50 to 0x53, carrying that
 * user info and the measurement it was given.
 */
package com.ns.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.ns.nsbletizhilib.TiZhiData;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class TiZhiScale {

	private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID NOTIFY = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
	private static final UUID WRITE = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BluetoothDevice device;
	private final TiZhiData measurement;
	private boolean connected;

	/** The scale with this address and name, which weighs the given measurement (plain units). */
	public TiZhiScale(String address, String name, TiZhiData measurement) {
		this.measurement = measurement;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (connected) return;
				for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
					scan.onLeScan(device, -60, new byte[0]);
				}
				handler.postDelayed(this, 100);
			}
		});
	}

	/** A phone opened a GATT connection: the link comes up, then the services are found. */
	private void accept(BluetoothGatt gatt) {
		final ShadowBluetoothGatt shadow = shadowOf(gatt);
		final BluetoothGattCallback phone = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				phone.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				phone.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				phone.onDescriptorRead(g, d, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				phone.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				phone.onCharacteristicWrite(g, c, status);
				if (WRITE.equals(c.getUuid())) measure(g, phone, c.getService().getCharacteristic(NOTIFY), c.getValue());
			}
		});
		handler.post(() -> {
			connected = true;
			shadow.notifyConnection(device.getAddress());
			handler.post(() -> {
				BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
				BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
						BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
				notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
						BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
				service.addCharacteristic(notify);
				service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
						BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
				shadow.addDiscoverableService(service);
				gatt.discoverServices();
			});
		});
	}

	/** Sends the four frames for the user info (age, sex, stature) while fff4 notifies. */
	private void measure(BluetoothGatt gatt, BluetoothGattCallback phone, BluetoothGattCharacteristic notify, byte[] user) {
		if (user == null || user.length != 3
				|| !Arrays.equals(notify.getDescriptor(CLIENT_CONFIG).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
			return;
		}
		final TiZhiData m = measurement;
		byte[][] frames = new byte[4][20];
		byte[] f1 = frames[0], f2 = frames[1], f3 = frames[2];
		for (int i = 0; i < 4; i++) frames[i][0] = (byte) (0x50 + i);

		f1[1] = (byte) m.getBalanceCustomerInfo().charAt(0);
		f1[2] = (byte) m.getBalanceCustomerInfo().charAt(1);
		f1[3] = (byte) m.getBalanceModel().charAt(0);
		f1[4] = (byte) Integer.parseInt(m.getBalanceModel().substring(1));
		f1[5] = (byte) Integer.parseInt(m.getBalanceHardwareNumber());
		f1[6] = (byte) Integer.parseInt(m.getBalanceSoftwareNumber());
		String[] address = device.getAddress().split(":");
		for (int i = 0; i < 6; i++) f1[8 + i] = (byte) Integer.parseInt(address[i], 16);
		f1[14] = (byte) m.getBalanceManufacturer().charAt(0);
		f1[15] = (byte) m.getBalanceManufacturer().charAt(1);

		int temperature = Math.round(m.getBalanceTemperature() * 10) + 400;
		f2[1] = (byte) (temperature >> 8);
		f2[15] = (byte) temperature;
		f2[5] = (byte) m.getUserLevel();
		littleEndian(f2, 6, 2, m.getUserWaterContent() * 10);
		f2[8] = (byte) Math.round(m.getUserVisceraFatContent());
		littleEndian(f2, 9, 2, m.getUserMuscleContent() * 10);
		f2[11] = (byte) Math.round(m.getUserBoneContent() * 10);
		int fat = Math.round(m.getUserFatContent() * 10);
		f2[12] = (byte) fat;
		f3[1] = (byte) (fat >> 8);
		littleEndian(f2, 13, 2, m.getUserBMI() * 10);

		f3[3] = user[2];
		f3[4] = (byte) ((user[1] != 0 ? 0x80 : 0) | (user[0] & 0x7F));
		littleEndian(f3, 5, 2, m.getUserBoneWeight() * 10);
		littleEndian(f3, 8, 3, m.getUserWeight() * 1000);
		littleEndian(f3, 13, 2, m.getUserCalorie() * 1000);

		for (final byte[] frame : frames) {
			handler.post(() -> {
				notify.setValue(frame);
				phone.onCharacteristicChanged(gatt, notify, frame);
			});
		}
	}

	/** Writes the rounded value into count bytes from at, the lowest byte first. */
	private static void littleEndian(byte[] frame, int at, int count, float value) {
		int raw = Math.round(value);
		for (int i = 0; i < count; i++) frame[at + i] = (byte) (raw >> (8 * i));
	}
}
