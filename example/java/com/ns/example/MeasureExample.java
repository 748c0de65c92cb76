/*
 * Takes one body-composition measurement end to end under Robolectric. Bluetooth is switched on,
 * the BLE service is registered for bindService, and a TiZhiScale is set up to advertise and weigh
 * a known TiZhiData. The app side then initializes TiZhiGattAttributesHelper, gives the user info
 * and calls connBleTiZhi. The frames come back through onTiZhiDataReceived into received, which a
 * loop polls while pumping the looper.
 */
package com.ns.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.ns.nsbletizhilib.ITiZhiBleGattCallbackHelper;
import com.ns.nsbletizhilib.TiZhiData;
import com.ns.nsbletizhilib.TiZhiGattAttributesHelper;
import com.ns.service.NSBluetoothLeService;
import com.ns.stubs.TiZhiScale;
import com.ns.util.LogUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * One measurement, as an app takes it, on Robolectric with the scale stand-in (stubs/).
 * Run: mvn -q test -Dtest=MeasureExample
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureExample {

	/**
	 * Null until onTiZhiDataReceived fires; the wait loop below stops on the first non-null value.
	 */
	private TiZhiData received;

	@Test
	public void measure() throws InterruptedException {
		// Android's part: Bluetooth on, the service created and handed to bindService.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		NSBluetoothLeService service = Robolectric.setupService(NSBluetoothLeService.class);
		// Without this registration, the bindService call made by
		// TiZhiGattAttributesHelper.initialize would not reach the service created above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NSBluetoothLeService.class),
				service.onBind(new Intent(app, NSBluetoothLeService.class)));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// The scale on the floor, with what it will weigh.
		TiZhiData weighed = new TiZhiData();
		weighed.setBalanceCustomerInfo("NS");
		weighed.setBalanceModel("T5");
		weighed.setBalanceHardwareNumber("2");
		weighed.setBalanceSoftwareNumber("7");
		weighed.setBalanceManufacturer("CN");
		weighed.setBalanceTemperature(23.5f);
		weighed.setUserLevel(3);
		weighed.setUserWaterContent(55.2f);
		weighed.setUserVisceraFatContent(6);
		weighed.setUserMuscleContent(48.6f);
		weighed.setUserBoneContent(2.9f);
		weighed.setUserFatContent(18.4f);
		weighed.setUserBMI(22.1f);
		weighed.setUserBoneWeight(3.1f);
		weighed.setUserWeight(65.3f);
		weighed.setUserCalorie(1.65f);
		System.out.println("scale weighs: " + weighed);
		new TiZhiScale("C8:FD:19:4A:22:10", "NS-W01", weighed);

		// The app's part.
		TiZhiGattAttributesHelper.initialize(app);
		// Delivers the posted service connection, so the helper has its binder before connBleTiZhi
		// runs.
		shadowOf(Looper.getMainLooper()).idle();
		TiZhiGattAttributesHelper helper = TiZhiGattAttributesHelper.getInstance();
		helper.setLogUtilPrint(LogUtil.Version.WARN);
		// Sex 1, age 30, stature 175; they reach the scale on fff5 as the bytes 30, 1, 175.
		helper.setdUserInfo(1, 30, 175);
		helper.connBleTiZhi(activity, 10000, new ITiZhiBleGattCallbackHelper() {
			@Override
			public void onConnectionStateChange(int status, int newState) {
				System.out.println("connection state: " + newState);
			}

			@Override
			public void onServicesDiscovered(int status) {
				System.out.println("services discovered: " + status);
			}

			@Override
			public void onTiZhiDataReceived(TiZhiData data) {
				received = data;
			}
		});
		// Each of at most 500 rounds sleeps 5 ms of real time for other threads and advances the
		// looper clock by 10 ms, so the wait is at most 5 s of looper time; received stays null if
		// nothing arrives.
		for (int i = 0; i < 500 && received == null; i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		System.out.println("measured:    " + received);
		// Disconnect first, then terminate, which unbinds and stops the service.
		helper.disconnBleTiZhi();
		TiZhiGattAttributesHelper.terminate();
	}
}
