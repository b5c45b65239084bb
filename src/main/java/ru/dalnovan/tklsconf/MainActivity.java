/*
 * Runs the start screen. onCreate binds UartService, puts a DeviceList behind the ListView and
 * starts a TKLSManager scan when Bluetooth is on, or shows a toast when it is off. Scan results,
 * sensor answers and link events all arrive as local broadcasts in UARTStatusChangeReceiver. A
 * scan result adds a row, and an answer updates the tank gauge and readings or opens
 * ConfigActivity. A missing UART service leads to a disconnect, and a disconnect closes the link.
 * Tapping a row stops the scan and connects through the bound service, and the settings button
 * asks that service for the configuration.
 */
package ru.dalnovan.tklsconf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The start screen: scans for sensors, connects to the one tapped, shows its live level and
 * opens its settings.
 */
public class MainActivity extends Activity 
{
	private static final long SCAN_PERIOD = 10000;

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null until the
	 * binding completes and after the service goes away.
	 */
	private UartService mService = null;
	private TKLSManager manager;
	private DeviceList devices;
	private TankLevel tank;
	private TextView readings;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_main);

		Intent bindIntent = new Intent(this, UartService.class);
		// Binding completes later, through mServiceConnection, so mService is still null for the
		// rest of onCreate.
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

		tank = (TankLevel)findViewById(R.id.tankLevel);
		readings = (TextView)findViewById(R.id.readings);

		devices = new DeviceList(this);
		manager = new TKLSManager(this, devices);

		ListView list = (ListView)findViewById(R.id.ListDev);
		list.setAdapter(devices);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				manager.stopScan();
				mService.connect(devices.getDevice(position));
			}
		});

		Button settings = (Button)findViewById(R.id.button_settings);

		settings.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// the settings answer arrives as ACTION_DATA_AVAILABLE with the address flag
				if(mService != null && mService.isConnected())
					mService.startRequestConfig();
				else
					Toast.makeText(getApplicationContext(), getString(R.string.not_connected), Toast.LENGTH_LONG).show();
			}
		});

		// The receiver is registered before the scan starts, so it is already listening for any
		// scan result that gets broadcast.
		LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());

		if(manager.isEnabled())
			manager.startScan(SCAN_PERIOD);
		else
			Toast.makeText(getApplicationContext(), getString(R.string.bt_off), Toast.LENGTH_LONG).show();
	}

	private static IntentFilter makeGattUpdateIntentFilter() 
	{ 
		final IntentFilter intentFilter = new IntentFilter(); 

		// EXTRA_DATA serves as an action name here: it is the broadcast for one scan result,
		// carrying the "DeviceBT" and "RSSI" extras.
		intentFilter.addAction(UartService.EXTRA_DATA);
		intentFilter.addAction(UartService.ACTION_DATA_AVAILABLE);
		intentFilter.addAction(UartService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(UartService.DEVICE_DOES_NOT_SUPPORT_UART);

		return intentFilter; 
	} 

	private ServiceConnection mServiceConnection = new ServiceConnection() 
	{ 
		public void onServiceConnected(ComponentName className, 
				IBinder rawBinder) 
		{ 
			mService = ((UartService.LocalBinder) rawBinder).getService(); 
			mService.initialize();
		} 

		public void onServiceDisconnected(ComponentName classname) 
		{ 
			mService = null; 
		} 
	}; 

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		manager.stopScan();
		// The unregister and unbind calls undo the registration and the bindService call made in
		// onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
		unbindService(mServiceConnection);
	}

	private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction(); 

			if(action.equals(UartService.EXTRA_DATA)) 
			{
				// A broadcast without an "RSSI" extra lists the device at 0 dBm.
				devices.add((BluetoothDevice)intent.getParcelableExtra("DeviceBT"), intent.getIntExtra("RSSI", 0));
			}
			else if(action.equals(UartService.ACTION_DATA_AVAILABLE))
			{
				ParamSensor param = (ParamSensor)intent.getSerializableExtra("ParamSensor");

				// Bit N of needUpdate flags parameter code N, so bit 9 means levelTank is present.
				// The gauge's maximum follows rangeOut: 1023 when it is 1, otherwise 4095. The two
				// checks are independent, so one answer that carries both bits updates the gauge
				// and also opens the settings.
				if((param.needUpdate & (1 << 9)) != 0)
				{
					tank.setMax(param.rangeOut == 1 ? 1023 : 4095);
					tank.setLevel(param.levelTank);
					readings.setText(getString(R.string.readings, param.levelTank, param.temperature,
							param.rawFreq, param.serial, param.numberFW));
				}
				// only the settings answer carries the address
				if((param.needUpdate & (1 << 0)) != 0)
				{
					// Every answer with bit 0 set starts a new ConfigActivity, with the whole
					// ParamSensor serialized into the Intent.
					Intent config = new Intent(getApplicationContext(), ConfigActivity.class);
					config.putExtra("ParamSensor", param);
					startActivity(config);
				}
			}
			else if(action.equals(UartService.DEVICE_DOES_NOT_SUPPORT_UART))
			{
				Toast.makeText(getApplicationContext(), getString(R.string.not_uart), Toast.LENGTH_LONG).show();
				// Only disconnect is called here. close runs later, in the
				// ACTION_GATT_DISCONNECTED branch.
				mService.disconnect();
			}
			else if(action.equals(UartService.ACTION_GATT_DISCONNECTED))
			{
				mService.close();
				Toast.makeText(getApplicationContext(), getString(R.string.disconnected), Toast.LENGTH_LONG).show();
			}
		}
	};
}
