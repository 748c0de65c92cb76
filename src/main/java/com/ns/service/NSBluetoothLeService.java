/*
 * Android bound service that manages Bluetooth LE GATT connections to several devices at once,
 * each keyed by its address. Clients bind to get LocalBinder, whose methods forward to private
 * helpers that look up the BluetoothGatt stored for that address and then scan, connect, read,
 * write or subscribe. Each connection gets its own MyBluetoothGattCallback, which records the
 * state in mapConnectionState, sends a broadcast intent for the event and forwards it to the
 * IBluetoothGattCallback registered for the address. connect arms a main-thread timer through
 * setConntimeout that retries with growing waits until services are discovered or the time budget
 * runs out, when a timeout broadcast is sent. connect and the GATT helpers return early until
 * initBle has set the adapter, which onBind does.
 */
package com.ns.service;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.ns.nsbletizhilib.MyGattAttributes;
import com.ns.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Per-address GATT client service: every map below is keyed by the device address string, so one
 * instance can hold several connections side by side.
 */
public class NSBluetoothLeService extends Service
{
	/**
	 * Lookup table used only by printUuid to turn a characteristic UUID into a readable log label;
	 * LocalBinder.setGattAttrs swaps it out.
	 */
	private MyGattAttributes	gattAttrs = new MyGattAttributes();

	private final static String	TAG	= NSBluetoothLeService.class.getSimpleName();

	// ================================
	// 蓝牙 声明的属性
	private BluetoothManager	mBluetoothManager;
	/**
	 * Stays null until initBle succeeds; connect, disconnect and the read/write helpers test it
	 * and return early while it is null.
	 */
	private BluetoothAdapter	mBluetoothAdapter;
	/**
	 * Handed out by onBind; onDestroy also casts it back to reach closeAll.
	 */
	private final IBinder		mBinder		= new LocalBinder();
	/**
	 * Created in onCreate, which runs on the main thread, so scan-stop tasks and reconnect timers
	 * all run there.
	 */
	private Handler				mHandler;

	// ================================
	// 自定义

	private HashMap<String, IBluetoothGattCallback>	mapIBluetoothGattCallbacks	= new HashMap<String, IBluetoothGattCallback>();

	// Key：蓝牙地址
	// Value：蓝牙连接的状态
	// Synchronized, as the gatt callbacks write it from their own thread.
	private Map<String, Integer>					mapConnectionState			= Collections.synchronizedMap(new HashMap<String, Integer>());

	// Key：蓝牙地址
	// Value：是否重连中
	private HashMap<String, Boolean>				mapIsReConn					= new HashMap<String, Boolean>();

	/**
	 * Key: address. Value: set by close and closeAll so pending reconnect timers for that address
	 * stop; connRemoteDevice lifts it.
	 */
	private HashMap<String, Boolean>				isInterruptReconnBluetooth	= new HashMap<String, Boolean>();

	/**
	 * Key:callback<br>
	 * Value:Runnable
	 */
	private HashMap<ILeScanCallback, Runnable>		mapScanTask					= new HashMap<ILeScanCallback, Runnable>();

	/**
	 * Key: address. Value: seconds to wait before the next reconnect check. connRemoteDevice sets
	 * 1 and each reConn stores count + 2, so successive waits run 1, 3, 5, 7 seconds.
	 */
	private HashMap<String, Integer>				mapReconnCount				= new HashMap<String, Integer>();

	/**
	 * Key：address 蓝牙地址<br>
	 * Value：BluetoothGatt gatt<br>
	 */
	private HashMap<String, BluetoothGatt>			mapBluetoothGatts			= new HashMap<String, BluetoothGatt>();

	// ================================
	// 蓝牙的几种状态
	// 官方
	public static final int							STATE_DISCONNECTED			= 0x00;
	public static final int							STATE_CONNECTING			= 0x01;
	/**
	 * The reconnect timer relies on this numeric order: any state below STATE_CONNECTED, including
	 * the -1 returned for a missing entry, counts as not yet connected.
	 */
	public static final int							STATE_CONNECTED				= 0x02;
	// 自定义
	public static final int							STATE_DISCOVER_SERVICES		= 0x03;

	// ================================
	// 广播（注册的广播过滤器）
	public final static String						ACTION_GATT_CONNECTED							= "com.ns.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String						ACTION_GATT_DISCONNECTED						= "com.ns.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String						ACTION_GATT_SERVICES_DISCOVERED					= "com.ns.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	/**
	 * Sent by setConntimeout once the reconnect budget is used up or when a non-positive timeout
	 * is passed.
	 */
	public final static String						ACTION_GATT_CONN_TIMEOUT						= "com.ns.bluetooth.le.ACTION_GATT_CONN_TIMEOUT";
	/**
	 * Also sent for notifications from onCharacteristicChanged, so a receiver cannot tell a read
	 * from a notification by the action alone.
	 */
	public final static String						ACTION_GATT_CHARACTERISTIC_READ					= "com.ns.bluetooth.le.ACTION_GATT_CHARACTERISTIC_READ";						// 接收数据
	public final static String						ACTION_GATT_CHARACTERISTIC_WRITE				= "com.ns.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITE";
	public final static String						ACTION_GATT_DESCRIPTOR_READ						= "com.ns.bluetooth.le.ACTION_GATT_DESCRIPTOR_READ";
	public final static String						ACTION_GATT_DESCRIPTOR_WRITE					= "com.ns.bluetooth.le.ACTION_GATT_DESCRIPTOR_WRITE";

	/**
	 * Present on every broadcast; the data and UUID extras below are added only for characteristic
	 * and descriptor events.
	 */
	public final static String						EXTRA_ADDRESS									= "extra_address";
	public final static String						EXTRA_DATA										= "extra_data";
	public final static String						EXTRA_UUID_SERVICE								= "extra_uuid_service";
	public final static String						EXTRA_UUID_CHARACTERISTIC						= "extra_uuid_characteristic";
	/**
	 * Set only on the two descriptor broadcasts.
	 */
	public final static String						EXTRA_UUID_DESCRIPTOR						= "extra_uuid_descriptor";

	// ================================

	/**
	 * 获得某个蓝牙的连接状态
	 * 
	 * @return 0：断开连接<br>
	 *         1：连接中<br>
	 *         2：已连接<br>
	 *         3：已连接，并且搜索到蓝牙服务<br>
	 *
	 */
	public int getConnectionState(String address)
	{
		// Returns -1 when the address has no entry, for example before the first connect or after
		// closeGatt or closeAllGatt removed it.
		return mapConnectionState.get(address) != null ? mapConnectionState.get(address) : -1;
	}

	/**
	 * Writes straight into the synchronized state map; the reconnect timers read this value, so
	 * changing it steers whether they retry.
	 */
	public void setConnectionState(String address, int mConnectionState)
	{
		this.mapConnectionState.put(address, mConnectionState);
	}

	public int getReconnCount(String address)
	{
		// Defaults to 1 second when no count is stored, matching the value connRemoteDevice resets
		// to.
		return mapReconnCount.get(address) != null ? mapReconnCount.get(address) : 1;
	}

	public boolean isInterruptReconnBluetooth(String address)
	{
		// False when no flag is stored, so a reconnect runs unless close or closeAll marked the
		// address.
		return isInterruptReconnBluetooth.get(address) != null ? isInterruptReconnBluetooth.get(address) : false;
	}

	// ================================

	/**
	 * 打开蓝牙的扫描
	 * 
	 * @param callback
	 */
	@Deprecated
	private void startLeScan(ILeScanCallback callback)
	{
		if (callback != null)
		{

			LogUtil.d(TAG, "开始扫描蓝牙");
			// Results arrive on the callback's onLeScan until stopLeScan is called with the same
			// callback object.
			mBluetoothAdapter.startLeScan(callback);
		}
	}

	/**
	 * 关闭蓝牙的扫描
	 * 
	 * @param callback
	 */
	@Deprecated
	private void stopLeScan(ILeScanCallback callback)
	{
		if (callback != null)
		{
			// The adapter matches the scan by callback object, so the same instance passed to
			// startLeScan must be passed here.
			mBluetoothAdapter.stopLeScan(callback);
		}
	}

	// ================================

	/**
	 * 发送广播
	 *
	 * @param action
	 * @param address
	 */
	private void broadcastUpdate(String action, String address)
	{
		// Carries only the address; used for connect, disconnect, service discovery and timeout
		// events.
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_ADDRESS, address);
		sendBroadcast(intent);
	}

	/**
	 * 发送广播
	 *
	 * @param action
	 * @param address
	 * @param characteristic
	 */
	private void broadcastUpdate(String action, String address, BluetoothGattCharacteristic characteristic)
	{

		// A null characteristic sends nothing at all.
		if (characteristic != null)
		{

			final Intent intent = new Intent(action);

			// The byte array is whatever the characteristic holds at this moment and may be null.
			final byte[] data = characteristic.getValue();

			intent.putExtra(EXTRA_DATA, data);
			intent.putExtra(EXTRA_UUID_CHARACTERISTIC, characteristic.getUuid().toString());
			intent.putExtra(EXTRA_ADDRESS, address);
			sendBroadcast(intent);
		}

	}

	/**
	 * 发送广播
	 * 
	 * @param action
	 * @param address
	 * @param descriptor
	 */
	private void broadcastUpdate(String action, String address, BluetoothGattDescriptor descriptor)
	{
		// Both the descriptor and its owning characteristic are needed, since the intent carries
		// the characteristic UUID too.
		if (descriptor != null && descriptor.getCharacteristic() != null)
		{

			final Intent intent = new Intent(action);
			final byte[] data = descriptor.getValue();
			intent.putExtra(EXTRA_DATA, data);
			intent.putExtra(EXTRA_UUID_CHARACTERISTIC, descriptor.getCharacteristic().getUuid().toString());
			intent.putExtra(EXTRA_UUID_DESCRIPTOR, descriptor.getUuid().toString());
			intent.putExtra(EXTRA_ADDRESS, address);
			sendBroadcast(intent);
		}

	}

	// ================================
	public static String byteArrayToHex(byte[] ba)
	{

		// Null or empty input yields an empty string.
		if (ba == null || ba.length <= 0)
		{
			return "";
		}

		StringBuilder sb = new StringBuilder(ba.length);

		for (byte b : ba)
		{
			// Each byte becomes two uppercase hex digits plus a space, negatives included, so
			// {0x01, (byte)0xAB} gives "01 AB " with a trailing space.
			sb.append(String.format("%02X ", b));
		}
		return sb.toString();
	}

	// ================================
	// ================================
	// ================================
	// ================================

	@Override
	public void onCreate()
	{
		// Built before any binder call can post to it; startBleScan and setConntimeout depend on
		// it being non-null.
		mHandler = new Handler();
		super.onCreate();
		LogUtil.d("onCreate()");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		LogUtil.d("onStartCommand()");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		LogUtil.d(TAG, "onBind()");
		// Initializes the adapter lazily on first bind so the binder methods can use it; the
		// result is ignored and later calls may retry it.
		initBle();

		return mBinder;
	}

	@Override
	public void onDestroy()
	{
		LogUtil.d("onDestroy()");
		// Closes every connection and stops the reconnect timers still pending for it.
		((LocalBinder) mBinder).closeAll();

		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		LogUtil.e(TAG, "onUnbind()");
		return super.onUnbind(intent);
	}

	// ================================

	/**
	 * 本地服务绑定
	 */
	public class LocalBinder extends Binder
	{

		/**
		 * 解析 的UUID值注册，适用于所有的蓝牙
		 * 
		 * @param gattAttributes
		 */
		public void setGattAttrs(MyGattAttributes gattAttributes)
		{
			// Replaces the table used for log labels in printUuid; it has no effect on which
			// characteristics are read or written.
			NSBluetoothLeService.this.gattAttrs = gattAttributes;
		}

		/**
		 * 设置LogUtil打印等级
		 * 
		 * @param level
		 */
		public void setLogUtilPrint(LogUtil.Version level)
		{
			// The enum's ordinal is stored as the global LogUtil level, so the order of the
			// Version constants decides the threshold.
			LogUtil.LEVEL = level.ordinal();
		}

		/**
		 * 获取某个设备连接的状态
		 * 
		 * @param address 根据此蓝牙地址，判断该连接的蓝牙是否已创建
		 * @return 0，蓝牙断开连接<br>
		 *         1：蓝牙连接中<br>
		 *         2：蓝牙已经连接上<br>
		 *         3：蓝牙连接上，并且服务已经搜索完毕<br>
		 *         -1：改蓝牙连接的蓝牙数没有这个地址
		 */
		public int getConnState(String address)
		{
			return getConnectionState(address);
		}

		public boolean isReconn(String address)
		{
			// Reports false when no flag is stored; setConntimeout sets it true while a timer is
			// pending and false once it gives up or sees services found.
			return mapIsReConn.get(address) != null ? mapIsReConn.get(address) : false;
		}

		/**
		 * 初始化蓝牙
		 * 
		 * @return true:蓝牙初始化成功<br>
		 *         false:失败
		 */
		public boolean IsBleInitialized()
		{
			// Despite the name it runs initBle, so calling it also performs the initialization.
			return initBle();
		}

		/**
		 * 检查蓝牙根是否打开
		 * 
		 * @param activity 可以为null
		 * @param REQUEST_ENABLE_BT
		 */
		public boolean checkOpenBluetooth(Activity activity, int REQUEST_ENABLE_BT)
		{

			// Tries one initialization first; if the adapter is still null the method falls
			// through and returns true.
			if (mBluetoothAdapter == null)
				initBle();

			if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled())
			{

				if (!mBluetoothAdapter.isEnabled() && activity != null)
				{
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					// The result comes back to the activity's onActivityResult with the caller's
					// request code; this method still returns false right away.
					activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				}
				return false;
			}

			return true;
		}

		/**
		 * 扫描蓝牙（不自动停止）
		 * 
		 * @param callback
		 */
		public void scanBle(ILeScanCallback callback)
		{
			startLeScan(callback);
		}

		/**
		 * 扫描蓝牙
		 * 
		 * @param callback
		 */
		public void startBleScan(final ILeScanCallback callback, long millis)
		{
			// The callback must be non-null, because the task calls onStopScan on it when the time
			// is up.
			Runnable task = new Runnable()
			{
				public void run()
				{
					mapScanTask.remove(callback);
					stopLeScan(callback);
					callback.onStopScan();
				}
			};

			// Stored so stopBleScan can cancel this task; a second start with the same callback
			// replaces the stored entry.
			mapScanTask.put(callback, task);

			// The stop is scheduled before the scan starts, so the timed stop exists even if the
			// scan call throws.
			mHandler.postDelayed(task, millis);

			startLeScan(callback);

		}

		/**
		 * 停止扫描
		 * 
		 * @param callback
		 */
		public void stopBleScan(ILeScanCallback callback)
		{

			// Cancelling the task means an explicit stop does not trigger onStopScan; only the
			// timed stop does.
			Runnable task = mapScanTask.remove(callback);
			if (task != null)
			{
				mHandler.removeCallbacks(task);
			}

			stopLeScan(callback);
		}

		/**
		 * 连接蓝牙
		 * 
		 * @param address 蓝牙MAC地址
		 * @param connTimeoutMillis 小于等于0：连接超时立即回调<br>
		 *            大于0：在timeoutMillis内，无法连接上蓝牙时，会重新连接<br>
		 *            大于300s时，不设置连接超时
		 */
		public void connRemoteDevice(String address, long connTimeoutMillis)
		{
			// Shortcut with autoConnect false and no callback, so any callback registered earlier
			// for the address stays in use.
			connRemoteDevice(address, connTimeoutMillis, false, null);
		}

		public void connRemoteDevice(String address, long connTimeoutMillis, boolean autoConnect)
		{
			connRemoteDevice(address, connTimeoutMillis, autoConnect, null);
		}

		/**
		 * A null connCallback leaves the callback registered for the address unchanged; a non-null
		 * one replaces it and then receives every GATT event for that address. Returns connect's
		 * result.
		 */
		public boolean connRemoteDevice(String address, long timeoutMillis, boolean autoConnect, IBluetoothGattCallback connCallback)
		{

			if (connCallback != null)
			{
				mapIBluetoothGattCallbacks.put(address, connCallback);
			}

			// Every explicit connect restarts the retry chain with a one-second first wait, and
			// lifts an interrupt left by close or closeAll.
			mapReconnCount.put(address, 1);
			isInterruptReconnBluetooth.remove(address);

			return connect(address, autoConnect, timeoutMillis);
		}

		/**
		 * 断开连接（单通道）
		 * 
		 * @param address
		 */
		public void disconnect(String address)
		{
			// Keeps the gatt in the map, so a later connect for this address first tries
			// gatt.connect() on it.
			disconnGatt(address);
		}

		/**
		 * 断开连接（所有通道）
		 */
		public void dissconnectAll()
		{
			disconnAllGatt();
		}

		/**
		 * 关闭通道（单通道）
		 * 
		 * @param address
		 */
		public void close(String address)
		{
			// Marking the interrupt before closing makes a pending reconnect timer return early
			// instead of opening a new connection.
			isInterruptReconnBluetooth.put(address, true);
			closeGatt(address);
		}

		/**
		 * 关闭（所有通道）
		 */
		public void closeAll()
		{
			// Every open address is marked as close(address) marks it, so reconnect timers still
			// pending for it return early instead of reopening it.
			for (String address : mapBluetoothGatts.keySet())
				isInterruptReconnBluetooth.put(address, true);
			// Closes and forgets every gatt and clears all states; registered callbacks and
			// reconnect counts are left in place.
			closeAllGatt();
		}

		/**
		 * 对某个通道进行监听<br>
		 * 注意：要在 onServicesDiscovered() 回调之后进行
		 * 
		 * @param address
		 * @param characteristic
		 * @param enabled 是否监听
		 */
		public void setCharacteristicNotification(String address, BluetoothGattCharacteristic characteristic, boolean enabled)
		{
			// The characteristic must come from this address's gatt after service discovery, or
			// the descriptor write inside will find nothing.
			setCharacterNotification(address, characteristic, enabled);
		}

		/**
		 * 对某个通道进行监听<br>
		 * 注意1：gatt必须非空<br>
		 * 注意2：要在 onServicesDiscovered() 回调之后进行<br>
		 * 
		 * @param address
		 * @param serviceUUID
		 * @param characteristicUUID
		 * @param enabled 是否监听<br>
		 *            true:添加监听，并回调<br>
		 *            false:取消监听，并不回调
		 */
		public void setCharacteristicNotification(String address, String serviceUUID, String characteristicUUID, boolean enabled)
		{
			// The lookup passes a null value, so it also sets the found characteristic's value to
			// null before subscribing; a null result makes the call a no-op.
			BluetoothGattCharacteristic characteristic = getBluetoothGattCharacteristic(address, serviceUUID, characteristicUUID, null);
			setCharacterNotification(address, characteristic, enabled);
		}

		/**
		 * 读特征值
		 * 
		 * @param address
		 * @param characteristic
		 */
		public void readCharacteristic(String address, BluetoothGattCharacteristic characteristic)
		{
			// Only starts the read; the value arrives later through onCharacteristicRead as a
			// broadcast and a callback.
			readCharacter(address, characteristic);
		}

		/**
		 * 
		 * @param address
		 * @param serviceUUID
		 * @param uuid
		 */
		public void readCharacteristic(String address, String serviceUUID, String uuid)
		{
			// Resolves the characteristic by UUID strings on this address's gatt, then reads it.
			readCharacter(address, serviceUUID, uuid);
		}

		/**
		 * 获取服务
		 * 
		 * @return null 为搜索失败，或还没成功，需要在服务搜索成功后才能调用此方法
		 */
		public List<BluetoothGattService> getGattServices(String address)
		{
			// Returns null only when no gatt is stored for the address; before discovery the
			// gatt's own list is returned.
			return getSupportedGattServices(address);
		}

		/**
		 * 写特征值<br>
		 * 写入的值需事先通过characteristic.setValue(value)设置
		 * 
		 * @param address
		 * @param characteristic
		 */
		public void writeCharacteristic(String address, BluetoothGattCharacteristic characteristic)
		{
			// Sends the value already set on the characteristic; the outcome arrives in
			// onCharacteristicWrite.
			writeCharacter(address, characteristic);
		}

		/**
		 * 如果写通道的值存在null，就写不进去
		 * 
		 * @param serviceUUID 服务的uuid
		 * @param uuid 写通道的uuid
		 * @param value 字节数组命令
		 */
		public void writeCharacteristic(String address, String serviceUUID, String uuid, byte[] value)
		{
			// The value is set on the characteristic during the UUID lookup and then written in
			// one step.
			writeCharacter(address, serviceUUID, uuid, value);
		}

		/**
		 * 
		 * @param address
		 * @param characteristic
		 * @param uuid
		 * @param value
		 */
		public void writeDescriptor(String address, BluetoothGattCharacteristic characteristic, String uuid, byte[] value)
		{
			// The uuid string must parse as a UUID; a null value writes whatever the descriptor
			// already holds.
			writeValueToDescriptor(address, characteristic, uuid, value);
		}

		public void readDescriptor(String address, BluetoothGattCharacteristic characteristic, String uuid)
		{
			// The read value comes back through onDescriptorRead as an ACTION_GATT_DESCRIPTOR_READ
			// broadcast.
			readDescriptorOperation(address, characteristic, uuid);
		}

		public BluetoothGattCharacteristic getGattCharacteristic(String address, String serviceUuid, String characteristicUuid, byte[] value)
		{
			// Also sets the found characteristic's value to value, null included, as a side effect
			// of the lookup.
			return getBluetoothGattCharacteristic(address, serviceUuid, characteristicUuid, value);
		}

	}

	// ================================
	/**
	 * 初始化蓝牙<br>
	 * 1：初始化蓝牙适配器<br>
	 */
	private boolean initBle()
	{
		// 初始化蓝牙
		if (mBluetoothManager == null)
		{
			// Each step runs only while its field is null, so repeated calls after success do no
			// work and return true.
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null)
			{
				LogUtil.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		if (mBluetoothAdapter == null)
		{
			// 初始化蓝牙适配器
			mBluetoothAdapter = mBluetoothManager.getAdapter();
			if (mBluetoothAdapter == null)
			{
				LogUtil.e(TAG, "Unable to obtain a BluetoothAdapter.");
				return false;
			}
		}
		return true;
	}

	/**
	 * 关闭某个蓝牙连接
	 * 
	 * @param address 蓝牙地址
	 */
	private void closeGatt(String address)
	{
		// The state entry is removed whether or not a gatt existed, so getConnectionState then
		// reports -1 for this address.
		BluetoothGatt gatt = mapBluetoothGatts.remove(address);

		mapConnectionState.remove(address);

		if (gatt == null)
		{
			return;
		}

		gatt.close();
	}

	/**
	 * 关闭所有蓝牙连接
	 */
	private void closeAllGatt()
	{

		// Closes each stored gatt, then clears both maps in one pass.
		for (Map.Entry<String, BluetoothGatt> mapBluetoothGatt : mapBluetoothGatts.entrySet())
		{
			if (mapBluetoothGatt.getValue() != null)
			{
				mapBluetoothGatt.getValue().close();
			}
		}

		mapBluetoothGatts.clear();
		mapConnectionState.clear();
	}

	/**
	 * 断开一个蓝牙连接
	 * 
	 * @param address
	 */
	private void disconnGatt(String address)
	{

		// The gatt stays in the map, unlike closeGatt.
		BluetoothGatt gatt = mapBluetoothGatts.get(address);

		if (mBluetoothAdapter == null || gatt == null)
		{
			LogUtil.w(TAG, "断开连接时发现蓝牙未初始化");
			return;
		}

		// The state is set here at once rather than waiting for onConnectionStateChange, so
		// reconnect timers see it as disconnected right away.
		gatt.disconnect();

		// onConnectionStateChange()调用disconnect后,回调onConnectionStateChange(),
		//然后BluetoothProfile.state_Disconnected 
		mapConnectionState.put(address, STATE_DISCONNECTED);
	}

	/**
	 * 断开所有的蓝牙连接
	 */
	private void disconnAllGatt()
	{
		if (mBluetoothAdapter == null)
		{
			LogUtil.w(TAG, "断开连接时发现蓝牙未初始化");
			return;
		}
		// Each stored gatt is asked to disconnect; states are left for the callbacks to update.
		for (Map.Entry<String, BluetoothGatt> mapBluetoothGatt : mapBluetoothGatts.entrySet())
		{

			if (mapBluetoothGatt.getValue() != null)
			{
				mapBluetoothGatt.getValue().disconnect();
			}
		}
	}

	/**
	 * 连接到一个蓝牙上<br>
	 * 2：连接到GATT服务器<br>
	 * 
	 * @param address The device address of the destination device.
	 * @param connTimeoutMillis 小于等于0：连接超时立即回调<br>
	 *            大于0：在timeoutMillis内，无法连接上蓝牙时，会重新连接<br>
	 *            大于300s时，不设置连接超时
	 * @return
	 */
	private boolean connect(String address, boolean autoConnect, long connTimeoutMillis)
	{

		// An empty or null address fails here before any map lookup.
		if (mBluetoothAdapter == null || TextUtils.isEmpty(address))
		{
			LogUtil.w(TAG, "警告：连接蓝牙时未初始化蓝牙 或者 没有指定地址");

			return false;
		}

		// 去缓存中获取蓝牙的连接gatt是否已存在
		BluetoothGatt gatt = mapBluetoothGatts.get(address);
		// A stored gatt is reused first, since reconnecting on it avoids creating a new client
		// object.
		if (mapBluetoothGatts.containsKey(address) && gatt != null)
		{

			// 重新连接蓝牙
			if (gatt.connect())
			{
				// Only a successful reconnect request reaches here; the state is marked as
				// connecting and the timeout timer is armed.
				mapConnectionState.put(address, STATE_CONNECTING);
				LogUtil.d(TAG, "连接蓝牙时，尝试使用一个已经存在的GATT去重新连接蓝牙！！！");
				setConntimeout(address, autoConnect, connTimeoutMillis);
				return true;
			}
			else
			{
				LogUtil.d(TAG, "连接蓝牙时，尝试使用一个已经存在的GATT去重新连接蓝牙！！！但失败，关闭资源");
				// A refused reconnect tears the stale gatt down fully, dropping both its map entry
				// and state, before a fresh one is made below.
				disconnGatt(address);
				closeGatt(address);
			}
		}

		// 创建新的连接
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// A null device aborts without touching the maps.
		if (device == null)
		{
			LogUtil.w(TAG, "连接蓝牙失败：没找到蓝牙设备");
			return false;
		}

		// One callback per connection, bound to this address, so events are filed under the right
		// key even with several devices.
		MyBluetoothGattCallback gattCallback = new MyBluetoothGattCallback(this, address);
		gatt = device.connectGatt(this, autoConnect, gattCallback);

		// Replaces any earlier gatt for the address in the map.
		mapBluetoothGatts.put(address, gatt);

		LogUtil.d(TAG, "连接蓝牙时，创建一个新的蓝牙连接");
		mapConnectionState.put(address, STATE_CONNECTING);

		// Every successful connect path arms the timer, including the ones started by reConn.
		setConntimeout(address, autoConnect, connTimeoutMillis);

		return true;
	}

	/**
	 * Arms one reconnect check for the address. It does nothing once services are found, reports a
	 * timeout at once for a non-positive budget, and for budgets up to five minutes posts a check
	 * after count seconds; larger budgets get no timer.
	 */
	private void setConntimeout(final String address, final boolean autoConnect, final long timeoutMillis)
	{
		if (getConnectionState(address) == STATE_DISCOVER_SERVICES)
		{
			return;
		}

		// The spent-budget path: it resets the retry count to 1, marks the device disconnected and
		// not reconnecting, then notifies by broadcast and by callback, which receives
		// STATE_DISCONNECTED (0).
		if (timeoutMillis <= 0)
		{

			mapReconnCount.put(address, 1);
			mapConnectionState.put(address, STATE_DISCONNECTED);
			mapIsReConn.put(address, false);

			broadcastUpdate(ACTION_GATT_CONN_TIMEOUT, address);
			if (mapIBluetoothGattCallbacks.get(address) != null)
				mapIBluetoothGattCallbacks.get(address).onConnTimeout(getConnectionState(address));

			return;
		}

		// 设置重连机制
		final int count = getReconnCount(address);

		// 1000 * 60 * 5 is 300000 ms. Example with 10000 ms: checks at 1 s (budget 9000), 3 s
		// (6000), 5 s (1000), then at 7 s 1000 - 7000 is below zero and the timeout fires.
		if (timeoutMillis <= 1000 * 60 * 5)
		{

			LogUtil.v("设置连接超时：" + address);

			// Marked before posting so isReconn reports true while the check is pending.
			mapIsReConn.put(address, true);

			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{

					// Covers disconnected, connecting and the -1 of a removed entry; all of them
					// lead to a retry with the count captured when the timer was armed.
					if (getConnectionState(address) < STATE_CONNECTED)
					{

						reConn(address, autoConnect, timeoutMillis, count);

					}
					else
					{

						// Connected but services not yet found: it waits 5 more seconds before
						// deciding.
						mHandler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// Still only connected after 5 seconds means discovery has not
								// finished, so the link is rebuilt.
								if (getConnectionState(address) == STATE_CONNECTED)
								{
									// 已连接但未找到服务，重新连接
									LogUtil.e("没找到服务重新连接");
									int count = getReconnCount(address);

									// Adding 5 to the stored count makes this retry both wait
									// longer and use more of the budget; e.g. a stored 3 gives
									// count 8, so 8000 ms come off the budget.
									reConn(address, autoConnect, timeoutMillis, count + 5);
								}
								else
								{
									// Reached when services were found, or the link dropped,
									// during the 5-second wait; the retry chain ends here.
									mapIsReConn.put(address, false);
								}
								mHandler.removeCallbacks(this);
							}
						}, 5000);
					}

					// Clears any still-queued copy of this runnable after it has run.
					mHandler.removeCallbacks(this);
				}

				// Returns early for an address marked by close. Otherwise it disconnects and
				// closes the old gatt, which also drops its state entry, and starts a fresh
				// connection while budget remains. The flag is set by close and closeAll and lifted
				// by the next connRemoteDevice for the address.
				private void reConn(String address, boolean autoConnect, long timeoutMillis, int count)
				{
					// 用户中断了蓝牙重连动作（每次停止蓝牙后，都要调用这一句）
					if (isInterruptReconnBluetooth(address))
					{
						return;
					}
					disconnGatt(address);
					closeGatt(address);

					// Logs the wait in milliseconds that this retry charges against the budget.
					LogUtil.e("重连：" + count * 1000);

					// Stored before connect runs, so the timer armed inside connect waits 2
					// seconds longer than this one did.
					mapReconnCount.put(address, count + 2);
					// A spent budget reports the timeout without opening another connection.
					if (timeoutMillis - count * 1000 <= 0)
					{
						// Passing the non-positive remainder sends setConntimeout down its timeout
						// branch, which also resets the count to 1.
						setConntimeout(address, autoConnect, timeoutMillis - count * 1000);
						return;
					}
					// Each retry shrinks the budget by the wait just spent, which bounds the
					// chain.
					connect(address, autoConnect, timeoutMillis - count * 1000);
					// Set after connect because connect's timer arms it too; this keeps the flag
					// true for the fresh attempt.
					mapIsReConn.put(address, true);
				}

			}, count * 1000);
		}
		else
		{
			LogUtil.d("不设置连接超时：" + address);
		}

	}

	/**
	 * Subscribing needs two steps: the local notification switch on the gatt and a write to the
	 * characteristic's client configuration descriptor on the device.
	 */
	private void setCharacterNotification(String address, BluetoothGattCharacteristic characteristic, boolean enabled)
	{

		BluetoothGatt bluetoothGatt = mapBluetoothGatts.get(address);

		if (mBluetoothAdapter == null || bluetoothGatt == null || characteristic == null)
		{
			LogUtil.w(TAG, "setCharacteristicNotification()错误：BluetoothAdapter not initialized");
			return;
		}

		// This only changes local delivery; the device starts sending after the descriptor write
		// below succeeds.
		bluetoothGatt.setCharacteristicNotification(characteristic, enabled);

		// 订阅一个serviceUUID下的characteristicUUID
		this.writeValueToDescriptor(address, characteristic, MyGattAttributes.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG,
				enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

		LogUtil.d("监听了通道：" + characteristic.getUuid().toString());

	}

	private void readCharacter(String address, BluetoothGattCharacteristic characteristic)
	{

		BluetoothGatt bluetoothGatt = mapBluetoothGatts.get(address);

		if (mBluetoothAdapter == null || bluetoothGatt == null || characteristic == null)
		{
			LogUtil.w(TAG, "readCharacter()错误：BluetoothAdapter not initialized");
			return;
		}
		// Completion arrives in onCharacteristicRead.
		bluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * 从uuid中拿到BluetoothGattCharacteristic，并调用其读
	 * 
	 * @param uuid_service
	 * @param uuid_character
	 */
	private void readCharacter(String address, String uuid_service, String uuid_character)
	{

		// The lookup's null value clears the characteristic's stored value before the read.
		BluetoothGattCharacteristic characteristic = getBluetoothGattCharacteristic(address, uuid_service, uuid_character, null);

		BluetoothGatt bluetoothGatt = mapBluetoothGatts.get(address);

		if (mBluetoothAdapter == null || bluetoothGatt == null || characteristic == null)
		{
			LogUtil.w(TAG, "错误：BluetoothAdapter not initialized");
			return;
		}

		readCharacter(address, characteristic);
	}

	private void writeCharacter(String address, BluetoothGattCharacteristic characteristic)
	{

		BluetoothGatt bluetoothGatt = mapBluetoothGatts.get(address);

		if (mBluetoothAdapter == null || bluetoothGatt == null || characteristic == null)
		{
			LogUtil.w(TAG, "错误：BluetoothAdapter not initialized");
			return;
		}

		// The outcome is reported by onCharacteristicWrite.
		bluetoothGatt.writeCharacteristic(characteristic);
	}

	/**
	 * 写特征通道<br>
	 * value==null也无法写入
	 * 
	 * @param uuid_service
	 * @param uuid_ch_write
	 * @param value
	 */
	private void writeCharacter(String address, String uuid_service, String uuid_ch_write, byte[] value)
	{

		// The lookup sets value on the characteristic, so this write sends it; a null value leaves
		// the characteristic empty.
		BluetoothGattCharacteristic characteristic = getBluetoothGattCharacteristic(address, uuid_service, uuid_ch_write, value);

		BluetoothGatt bluetoothGatt = mapBluetoothGatts.get(address);

		if (mBluetoothAdapter == null || bluetoothGatt == null || characteristic == null)
		{
			LogUtil.w(TAG, "错误：BluetoothAdapter not initialized");
			return;
		}

		// Returns before any reply; the log line below records the request, not its success.
		bluetoothGatt.writeCharacteristic(characteristic);
		LogUtil.v("正在写入特征值:" + uuid_ch_write + "，值=" + byteArrayToHex(value));

	}

	/**
	 * Looks up the descriptor by UUID on the given characteristic, sets value when given and
	 * writes it; UUID.fromString throws IllegalArgumentException on a malformed uuid string.
	 */
	private void writeValueToDescriptor(String address, BluetoothGattCharacteristic characteristic, String uuid, byte[] value)
	{

		BluetoothGatt bluetoothGatt = mapBluetoothGatts.get(address);

		if (mBluetoothAdapter == null || bluetoothGatt == null || characteristic == null)
		{
			LogUtil.w(TAG, "错误：BluetoothAdapter not initialized");
			return;
		}
		// 找描述
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(uuid));
		if (descriptor == null)
		{
			LogUtil.w(TAG, "错误，descriptor为null");
			return;
		}

		// A null value keeps the descriptor's current value, which is then written as is.
		if (value != null)
		{
			descriptor.setValue(value);
		}
		else
		{
			LogUtil.w("警告：value = null");
		}
		// 写描述
		bluetoothGatt.writeDescriptor(descriptor);
	}

	/**
	 * Same lookup as writeValueToDescriptor, then starts a read whose result comes through
	 * onDescriptorRead.
	 */
	private void readDescriptorOperation(String address, BluetoothGattCharacteristic characteristic, String uuid)
	{

		BluetoothGatt bluetoothGatt = mapBluetoothGatts.get(address);

		if (mBluetoothAdapter == null || bluetoothGatt == null || characteristic == null)
		{
			LogUtil.w(TAG, "错误：BluetoothAdapter not initialized");
			return;
		}
		// 找描述
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(uuid));
		if (descriptor == null)
		{
			LogUtil.w(TAG, "错误，descriptor为null");
			return;
		}

		bluetoothGatt.readDescriptor(descriptor);
	}

	/**
	 * Returns null when no gatt is stored, the service is not found (as before discovery) or the
	 * characteristic is missing; otherwise it sets value on the characteristic, null included.
	 */
	private BluetoothGattCharacteristic getBluetoothGattCharacteristic(String address, String uuid_service, String uuid_character, byte[] value)
	{

		BluetoothGatt bluetoothGatt = mapBluetoothGatts.get(address);

		if (mBluetoothAdapter == null || bluetoothGatt == null)
		{
			LogUtil.w(TAG, "错误：BluetoothAdapter not initialized");
			return null;
		}

		if (value == null)
		{
			LogUtil.w("注意：value=null");
		}
		BluetoothGattCharacteristic characteristic = null;

		// 查找服务
		BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(uuid_service));

		if (service != null)
		{

			// 查找通道
			characteristic = service.getCharacteristic(UUID.fromString(uuid_character));
		}
		else
		{
			LogUtil.w("获取不到服务");
		}

		if (characteristic != null)
		{
			// A null value here clears whatever value the characteristic held.
			characteristic.setValue(value);
		}
		else
		{
			LogUtil.w("获取不到特征值：" + uuid_character);
		}
		return characteristic;
	}

	/**
	 * Does not check the adapter, only whether a gatt is stored for the address.
	 */
	private List<BluetoothGattService> getSupportedGattServices(String address)
	{
		BluetoothGatt bluetoothGatt = mapBluetoothGatts.get(address);

		if (bluetoothGatt == null)
		{
			return null;
		}

		return bluetoothGatt.getServices();
	}

	/**
	 * One instance per connection; every event updates shared state, broadcasts and then forwards
	 * to the address's registered callback if one exists.
	 */
	private class MyBluetoothGattCallback extends BluetoothGattCallback
	{
		/**
		 * Reached through get() in every handler to call the service's broadcast helpers.
		 */
		private WeakReference<NSBluetoothLeService> thisService;

		/**
		 * Fixed at creation and used as the key for state and callback lookups in every handler.
		 */
		private String							deviceAddress;

		private MyBluetoothGattCallback(NSBluetoothLeService service, String deviceAddress)
		{
			this.deviceAddress = deviceAddress;
			thisService = new WeakReference<NSBluetoothLeService>(service);
		}

		private void printUuid(String str, BluetoothGattCharacteristic characteristic)
		{

			String uuid = characteristic != null ? characteristic.getUuid().toString() : "UUID=NULL";
			// Falls back to a label with the raw UUID when the table has no entry for it.
			LogUtil.d(str + thisService.get().gattAttrs.lookup(uuid, "未知的UUID：" + uuid));
		}

		// 蓝牙状态改变回调
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			String intentAction;

			// Only the connected and disconnected states change the stored state; other values are
			// just forwarded below.
			if (newState == BluetoothProfile.STATE_CONNECTED)
			{

				LogUtil.d(TAG, "连接上蓝牙设备:" + deviceAddress);

				// Attempts to discover services after successful connection.
				// 当连接到蓝牙后，试着去找蓝牙的 服务，
				// 方法回调上面的 onServicesDiscovered
				LogUtil.v(TAG, "尝试去查找远程蓝牙的服务:" + gatt.discoverServices());

				// 把蓝牙连接状态设置为 已连接
				mapConnectionState.put(deviceAddress, STATE_CONNECTED);

				// State is set to connected before the broadcast, so receivers querying
				// getConnState see 2.
				intentAction = ACTION_GATT_CONNECTED;

				// 发送广播 事件：连接上服务
				thisService.get().broadcastUpdate(intentAction, deviceAddress);

			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED)
			{

				LogUtil.d(TAG, "蓝牙断开连接了:" + deviceAddress);

				// 当蓝牙断开连接后，把状态设置未断开
				mapConnectionState.put(deviceAddress, STATE_DISCONNECTED);
				// The gatt is left in the map, so a later connect on this address can reuse it.
				intentAction = ACTION_GATT_DISCONNECTED;
				// 发送广播 事件：断开连接
				thisService.get().broadcastUpdate(intentAction, deviceAddress);

			}
			// Forwarded for every newState, including ones not handled above.
			if (mapIBluetoothGattCallbacks.get(deviceAddress) != null)
				mapIBluetoothGattCallbacks.get(deviceAddress).onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			// Only success moves the state to STATE_DISCOVER_SERVICES, which ends the reconnect
			// checks in setConntimeout; a failure leaves it at connected, so the 5-second check
			// rebuilds the link.
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				LogUtil.d(TAG, "找到了蓝牙服务");

				mapConnectionState.put(deviceAddress, STATE_DISCOVER_SERVICES);
				// 发送广播 事件：已经搜索到BLE的蓝牙服务
				thisService.get().broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, deviceAddress);
			}
			else
			{
				LogUtil.w(TAG, "没有找到蓝牙服务，查找状态是: " + status);
			}

			if (mapIBluetoothGattCallbacks.get(deviceAddress) != null)
				mapIBluetoothGattCallbacks.get(deviceAddress).onServicesDiscovered(gatt, status);
		}

		// 读特征值后回调
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			// Values are copied out before any callback runs so a null characteristic yields a
			// holder with nulls instead of throwing.
			UUID uuid = characteristic != null ? characteristic.getUuid() : null;
			byte[] value = characteristic != null ? characteristic.getValue() : null;

			// A failed read is not broadcast but is still passed to the registered callback with
			// its status.
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				printUuid("读特征值成功：值=" + byteArrayToHex(value), characteristic);
				thisService.get().broadcastUpdate(ACTION_GATT_CHARACTERISTIC_READ, deviceAddress, characteristic);
			}

			// The holder passes only the UUID and the byte array reference to the callback.
			MyBluetoothGattCharacteristicHolder myGattCharacteristic = new MyBluetoothGattCharacteristicHolder(uuid, value);
			if (mapIBluetoothGattCallbacks.get(deviceAddress) != null)
				mapIBluetoothGattCallbacks.get(deviceAddress).onCharacteristicRead(gatt, myGattCharacteristic, status);

		}

		// 向某个特征通道写后回调
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			UUID uuid = characteristic != null ? characteristic.getUuid() : null;
			byte[] value = characteristic != null ? characteristic.getValue() : null;

			MyBluetoothGattCharacteristicHolder myGattCharacteristic = new MyBluetoothGattCharacteristicHolder(uuid, value);

			// Logged and broadcast whatever the status; the registered callback receives the
			// status to check.
			printUuid("写特征值成功：值=" + byteArrayToHex(value), characteristic);

			thisService.get().broadcastUpdate(ACTION_GATT_CHARACTERISTIC_WRITE, deviceAddress, characteristic);

			if (mapIBluetoothGattCallbacks.get(deviceAddress) != null)
				mapIBluetoothGattCallbacks.get(deviceAddress).onCharacteristicWrite(gatt, myGattCharacteristic, status);
		}

		/**
		 * 某个特征通道的值发生变化
		 */
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			UUID uuid = characteristic != null ? characteristic.getUuid() : null;
			byte[] value = characteristic != null ? characteristic.getValue() : null;

			MyBluetoothGattCharacteristicHolder myGattCharacteristic = new MyBluetoothGattCharacteristicHolder(uuid, value);

			printUuid("特征值发生改变：值=" + byteArrayToHex(value), characteristic);

			// Notifications reuse the read action, so the same receiver handles both.
			thisService.get().broadcastUpdate(ACTION_GATT_CHARACTERISTIC_READ, deviceAddress, characteristic);

			if (mapIBluetoothGattCallbacks.get(deviceAddress) != null)
				mapIBluetoothGattCallbacks.get(deviceAddress).onCharacteristicChanged(gatt, myGattCharacteristic);
		}

		// 读描述后回调
		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			LogUtil.v("======onDescriptorRead()=====");
			// Unlike the characteristic handlers, this one reads the descriptor without a null
			// check.
			byte[] value = descriptor.getValue();
			LogUtil.d("读到的值：" + byteArrayToHex(value));

			thisService.get().broadcastUpdate(ACTION_GATT_DESCRIPTOR_READ, deviceAddress, descriptor);

			if (mapIBluetoothGattCallbacks.get(deviceAddress) != null)
				mapIBluetoothGattCallbacks.get(deviceAddress).onDescriptorRead(gatt, descriptor, status);
		}

		/**
		 * 写描述后回调
		 */
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{

			byte[] value = descriptor.getValue();
			LogUtil.v("onDescriptorWrite写入的值：" + byteArrayToHex(value));

			// The broadcast goes out whatever the status; only the callback sees the status value.
			thisService.get().broadcastUpdate(ACTION_GATT_DESCRIPTOR_WRITE, deviceAddress, descriptor);

			if (mapIBluetoothGattCallbacks.get(deviceAddress) != null)
				mapIBluetoothGattCallbacks.get(deviceAddress).onDescriptorWrite(gatt, descriptor, status);

		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
		{
			// No broadcast exists for this event; it reaches the registered callback only.
			LogUtil.d("======onReliableWriteCompleted()=====");
			if (mapIBluetoothGattCallbacks.get(deviceAddress) != null)
				mapIBluetoothGattCallbacks.get(deviceAddress).onReliableWriteCompleted(gatt, status);
		}

		/**
		 * 读到远程设备的信号强度后回调
		 */
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
		{

			// Logged and forwarded only; no broadcast is sent for RSSI.
			LogUtil.d("======onReadRemoteRssi()=====" + rssi);
			if (mapIBluetoothGattCallbacks.get(deviceAddress) != null)
				mapIBluetoothGattCallbacks.get(deviceAddress).onReadRemoteRssi(gatt, rssi, status);
		}
	}

	// ================================
	// ================================
	// ================================

	public static class MyBluetoothGattCharacteristicHolder
	{
		/**
		 * Holds the UUID and byte array reference taken when the event arrived, for the interface
		 * callbacks.
		 */
		public MyBluetoothGattCharacteristicHolder(UUID uuid, byte[] value)
		{
			this.uuid = uuid;
			this.value = value;
		}

		/**
		 * Both may be null when the event had no characteristic.
		 */
		private UUID	uuid	= null;
		private byte[]	value	= null;

		public UUID getUuid()
		{
			return uuid;
		}

		public byte[] getValue()
		{
			return value;
		}

	}

	// ================================
	// ================================
	// ================================
	public static IntentFilter getGattUpdateIntentFilter()
	{
		// Registers all eight actions this service broadcasts; a receiver using it must still
		// check the action to tell events apart.
		final IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction(ACTION_GATT_CONNECTED);
		intentfilter.addAction(ACTION_GATT_DISCONNECTED);
		intentfilter.addAction(ACTION_GATT_CONN_TIMEOUT);
		intentfilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
		intentfilter.addAction(ACTION_GATT_CHARACTERISTIC_READ);
		intentfilter.addAction(ACTION_GATT_CHARACTERISTIC_WRITE);
		intentfilter.addAction(ACTION_GATT_DESCRIPTOR_READ);
		intentfilter.addAction(ACTION_GATT_DESCRIPTOR_WRITE);

		return intentfilter;
	}

	// ================================
	// ================================
	// ================================

	public static interface IBluetoothGattCallback
	{

		/**
		 * Callback indicating when GATT client has connected/disconnected to/from a remote GATT server.
		 */
		void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

		/**
		 * Callback invoked when the list of remote services, characteristics and descriptors for the remote device have been updated, ie new services have been discovered.
		 */
		void onServicesDiscovered(BluetoothGatt gatt, int status);

		/**
		 * Callback reporting the result of a characteristic read operation.
		 */
		void onCharacteristicRead(BluetoothGatt gatt, MyBluetoothGattCharacteristicHolder characteristic, int status);

		/**
		 * Callback indicating the result of a characteristic write operation.
		 * <p>
		 * If this callback is invoked while a reliable write transaction is in progress, the value of the characteristic represents the value reported by the remote device. An application should compare this value to the desired value to be written. If the values don't match, the application must abort the reliable write transaction.
		 * 
		 */
		void onCharacteristicWrite(BluetoothGatt gatt, MyBluetoothGattCharacteristicHolder characteristic, int status);

		/**
		 * Callback triggered as a result of a remote characteristic notification.
		 */
		void onCharacteristicChanged(BluetoothGatt gatt, MyBluetoothGattCharacteristicHolder characteristic);

		/**
		 * Callback reporting the result of a descriptor read operation.
		 */
		void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

		/**
		 * Callback indicating the result of a descriptor write operation.
		 */
		void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

		/**
		 * Callback invoked when a reliable write transaction has been completed.
		 */
		void onReliableWriteCompleted(BluetoothGatt gatt, int status);

		/**
		 * Callback reporting the RSSI for a remote device connection.
		 * <p>
		 * This callback is triggered in response to the {@link BluetoothGatt#readRemoteRssi} function.
		 * 
		 */
		void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);

		/**
		 * 蓝牙连接超时
		 * 
		 * @param connectionState
		 */
		void onConnTimeout(int connectionState);

	}

	/**
	 * Extends the platform scan callback so the same object can be handed to startLeScan and
	 * stopLeScan and also receive onStopScan.
	 */
	public static interface ILeScanCallback extends BluetoothAdapter.LeScanCallback
	{
		/**
		 * Called by the adapter for each advertisement seen while scanning.
		 */
		void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);

		/**
		 * 蓝牙扫描停止<br>
		 * 在 {@link NSBluetoothLeService.LocalBinder#startBleScan(ILeScanCallback, long)} 设定的时间后回调
		 */
		void onStopScan();
	}
}
