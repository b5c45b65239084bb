/*
 * Keeps the scan results behind a ListView as two parallel lists, devices and rssi, where index i
 * of rssi holds the last level seen for device i. add() looks a device up by its address and
 * either appends it with its level or overwrites only the level, then calls notifyDataSetChanged
 * so the list redraws. getView shows the name, or the address when the name is null, with the
 * level in dBm.
 */
package ru.dalnovan.tklsconf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter of the sensors found by the scan: one row per device address, with its RSSI.
 */
public class DeviceList extends BaseAdapter
{
	private LayoutInflater inflater;
	/**
	 * Only add() grows these lists, and it always grows both together, so getView can index rssi
	 * with a position taken from devices.
	 */
	private ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	private ArrayList<Integer> rssi = new ArrayList<Integer>();

	public DeviceList(Context context)
	{
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// a device already listed only gets its new RSSI
	public void add(BluetoothDevice device, int level)
	{
		int position = 0;
		// The match is on the address string, so a repeated advertisement updates its row: levels
		// -60 then -50 from one address leave one row reading "-50 dBm".
		while(position < devices.size() && !devices.get(position).getAddress().equals(device.getAddress()))
			position++;

		if(position == devices.size())
		{
			devices.add(device);
			rssi.add(level);
		}
		else
			rssi.set(position, level);

		notifyDataSetChanged();
	}

	public BluetoothDevice getDevice(int position)
	{
		return devices.get(position);
	}

	public int getCount()
	{
		return devices.size();
	}

	public Object getItem(int position)
	{
		return devices.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// convertView is ignored, so a new row is inflated on every call.
		View view = inflater.inflate(R.layout.cell_config_table, null);

		TextView name = (TextView)view.findViewById(R.id.name_parameter);
		TextView value = (TextView)view.findViewById(R.id.value_parameter);

		BluetoothDevice device = devices.get(position);
		name.setText(device.getName() != null ? device.getName() : device.getAddress());
		value.setText(rssi.get(position) + " dBm");

		return view;
	}
}
