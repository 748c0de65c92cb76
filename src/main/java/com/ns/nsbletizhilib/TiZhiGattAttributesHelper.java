/*
 * Connects a phone to a Bluetooth LE measuring device and turns its notification packets into a
 * TiZhiData result for an ITiZhiBleGattCallbackHelper. initialize starts and binds
 * NSBluetoothLeService, and onServiceConnected stores the binder in the static localBinder field.
 * connBleTiZhi then scans for a matching name, connects, enables notifications on fff4 after
 * services are found, and writes userInfo to fff5 once that descriptor write reports back.
 * Incoming packets are sorted by their first byte into TiZhiDecode, and the 0x53 packet triggers
 * decoding. The static binder, context and failure counters are shared by all calls, so initialize
 * must come first and setdUserInfo should run before connecting.
 */
package com.ns.nsbletizhilib;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.ns.decode.IDecodeCallback;
import com.ns.decode.TiZhiDecode;
import com.ns.service.NSBluetoothLeService;
import com.ns.util.LogUtil;
import com.ns.util.Tools;

import java.util.HashMap;
import java.util.UUID;

/**
 * 血压计蓝牙 Gatt协议管理
 */
public class TiZhiGattAttributesHelper extends MyGattAttributes{

	private final static String TAG = TiZhiGattAttributesHelper.class.getSimpleName();
	/*
	 * 血压计蓝牙服务相关信息
	 */
	/** 血压计蓝牙名 */
	private static final String BLE_NAME = "-W";
	/** 血压计蓝牙服务UUID */
	private static final String SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
	/** 血压计接收数据特征值UUID */
	private static final String CHARACTERISTIC_DATA_RECEIVE_UUID = "0000fff4-0000-1000-8000-00805f9b34fb";
	/** 血压计发送数据特征值UUID */
	private static final String CHARACTERISTIC_DATA_SEND_UUID = "0000fff5-0000-1000-8000-00805f9b34fb";

	/**
	 * Holder-class singleton: the JVM creates MY_INSTANCE when this nested class is first used,
	 * either from getInstance or from onServiceConnected, and class initialization runs only once.
	 */
	private static class INSTANCE {
		private static final TiZhiGattAttributesHelper MY_INSTANCE = new TiZhiGattAttributesHelper();
	};

	/** 获取TiZhiGattAttributesHelper类单例引用 */
	public static TiZhiGattAttributesHelper getInstance() {
		return INSTANCE.MY_INSTANCE;
	}

	/** 蓝牙GATT服务绑定器 */
	private static NSBluetoothLeService.LocalBinder localBinder;
	/** 获取蓝牙GATT服务绑定器 */
	private static NSBluetoothLeService.LocalBinder getLocalBinder() {
		return localBinder;
	}
	/** 标记蓝牙是否在连接状态 */
	private static boolean isConnecting = false;

	/** 
	 * 私有构造函数，初始化使用到的GATT
	 * 
	 * @see NSBluetoothLeService
	 **/
	private TiZhiGattAttributesHelper() {
		// Each of the three UUIDs gets a descriptive label through the inherited addGattAttribute,
		// once, when the singleton is built.
		addGattAttribute(SERVICE_UUID, "【血压计的蓝牙服务·服务:6006】");	// 蓝牙连接服务
		addGattAttribute(CHARACTERISTIC_DATA_RECEIVE_UUID, "【血压计接收数据·特征值：0xfff4】");
		addGattAttribute(CHARACTERISTIC_DATA_SEND_UUID, "【血压计发送数据·特征值：0xfff5】");
	}

	@Override
	public String lookup(String uuid, String defaultName) {
		return super.lookup(uuid, defaultName);
	}
	
	/** 连接失败计数器 key：mac地址，value：失败次数*/
	private static HashMap<String, Integer> connTimeConut = new HashMap<String, Integer>();
	/** 获取连接失败计数器引用 */
	public static HashMap<String, Integer> getConnTimeConut() {
		// Returns the live map rather than a copy, so changes made by callers affect the retry
		// counting in onConnTimeout.
		return connTimeConut;
	}
	/** 数据将在这个类解析得到结果，之后传给回调结口 */
	private TiZhiDecode tiZhiDecode = new TiZhiDecode();

	/**
	 * 连接蓝牙并获取回调数据
	 * 
	 * @param activity 当前Activity （用于提示蓝牙是否打开）
	 * @param timeOut 连接超时时间（单位：毫秒）
	 * @param callback 回调接口
	 */
	public void connBleTiZhi(Activity activity, long timeOut, ITiZhiBleGattCallbackHelper callback) {
		// 先检查Gatt Service是否可用
		if(!checkBleService()) return;
		
		// Stops here when Bluetooth is off; the activity is handed to the binder, and the second
		// argument is passed as given.
		if(!localBinder.checkOpenBluetooth(activity, 1)) {
			LogUtil.e("蓝牙没有打开");
			return;
		}
		// The guard blocks a second scan while one runs; isScanning is cleared by onStopScan, by a
		// name match, or by disconnBleTiZhi.
		if(isScanning) {
			LogUtil.w("己经在扫描蓝牙！");
			return;
		}
		
		// 扫描附近蓝牙设备
		isScanning = true;
		// timeOut serves both as the scan duration and, further on, as the connect timeout.
		localBinder.startBleScan(new NSBluetoothLeService.ILeScanCallback() {
			
			@Override
			public void onStopScan() {
				// 扫描超时
				isScanning = false;
				// Stop scanning after timeOut expires.
				if(callback != null) callback.onStopScan();
			}
			
			@Override
			public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
				// 扫描到设备
				final String name = device.getName();
				// getName can be null for devices that advertise no name; the substring test means
				// the first device whose name contains BLE_NAME is used.
				if(name != null && name.contains(BLE_NAME)) {
					// 当扫描到目标设备，立即停止扫描
					isScanning = false;
					localBinder.stopBleScan(this);	
					// 连接目标设备
					connRemoteDevice(device.getAddress(), timeOut, callback);
					// 停止扫描
					localBinder.stopBleScan(this);
				}
			}

		}, timeOut);	
	}
	
	/** 标记蓝牙是否在扫描状态 */
	private boolean isScanning = false;
	
	/** 
     * 检查蓝牙服务是否可用
     */
    private boolean checkBleService() {
    	if(localBinder == null) {
    		LogUtil.e("蓝牙服务未绑定");
			return false;
		} else return true;
    }
    
	/** 断开所有蓝牙连接 */
	public void disconnBleTiZhi() {
		// 检查Gatt服务是否可用
		if(!checkBleService()) return;
		
		isScanning = false;
		// 断开所有设备
		localBinder.dissconnectAll();
	}
	
	/**
	 * 根据mac地址连接Ble设备，并获得数据
	 * 
	 * @param address mac地址
	 * @param timeout 连接超时时间
	 * @param callback 回调函数
	 */
	private void connRemoteDevice(final String address, final long timeout, final ITiZhiBleGattCallbackHelper callback) {
		if(localBinder == null) {
			LogUtil.w("蓝牙服务未绑定");
			return;
		}
		
		// 标记蓝牙是否在连接状态
		isConnecting = true;
		// Resets this address's failure count to 0 at the start of every new connect attempt.
		connTimeConut.put(address, 0);
		
		/* 连接目标设备 */
		localBinder.connRemoteDevice(address, timeout, false, new NSBluetoothLeService.IBluetoothGattCallback() {
			@Override
			public void onServicesDiscovered(BluetoothGatt gatt,
					int status) {
				// 当成功监听Gatt服务
				connTimeConut.put(address, 0);
				// 监听FFF4特征值的连接状态
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Runs on a new thread and waits 100 ms before enabling the fff4
							// notification, so this callback returns without waiting.
							Thread.sleep(100);
							setFFF4Notification(address);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
				
				// The caller hears about discovery at once, before the notification has been
				// enabled.
				if(callback != null) callback.onServicesDiscovered(status);
			}

			@Override
			public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
				if(callback != null) callback.onReliableWriteCompleted(status);
			}

			@Override
			public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
				if(callback != null) callback.onReadRemoteRssi(rssi, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt gatt,
					BluetoothGattDescriptor descriptor, int status) {
				/* 「监听」 写描述回调 */
				LogUtil.v("写Descriptor回调");
				if(descriptor != null && descriptor.getCharacteristic() != null) {
					final UUID uuid = descriptor.getCharacteristic().getUuid();
					// Only a descriptor write on fff4, which is the step setFFF4Notification
					// starts, causes userInfo to be sent; descriptor writes on other
					// characteristics only reach the caller's callback.
					if(UUID.fromString(CHARACTERISTIC_DATA_RECEIVE_UUID).equals(uuid)) {
						// 监听「血压计」连接的回调
						LogUtil.i("成功监听了fff4通道，设置个人信息");
						
						// 发送一次个人信息
						writeOrder(address, userInfo);
					} 
				} else LogUtil.w("描述符的特征值为空");
				
				if(callback != null) callback.onDescriptorWrite(status);
			}

			@Override
			public void onDescriptorRead(BluetoothGatt gatt,
					BluetoothGattDescriptor descriptor, int status) {
				if(callback != null) callback.onDescriptorRead(status);
			}

			// On STATE_DISCONNECTED the service is asked to reconnect this address, and the caller
			// still receives the state change.
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				/* 「连接」 连接情况回调 */
				if(newState == BluetoothProfile.STATE_DISCONNECTED) {
					// 蓝牙已经断开
					localBinder.isReconn(address);	// 向蓝牙服务传递重新连接消息
				}
				if(callback != null) callback.onConnectionStateChange(status, newState);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt,
					NSBluetoothLeService.MyBluetoothGattCharacteristicHolder characteristic, int status) {
				/* 「写」 写特征值回调 */
				if(status == BluetoothGatt.GATT_SUCCESS) {
					LogUtil.v("【写】特征值成功回调");
				} else LogUtil.i("【写】特征值失败回调");
				if(callback != null) callback.onCharacteristicWrite(status);
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt,
					NSBluetoothLeService.MyBluetoothGattCharacteristicHolder characteristic, int status) {
				/* 「读」 读特征值回调 */
				
				if(callback != null) callback.onCharacteristicRead(status);
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt,
					NSBluetoothLeService.MyBluetoothGattCharacteristicHolder characteristic) {
				/* 「监听」  监听到任意特征值变化后的回调*/
				final byte[] data = characteristic.getValue();
				LogUtil.d("data="+NSBluetoothLeService.byteArrayToHex(data));
				// Packets are decoded only while isConnecting is true; connRemoteDevice sets it.
				if(isConnecting) {
					// 蓝牙处于连接状态时解析数据
					parseData(address, data, callback);
				}
			}

			// The first byte picks the package key: 0x50→"1", 0x51→"2", 0x52→"3", 0x53→"4".
			// Packets starting with any other byte are dropped. Only 0x53 starts parseData, so it
			// must arrive after the other three.
			private void parseData(String address, byte[] result, final ITiZhiBleGattCallbackHelper callback) {
				if(result == null || result.length == 0) {
					LogUtil.w("数据为空");
					return;
				}
				if(result[0] == (byte)0x50) {
					tiZhiDecode.addDataPackage("1", result);
				} 
				if(result[0] == (byte)0x51) {
					tiZhiDecode.addDataPackage("2", result);
				} 
				if(result[0] == (byte)0x52) {
					tiZhiDecode.addDataPackage("3", result);
				} 
				if(result[0] == (byte)0x53) {
					tiZhiDecode.addDataPackage("4", result);
					tiZhiDecode.parseData(new IDecodeCallback() {
						
						@Override
						public void onDecodeFinish(HashMap<String, byte[]> dataPackages) {
							final byte[] v1 = dataPackages.get("1");
							final byte[] v2 = dataPackages.get("2");
							final byte[] v3 = dataPackages.get("3");
							// These bounds match the highest index read from each array: v1 and v2
							// up to index 15 (length 16), v3 up to 14 (length 15). A missing
							// package, for example "2" never received, fails the same way.
							if(v1 == null || v1.length < 16 || v2 == null || v2.length < 16 || v3 == null || v3.length < 15) {
								onDecodeError("数据包长度不足");
								return;
							}
							LogUtil.e("v1="+NSBluetoothLeService.byteArrayToHex(v1));
							LogUtil.e("v2="+NSBluetoothLeService.byteArrayToHex(v2));
							LogUtil.e("v3="+NSBluetoothLeService.byteArrayToHex(v3));

							TiZhiData data = new TiZhiData();
							data.setBalanceCustomerInfo("" + (char)(v1[1] & 0xFF) + (char)(v1[2] & 0xFF));
							// A character followed by the decimal value of the next byte, e.g.
							// v1[3]=0x41, v1[4]=5 gives "A5".
							data.setBalanceModel("" + (char)(v1[3] & 0xFF) + (v1[4] & 0xFF));
							data.setBalanceHardwareNumber((v1[5] & 0xFF) + "");
							data.setBalanceSoftwareNumber((v1[6] & 0xFF) + "");
							data.setBalanceBleAddress(NSBluetoothLeService.byteArrayToHex(Tools.subArrayByte(v1, 8, 13)));
							data.setBalanceManufacturer("" + (char)(v1[14] & 0xFF) + (char)(v1[15] & 0xFF));
							// v2[1] and v2[15] are joined into one two-byte value, then 400 is
							// subtracted and the result divided by 10, e.g. 650 → 25.0.
							data.setBalanceTemperature((Tools.byteArrayToInt(new byte[]{v2[1], v2[15]}, 0,1) - 400) / 10f);

							data.setUserLevel(v2[5] & 0xFF);
							// Two-byte values divided by 10 carry one decimal place, e.g. 523 →
							// 52.3.
							data.setUserWaterContent(Tools.byteArrayToInt(v2, 7,  6) / 10f);
							data.setUserVisceraFatContent(v2[8] & 0xFF);
							data.setUserMuscleContent(Tools.byteArrayToInt(v2, 10,  9) / 10f);
							data.setUserBoneContent((v2[11] & 0xFF) / 10f);
							data.setUserFatContent(Tools.byteArrayToInt(new byte[]{v3[1], v2[12]}, 0,1) / 10f);
							data.setUserBMI(Tools.byteArrayToInt(v2, 14,  13) / 10f);
							
							data.setUserStature(v3[3] & 0xFF);

							// The high bit of v3[4] gives sex and the low seven bits give age,
							// e.g. 0x9E → sex 1, age 30.
							data.setSex(((v3[4] & 0x80 & 0xFF) == 0) ? 0 : 1);
							data.setAge(v3[4] & 0x7F & 0xFF);
							data.setUserBoneWeight(Tools.byteArrayToInt(v3, 6,  5) / 10f);
							// Weight and calorie are scaled by 1000, e.g. 65500 → 65.5.
							data.setUserWeight(Tools.byteArrayToInt(v3, 10,  8) / 1000f);
							data.setUserCalorie(Tools.byteArrayToInt(v3, 14,  13) / 1000f);
							if(callback != null) callback.onTiZhiDataReceived(data);
						}

						@Override
						public void onDecodeError(String info) {
							// Decode errors are only logged; the caller's callback is not told.
							LogUtil.e("解析错误：！="+info);
						}
					});
				}
			}

			@Override
			public void onConnTimeout(int status) {
				/* 「连接」  连接超时回调 */
				
				// 每次连接超时都给出提示信息
				int count = connTimeConut.get(address) == null ? 0:connTimeConut.get(address);
				connTimeConut.put(address, ++count);		// 取出map中值加一，再存放到map
				LogUtil.i("连接超时：次数="+count+";连接状态="+status);
				// The reconnect delay grows with the count: 1000 ms after the first timeout and
				// 14000 ms after the 14th. From the 15th timeout on there is no retry, but the
				// caller is still notified. onServicesDiscovered sets the count back to 0.
				if(count < 15) {
					// 如果小于某次数，递增延时重新连接
					final NSBluetoothLeService.IBluetoothGattCallback gattCallback = this;
					// A no-argument Handler uses the current thread's Looper, so the thread that
					// delivers this callback must have one.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							localBinder.connRemoteDevice(address, timeout, false, gattCallback);
						}
					}, count * 1000);
				}
				if(callback != null) callback.onConnTimeout(status);
			}

		});
	}
	
	/**
	 * 监听蓝牙BLE 的 Characteristic 的变化
	 * 
	 * @param address 目标设备地址
	 * @param UUID 服务UUID
	 * @param UUID_NOTIFY 特征值UUID
	 */
	private void setCharacteristicNotification(String address, final String UUID, final String UUID_NOTIFY, boolean enabled) {
		if(localBinder == null) {
			LogUtil.w("蓝牙服务未绑定");
			return;
		}
		
		localBinder.setCharacteristicNotification(address, UUID, UUID_NOTIFY, enabled);
	}
	
	/** 开启Notification监听——FFF4 */
	private void setFFF4Notification(String address) {
		setCharacteristicNotification(address, SERVICE_UUID, CHARACTERISTIC_DATA_RECEIVE_UUID, true);
	}
	
	/**
	 * 写蓝牙指令到蓝芽模块中
	 * 
	 * @param address 目标设备地址
	 */
	private void writeOrder(String address, final byte[] order) {
		if(localBinder == null) {
			LogUtil.w("蓝牙服务未绑定");
			return;
		}
		
		// Every order goes to the fff5 characteristic of the fff0 service.
		localBinder.writeCharacteristic(address, SERVICE_UUID, CHARACTERISTIC_DATA_SEND_UUID, order);
	}
	
	// 个人信息：年龄、性别、身高
	private byte[] userInfo = new byte[3];
	
	/**
	 * An age outside 0..127 becomes 127, so it fits in seven bits. Sex and stature are narrowed to
	 * a byte with no check, e.g. stature 170 is stored as bit pattern 0xAA. The new values are
	 * sent on the next fff4 descriptor write.
	 */
	public void setdUserInfo(int sex, int age, int stature) {
		if(age > 127 || age < 0) age = 127;
		userInfo[0] = (byte)age;
		userInfo[1] = (byte)sex;
		userInfo[2] = (byte)stature;
	}
	
	
	/* ====================蓝牙Gatt服务相关========================== */
	
	private static Context mContext;
	private static Context getContext() {
		return mContext;
	}
	
	/**
	 * 程序初始化时必须调用
	 * 
	 * @param context Android手机系统环境
	 */
	public static void initialize(final Context context) {
		// The context is kept in a static field for terminate. Binding is asynchronous, so
		// localBinder stays null, and connect calls return early, until onServiceConnected runs.
		mContext = context;
		startAndBindService(context);
		// 生成单例对象
		getInstance();
	}

	/** 程序退出时必须调用   */
	public static void terminate() {
		// Does nothing if initialize was never called.
		if(mContext != null) stopAndUnbindService(mContext);
	}

	/** ServiceConnection 用于本类和服务类（NSBluetoothLeService）建立连接关系 */
	private static final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName componentName, final IBinder service) {
			// The cast works only because the service is bound locally in the same process.
			localBinder = ((NSBluetoothLeService.LocalBinder) service);
			// The service receives the singleton, which holds the registered UUID labels.
			localBinder.setGattAttrs(INSTANCE.MY_INSTANCE);
			LogUtil.i(TAG, "成功绑定到蓝牙服务");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// localBinder is not cleared here and keeps its earlier reference.
			LogUtil.w(TAG, "蓝牙服务断开");
		}
	};
	
	/** 启动并绑定服务 */
	private static void startAndBindService(Context context) {
		// Starting before binding keeps the service running even when no binding holds it.
		startBluetoothService(context);
		bindBluetoothService(context);
	}
	/** 停止并解绑定服务   */
	private static void stopAndUnbindService(Context context) {
		// The reverse order: unbind first, then stop the service.
		unbindBluetoothService(context);
		stopBluetoothService(context);
	}
	
	/** 绑定蓝牙服务 */
	private static void bindBluetoothService(Context context) {
		final Intent gattServiceIntent = new Intent(context, NSBluetoothLeService.class);
		context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	/** 解绑定蓝牙服务   */
	private static void unbindBluetoothService(Context context) {
		// Must use the same connection object that bindService received.
		context.unbindService(mServiceConnection);
	}
	
	/** 启动蓝牙所需服务 */
	private static void startBluetoothService(Context context) {
		final Intent gattServiceIntent = new Intent(context, NSBluetoothLeService.class);
		context.startService(gattServiceIntent);
	}
	/** 停止蓝牙所需服务   */
	private static void stopBluetoothService(Context context) {
		final Intent gattServiceIntent = new Intent(context, NSBluetoothLeService.class);
		context.stopService(gattServiceIntent);
	}
	/* ================================================================== */
	
	/** 控制日志打印 */
	public void setLogUtilPrint(LogUtil.Version version) {
		// Calls made before the service is bound are dropped.
		if(localBinder != null) {
			localBinder.setLogUtilPrint(version);			// 开启/屏蔽 调试日志
		}
	}
	
}
