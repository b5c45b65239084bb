/*
 * Turns Bluetooth Low Energy scan results into local broadcasts. The constructor takes the adapter
 * from the system service, and startScan registers this object as the scan callback. Each onLeScan
 * call then packs the found device, its signal strength and the raw advertisement bytes into an
 * Intent for receivers in the same app.
 */
package ru.dalnovan.tklsconf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

public class TKLSManager implements BluetoothAdapter.LeScanCallback {
	private BluetoothAdapter mBluetoothAdapter;
	private DeviceList listDev;
	private Context context;	
	
	public TKLSManager (Context  act, DeviceList list) {
		context = act;
		final BluetoothManager bluetoothManager =
	            (BluetoothManager) act.getSystemService(Context.BLUETOOTH_SERVICE);
	        mBluetoothAdapter = bluetoothManager.getAdapter();
	        listDev = list;
	}
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {		
		// The Intent's action is the UartService.EXTRA_DATA string, so receivers must filter on
		// that value and read the extras under the keys "DeviceBT", "RSSI" and "scanRecord".
		Intent intent = new Intent(UartService.EXTRA_DATA);
			intent.putExtra("DeviceBT", device);
			intent.putExtra("RSSI", rssi);
			intent.putExtra("scanRecord", scanRecord);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		
	}
	public boolean isEnabled(){
		return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();	
	}
	public void startScan(){
		mBluetoothAdapter.startLeScan(this);
	}
	
	public void startScan(long period){
		mBluetoothAdapter.startLeScan(this);
		 // A Handler built with no Looper argument uses the calling thread's looper, so this
		 // overload must run on a thread that has one; after period milliseconds, stopScan ends
		 // the scan.
		 new Handler().postDelayed(new Runnable(){
			 public void run(){
				 stopScan();
			 }
		 }, period);	
	}
	public void stopScan(){
		// Passing this, the same callback that was given to startLeScan, is what lets the adapter
		// find and stop that scan.
		mBluetoothAdapter.stopLeScan(this);
	}
	
}
