/*
 * Adapter that lists a sensor's settings as value rows grouped under header rows. The constructor
 * fixes each row's position from the firmware version: below 136 there is no output-range row, and
 * from 136 a range row at position 5 shifts every later row down by one. getView draws each row
 * from the public param, and GetTypeParameter maps the same positions to parameter ids, so both
 * depend on these position fields. param must be set before the list is drawn.
 */
package ru.dalnovan.tklsconf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ConfigList extends BaseAdapter
{
	private LayoutInflater inflater;
	/**
	 * Read on every getView call; ConfigActivity replaces it after an edit and then calls
	 * notifyDataSetChanged.
	 */
	public ParamSensor param;
	/**
	 * Firmware number that selects the row layout and the row count.
	 */
	private int versionConfig;
	
	/**
	 * Row positions. A value of -1 means the row is absent, because a list position is never
	 * negative.
	 */
	private int posHeadKalibr;
	private int posFullTank;
	private int posEmptyTank;	
	private int posHeadGeneralSett;
	private int posAddr;
	private int posRangeOut;
	private int posBaudrate;
	private int posProt;
	private int posFormatOut;
	private int posTypeAver;
	private int posAverInterval;
	private int posHeadFreq;
	private int posTypeFreq;
	private int posFreqFullTank;
	private int posFreqEmptyTank;
	private int posHeadProtect;
	private int posProtect;
	
	
	// maps a list row to the parameter type edited in ParameterActivity, -1 for headers
	public int GetTypeParameter(int position)
	{
		// Stays -1 for header positions and any position not matched below.
		int result = -1;
		if(position == posFullTank)
			result = TKLSConfigConst.PARAM_FULL_TANK;
		else if(position == posEmptyTank)
			result = TKLSConfigConst.PARAM_EMPTY_TANK;
		else if(position == posAddr)
			result = TKLSConfigConst.PARAM_ADDRESS_LLS;
		else if(position == posRangeOut)
			result = TKLSConfigConst.PARAM_RANGE_OUT;
		else if(position == posBaudrate)
			result = TKLSConfigConst.PARAM_BAUDRATE;
		else if(position == posProt)
			result = TKLSConfigConst.PARAM_PROTOCOL;
		else if(position == posTypeAver)
			result = TKLSConfigConst.PARAM_AVERAGING_TYPE;
		else if(position == posAverInterval)
			result = TKLSConfigConst.PARAM_TIME_AVERAGING;
		else if(position == posFormatOut)
			result = TKLSConfigConst.PARAM_OUT_FORMAT;
		else if(position == posTypeFreq)
			result = TKLSConfigConst.PARAM_OUT_FREQ;
		else if(position == posFreqFullTank)
			result = TKLSConfigConst.PARAM_FREQ_FULL_TANK;
		else if(position == posFreqEmptyTank)
			result = TKLSConfigConst.PARAM_FREQ_EMPTY_TANK;
		else if(position == posProtect)
			result = TKLSConfigConst.PARAM_PASS_BT;
		
		return result;
	}

	public ConfigList(Context context, int ver)
	{
		versionConfig = ver;
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// For example, version 135 gives posRangeOut -1 and posBaudrate 5, while 136 gives
		// posRangeOut 5 and posBaudrate 6.
		if(versionConfig < 136)
		{
			posHeadKalibr = 0;
			posFullTank = 1;
			posEmptyTank = 2;	
			posHeadGeneralSett = 3;
			posAddr = 4;
			posRangeOut = -1;
			posBaudrate = 5;
			posProt = 6;
			posTypeAver = 7;
			posAverInterval = 8;
			posFormatOut = 9;
			posHeadFreq = 10;
			posTypeFreq = 11;
			posFreqFullTank = 12;
			posFreqEmptyTank = 13;
			posHeadProtect = 14;
			posProtect = 15;
		}
		else
		{
			posHeadKalibr = 0;
			posFullTank = 1;
			posEmptyTank = 2;	
			posHeadGeneralSett = 3;
			posAddr = 4;
			posRangeOut = 5;
			posBaudrate = 6;
			posProt = 7;
			posTypeAver = 8;
			posAverInterval = 9;
			posFormatOut = 10;
			posHeadFreq = 11;
			posTypeFreq = 12;
			posFreqFullTank = 13;
			posFreqEmptyTank = 14;
			posHeadProtect = 15;
			posProtect = 16;
		}
		
	}
	
	
	public int getCount() 
	{
		int result = 0;
		// Must equal the last row position plus one: 15+1 = 16 rows below version 136, and 16+1 =
		// 17 from 136.
		if(versionConfig < 136)
			result = 16;
		else
			result = 17;
		
		return result;
	}

	
	public long getItemId(int position) 
	{
		return position;
	}

	
	/**
	 * Rows carry no item object; callers work from the position instead.
	 */
	public Object getItem(int position) 
	{
		return null;
	}

	
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// A new value cell is inflated on every call. Header positions replace it with the header
		// layout, so nameParam and valueParam are then left unused.
		View view = inflater.inflate(R.layout.cell_config_table, null);
		
		TextView nameParam = (TextView)view.findViewById(R.id.name_parameter);
		TextView valueParam = (TextView)view.findViewById(R.id.value_parameter);
		
		if(position == posHeadKalibr)
		{
			view = inflater.inflate(R.layout.header_table_cfg, null);
			TextView separator = (TextView)view.findViewById(R.id.separator);
			separator.setText(R.string.kalibr);		
		}
		else if(position == posFullTank)
		{
			nameParam.setText(R.string.full_tank);
			valueParam.setText(Integer.toString(param.fullTank));
		}
		else if(position == posEmptyTank)
		{
			nameParam.setText(R.string.empty_tank);
			valueParam.setText(Integer.toString(param.emptyTank));
		}
		else if(position == posHeadGeneralSett)
		{
			view = inflater.inflate(R.layout.header_table_cfg, null);
			TextView separator = (TextView)view.findViewById(R.id.separator);
			separator.setText(R.string.general_settings);
		}
		else if(position == posAddr)
		{
			nameParam.setText(R.string.net_addr);
			valueParam.setText(Integer.toString(param.addr));
		}
		else if(position == posRangeOut)
		{
			nameParam.setText(R.string.diap);
			
			// rangeOut 0 shows "0 - 4095", 1 shows "0 - 1023", and any other value shows empty
			// text.
			if(param.rangeOut == 0)
			{
				valueParam.setText("0 - 4095");
			}
			else if(param.rangeOut == 1)
			{
				valueParam.setText("0 - 1023");
			}
			else
				valueParam.setText("");
			
		}
		else if(position == posBaudrate)
		{
			nameParam.setText(R.string.baudrate);
			valueParam.setText(Integer.toString(param.baudRate));
		}
		else if(position == posProt)
		{
			nameParam.setText(R.string.protocol);
			
			// Protocol values other than 0 and 1 leave the value text as the layout defines it.
			if(param.protocol == 0)
				valueParam.setText("LLS");
			else if(param.protocol == 1)
				valueParam.setText("ModBUS");

		}
		else if(position == posTypeAver)
		{
			nameParam.setText(R.string.type_aver);
			
			if(param.typeAveraging == 0)
				valueParam.setText(R.string.moving_average);
			else if(param.typeAveraging == 1)
				valueParam.setText(R.string.exponential);
		}
		else if(position == posAverInterval)
		{
			// The label depends on the averaging type, but the value is always averagingTime.
			if(param.typeAveraging == 0)
				nameParam.setText(R.string.interval_aver);
			else if(param.typeAveraging == 1)
				nameParam.setText(R.string.weightCoef);
			
			valueParam.setText(Integer.toString(param.averagingTime));
		}
		else if(position == posFormatOut)
		{
			nameParam.setText(R.string.out_type);
			
			if(param.outFormat == 0)
				valueParam.setText(R.string.units);
			else if(param.outFormat == 1)
				valueParam.setText(R.string.vLitrs);
			else if(param.outFormat == 2)
				valueParam.setText(R.string.vPercent);
		}
		else if(position == posHeadFreq)
		{
			view = inflater.inflate(R.layout.header_table_cfg, null);
			TextView separator = (TextView)view.findViewById(R.id.separator);
			separator.setText(R.string.freq_out);
		}
		else if(position == posTypeFreq)
		{
			nameParam.setText(R.string.type_out_freq);
			
			// Modes 0 to 3 each have a label; any other mode leaves the value text unset.
			if(param.outFreqMode == 0)
				valueParam.setText(R.string.frequency);
			else if(param.outFreqMode == 1)
				valueParam.setText(R.string.pwm);
			else if(param.outFreqMode == 2)
				valueParam.setText(R.string.periodic_counter);
			else if(param.outFreqMode == 3)
				valueParam.setText(R.string.autotare);
		}
		else if(position == posFreqFullTank)
		{
			nameParam.setText(R.string.freq_full_tank);
			valueParam.setText(Integer.toString(param.freqFullTank));
		}
		else if(position == posFreqEmptyTank)
		{
			nameParam.setText(R.string.freq_empty_tank);
			valueParam.setText(Integer.toString(param.freqEmptyTank));
		}
		else if(position == posHeadProtect)
		{
			view = inflater.inflate(R.layout.header_table_cfg, null);
			TextView separator = (TextView)view.findViewById(R.id.separator);
			separator.setText(R.string.protect);
		}
		else if(position == posProtect)
		{
			nameParam.setText(R.string.password);
			// An empty pass array is shown as empty text.
			valueParam.setText(new String(param.pass));
		}
		
		return view;
	}

}
