package ru.dalnovan.tklsconf;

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

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * STAND-IN, not part of the app: a Bluetooth LE tank-level sensor played under Robolectric, so
 * that the app's own code runs whole. It advertises to the adapter's LE scan callbacks, offers the
 * UART GATT service when the app connects, and answers the app's packets (0xFB read, 0xF5 read with
 * password, 0xF4 write with password) from its own state. All it does reaches the app later,
 * through the main looper, as a real radio would.
 */
public class StandInSensor
{
	private static final long DELAY_MS = 10;
	/** Bytes of each parameter's value, by code; 0 for codes this sensor doesn't know. */
	private static final int[] SIZE = {1, 1, 4, 4, 4, 2, 0, 1, 4, 2, 4, 16, 4, 4, 1, 0, 2, 2, 8, 0,
			4, 4, 4, 1, 1, 0, 1, 0, 0, 0, 2, 2, 2, 0, 1, 1};

	public final BluetoothDevice device;
	public String password = "00000000";
	public String firmware = "TKLS-01.36 BLE  ";
	/** Numeric values by parameter code; the level (9) is worked out from the calibration. */
	public final long[] value = new long[SIZE.length];
	/** A device that is not a sensor offers no UART service. */
	public boolean isSensor = true;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattService uart;

	public StandInSensor(String address, String name)
	{
		device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::connected);
		long[] initial = {1, 0, 19200, 3000, 100, 30, 0, 21, 1500, 0, 0x1234, 0, 10001, 0, 0, 0, 1400, 900,
				0, 0, 1500, 0, 1500, 2, 1, 0, 0, 0, 0, 0, -3, 5, 600, 0, 0, 0};
		System.arraycopy(initial, 0, value, 0, value.length);
	}

	/** The level for the current raw frequency: 0..4095, or 0..1023 with output range 1. */
	public int level()
	{
		long max = value[35] == 1 ? 1023 : 4095;
		long span = value[3] - value[4];
		long level = span == 0 ? 0 : (value[8] - value[4]) * max / span;
		return (int)Math.max(0, Math.min(max, level));
	}

	/** Hands a scan result to each LE scan callback that the adapter holds. */
	public void advertise(int rssi)
	{
		byte[] name = device.getName().getBytes(StandardCharsets.US_ASCII);
		byte[] record = new byte[5 + name.length];
		record[0] = 2;
		record[1] = 0x01;
		record[2] = 0x06;
		record[3] = (byte)(name.length + 1);
		record[4] = 0x09;
		System.arraycopy(name, 0, record, 5, name.length);
		later(() -> {
			for (BluetoothAdapter.LeScanCallback callback :
					new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()))
				callback.onLeScan(device, rssi, record);
		});
	}

	/** Drops the link, as a sensor going out of range. */
	public void dropLink()
	{
		later(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
	}

	private void later(Runnable action)
	{
		handler.postDelayed(action, DELAY_MS);
	}

	private void connected(BluetoothGatt newGatt)
	{
		gatt = newGatt;
		app = shadowOf(gatt).getGattCallback();
		shadowOf(gatt).setGattCallback(new Link());
		// a device that is not a sensor offers some other service in place of the UART one
		uart = new BluetoothGattService(isSensor ? UartService.STR_UUID : UUID.randomUUID(),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		uart.addCharacteristic(characteristic(UartService.RX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
		uart.addCharacteristic(characteristic(UartService.TX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE));
		uart.addCharacteristic(characteristic(UartService.RX_READY_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
		uart.addCharacteristic(characteristic(UartService.TX_READY_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE));
		shadowOf(gatt).addDiscoverableService(uart);
		later(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
	}

	private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties)
	{
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		characteristic.addDescriptor(new BluetoothGattDescriptor(UartService.CCCD,
				BluetoothGattDescriptor.PERMISSION_WRITE));
		return characteristic;
	}

	/** Sees what the app writes, then hands each report on to the app's own callback. */
	private class Link extends BluetoothGattCallback
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
		{
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status)
		{
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status)
		{
			app.onDescriptorWrite(g, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status)
		{
			if (characteristic.getUuid().equals(UartService.TX_CHAR_UUID))
				received.writeBytes(characteristic.getValue());
			else if (characteristic.getUuid().equals(UartService.TX_READY_CHAR_UUID))
			{
				byte[] answer = answer(received.toByteArray());
				received.reset();
				if (answer != null)
					later(() -> send(answer));
			}
			app.onCharacteristicWrite(g, characteristic, status);
		}
	}

	/** The answer to one packet, or null when there is none. */
	private byte[] answer(byte[] packet)
	{
		int len = packet.length < 2 ? 0 : (packet[0] & 0xFF) | (packet[1] & 0xFF) << 8;
		if (len < 9 || len > packet.length || packet[len - 1] != crc_1wire.crc_calc(packet, len - 1))
			return null;
		int command = packet[7] & 0xFF;
		if (command != 0xFB && command != 0xF5 && command != 0xF4)
			return null;
		int pos = 8;
		boolean passOk = false;
		if (command != 0xFB)
		{
			passOk = Arrays.equals(Arrays.copyOfRange(packet, 8, 16), password.getBytes(StandardCharsets.US_ASCII));
			pos = 16;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {0, 0, (byte)0x92, (byte)command}, 0, 4);
		while (pos < len - 1)
		{
			int code = packet[pos++] & 0xFF;
			boolean known = code < SIZE.length && SIZE[code] != 0;
			if (command == 0xF4)
			{
				// a write's field length comes from its code, so an unknown code ends the packet
				if (!passOk || !known)
					break;
				store(code, Arrays.copyOfRange(packet, pos, pos + SIZE[code]));
				pos += SIZE[code];
			}
			else if (!known || (code == 18 && !(command == 0xF5 && passOk)))
				continue;
			out.writeBytes(field(code));
		}
		out.write(0);
		byte[] answer = out.toByteArray();
		answer[0] = (byte)answer.length;
		answer[1] = (byte)(answer.length >> 8);
		answer[answer.length - 1] = crc_1wire.crc_calc(answer, answer.length - 1);
		return answer;
	}

	private void store(int code, byte[] bytes)
	{
		if (code == 18)
			password = new String(bytes, StandardCharsets.US_ASCII);
		else
		{
			long v = 0;
			for (int i = bytes.length - 1; i >= 0; i--)
				v = v << 8 | (bytes[i] & 0xFF);
			value[code] = v;
		}
	}

	/** A field of the answer: the code, then the value, little-endian. */
	private byte[] field(int code)
	{
		byte[] field = new byte[1 + SIZE[code]];
		field[0] = (byte)code;
		if (code == 11 || code == 18)
		{
			byte[] text = (code == 11 ? firmware : password).getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(text, 0, field, 1, SIZE[code]);
		}
		else
		{
			long v = code == 9 ? level() : value[code];
			for (int i = 1; i < field.length; i++, v >>= 8)
				field[i] = (byte)v;
		}
		return field;
	}

	/** RX_READY 1, the answer on RX in pieces of at most 20 bytes, RX_READY 0; nothing once the link is gone. */
	private void send(byte[] answer)
	{
		if (!shadowOf(gatt).isConnected())
			return;
		notify(UartService.RX_READY_CHAR_UUID, new byte[] {1});
		for (int i = 0; i < answer.length; i += 20)
			notify(UartService.RX_CHAR_UUID, Arrays.copyOfRange(answer, i, Math.min(answer.length, i + 20)));
		notify(UartService.RX_READY_CHAR_UUID, new byte[] {0});
	}

	private void notify(UUID uuid, byte[] bytes)
	{
		BluetoothGattCharacteristic characteristic = uart.getCharacteristic(uuid);
		characteristic.setValue(bytes);
		app.onCharacteristicChanged(gatt, characteristic);
	}
}
