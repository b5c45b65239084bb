/*
 * Adapter that lists the choice labels for one list-type sensor parameter, matching the choices
 * ParameterActivity offers for the same code. The constructor stores the parameter code and
 * firmware number. getCount turns them into a row count, and getView fills each row's label by
 * position from a fixed string or a string resource. Codes without a list produce no rows.
 */
package ru.dalnovan.tklsconf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ParameterList extends BaseAdapter{

	private int setParam, versionFW;
	private LayoutInflater inflater;

	/**
	 * numParameter selects which labels are shown, ver is the firmware number used for the
	 * output-frequency list, and the inflater comes from the given context.
	 */
	public ParameterList(Context pContext, int numParameter, int ver) {
		setParam = numParameter;
		versionFW = ver;
		inflater = (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		// Picker and text parameters fall through every branch and keep 0, so the list stays
		// empty.
		int count = 0;
		
		if (setParam == TKLSConfigConst.PARAM_BAUDRATE) {
			count = 5;
		} else if (setParam == TKLSConfigConst.PARAM_PROTOCOL) {
			count = 2;
		} else if (setParam == TKLSConfigConst.PARAM_AVERAGING_TYPE) {
			count = 2;
		} else if (setParam == TKLSConfigConst.PARAM_OUT_FORMAT) {
			count = 3;
		} else if (setParam == TKLSConfigConst.PARAM_OUT_FREQ) {
			// This uses the same 136 threshold as ParameterActivity: four rows include autotare,
			// and three rows leave it out.
			if (versionFW<136) count = 3;
			else count = 4;
		}

		return count;
	}

	@Override
	public Object getItem(int position) {
		// No item object is offered, so callers can identify a row only by its position or by
		// getItemId.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, the same index that ParameterActivity stores as a code.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// тут мы на основе нашего шаблона определяем внешний вид нашего объекта
		convertView = inflater.inflate(R.layout.cell_parameter_table, null);
		// контрол надпись
		TextView valueParam = (TextView) convertView.findViewById(R.id.row_value_parameter);

		// Each code shows the same values, in the same order, as its list in ParameterActivity.
		if (setParam == TKLSConfigConst.PARAM_BAUDRATE) {
			// Positions above 4 leave the layout's own text in place.
			switch (position) {
				case 0:
					valueParam.setText("9600");
					break;
				case 1:
					valueParam.setText("19200");
					break;
				case 2:
					valueParam.setText("38400");
					break;
				case 3:
					valueParam.setText("57600");
					break;
				case 4:
					valueParam.setText("115200");
					break;
				default:
					break;
			}
		} else if (setParam == TKLSConfigConst.PARAM_PROTOCOL) {
			// Any position other than 0 shows ModBUS.
			if (position == 0) valueParam.setText("LLS");
			else valueParam.setText("ModBUS");
		} else if (setParam == TKLSConfigConst.PARAM_AVERAGING_TYPE) {
			if (position == 0) valueParam.setText(R.string.moving_average);
			else valueParam.setText(R.string.exponential);
		} else if (setParam == TKLSConfigConst.PARAM_OUT_FORMAT) {
			switch (position) {
				case 0:
					valueParam.setText(R.string.units);
					break;
				case 1:
					valueParam.setText(R.string.vLitrs);
					break;
				default:
					valueParam.setText(R.string.vPercent);
					break;
			}
		} else if (setParam == TKLSConfigConst.PARAM_OUT_FREQ) {
			// Position 3, and so autotare, only appears when getCount returned 4.
			switch (position) {
				case 0:
					valueParam.setText(R.string.freq_out);
					break;
				case 1:
					valueParam.setText(R.string.pwm);
					break;
				case 2:
					valueParam.setText(R.string.periodic_counter);
					break;
				default:
					valueParam.setText(R.string.autotare);
					break;
			}
		}
		return convertView;
	}
}
