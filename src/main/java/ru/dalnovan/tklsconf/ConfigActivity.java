/*
 * Shows a sensor's settings, taken from the "ParamSensor" intent extra, as a list and writes them
 * back through the bound UartService. Tapping a row opens ParameterActivity for that parameter,
 * and its result replaces conf.param and redraws the list. The write button sets update flags,
 * validates the values and shows a password dialog. Only that dialog's OK button hands the
 * parameters and password to the service. Broadcasts from the service are received from onCreate
 * until onDestroy; a disconnect closes the screen and write or password outcomes are shown as
 * toasts.
 */
package ru.dalnovan.tklsconf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

public class ConfigActivity extends Activity 
{
	/**
	 * Stays null until onServiceConnected runs after the asynchronous bind, and is reset to null
	 * on disconnect.
	 */
	private UartService mService = null;
	/**
	 * Adapter for the list; its public param field holds the settings that are edited, shown and
	 * written.
	 */
	private ConfigList conf;

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_dev_config);
		
		Intent bindIntent = new Intent(this, UartService.class);
	    // BIND_AUTO_CREATE starts the service if needed; mService is only filled in later by the
	    // connection callback.
	    bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	    
		ActionBar actionBar = getActionBar(); 
		if(actionBar != null)
		{
			actionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);

			//set custom view for actionbar
			View cView = getLayoutInflater().inflate(R.layout.actionbar_main, null);
			actionBar.setCustomView(cView);
			
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
		}
		
		// The launching intent must carry this extra, because numberFW is read from it at once to
		// pick the row layout.
		ParamSensor param = (ParamSensor)getIntent().getSerializableExtra("ParamSensor");
		
		conf = new ConfigList(this, param.numberFW);
		conf.param = param;
		
		
		ListView list = (ListView)findViewById(R.id.ListConf);
		list.setAdapter(conf);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Header rows map to -1, so tapping a header opens nothing.
				int setParam = conf.GetTypeParameter(position);
				if(setParam != -1)
				{
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), ParameterActivity.class);
					
					intent.putExtra("param_sensor", setParam);
					intent.putExtra("ParamSensor", conf.param);
					// Request code 0 is the only code onActivityResult accepts.
					startActivityForResult(intent, 0);
				}
				
			}
			
		});
		
		Button wr_Config = (Button)findViewById(R.id.button_wr_cfg);
		
		wr_Config.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// bit flags of the settings to be written to the sensor
				conf.param.needUpdate = 0;
				conf.param.needUpdate |= 0x8L;
				conf.param.needUpdate |= 0x10L;
				conf.param.needUpdate |= 0x1L;
				conf.param.needUpdate |= 0x4L;
				conf.param.needUpdate |= 0x2L;
				conf.param.needUpdate |= 0x4000L;
				conf.param.needUpdate |= 0x20L;
				conf.param.needUpdate |= 0x4000000L;
				conf.param.needUpdate |= 0x400000000L;
				conf.param.needUpdate |= 0x10000L;
				conf.param.needUpdate |= 0x20000L;
				// Uses the same firmware threshold as ConfigList's layout: numberFW 136 or higher
				// sets this extra flag, and 135 does not.
				if(conf.param.numberFW > 135)
					conf.param.needUpdate |= 0x800000000L;

				// The password flag is only added when the stored password is exactly 8 long.
				if(conf.param.pass.length == 8)
					conf.param.needUpdate |= 0x40000L;
				
				// CheckParameter returns 0 only when every check passes; otherwise it has already
				// shown a toast and no dialog appears.
				if(CheckParameter() == 0)
				{
					if(RequestPassword() == 1)
					{
						
					}
					
				}
		
			}
		
		});
		
		LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
	}
	
	/**
	 * Shows the password dialog and returns without waiting for the user, so the returned value
	 * does not reflect the answer; the write itself starts in the OK handler.
	 */
	private int RequestPassword()
	{
		int result = 1;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
		builder.setMessage(R.string.request_pass);
		
		final EditText input = new EditText(this);
		input.setId(0);
		
		int maxLen = 8;
		InputFilter[] fArray = new InputFilter[1];
		// The length filter caps input at 8 characters but allows fewer, so the OK handler still
		// checks for exactly 8.
		fArray[0] = new InputFilter.LengthFilter(maxLen);
		input.setFilters(fArray);
		input.setMaxLines(1);
		
	    builder.setView(input);

	    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
	    {
            public void onClick(DialogInterface dialog, int which)
            {
            	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            	imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            	
            	String pass = input.getText().toString();
            	if(pass.length() != 8)
            	{
            		Toast.makeText(getApplicationContext(), getString(R.string.invalid_pass), Toast.LENGTH_LONG).show();
            	}
            	else
            	{
            		// The parameters and password are stored on the service before startCheckPass,
            		// so the service has them when it runs.
            		mService.wrParam = conf.param;
            		
            		mService.currentPass = pass;
            		
            		mService.startCheckPass();
            	}
            }
	    });
	    
	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
	    {
	    	@Override
	        public void onClick(DialogInterface dialog, int which) 
	    	{
	    		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	        	imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
	        }
	    });
	    
	    builder.show();
	    
	    input.requestFocus();

	    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// Forces the keyboard open for the input field; both dialog buttons hide it again.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		
		return result;
	}

	
	/**
	 * Returns the code of the first failed check, or 0 if all pass. For example, freqEmptyTank 50
	 * gives 1, and both frequencies at 500 give 3. An empty password passes.
	 */
	private int CheckParameter()
	{
		int result = 0;

		if(conf.param.freqEmptyTank < 100 || conf.param.freqEmptyTank > 3000)
		{
			result = 1;
			Toast.makeText(getApplicationContext(), getString(R.string.invalid_freq_empty), Toast.LENGTH_LONG).show();
		}
		else if(conf.param.freqFullTank < 100 || conf.param.freqFullTank > 3000)
		{
			result = 2;
			Toast.makeText(getApplicationContext(), getString(R.string.invalid_freq_full), Toast.LENGTH_LONG).show();
		}
		else if(conf.param.freqEmptyTank == conf.param.freqFullTank)
		{
			result = 3;
			Toast.makeText(getApplicationContext(), getString(R.string.invalid_freq_equal), Toast.LENGTH_LONG).show();
		}	
		else if(conf.param.fullTank == conf.param.emptyTank)
		{
			result = 4;
			Toast.makeText(getApplicationContext(), getString(R.string.invalid_full_empty), Toast.LENGTH_LONG).show();
		}
		else if( conf.param.pass.length != 0 && conf.param.pass.length != 8)
		{
			result = 5;
			Toast.makeText(getApplicationContext(), getString(R.string.invalid_pass), Toast.LENGTH_LONG).show();
		}
		return result;
	}

	private static IntentFilter makeGattUpdateIntentFilter() 
	{ 
		// Every action added here has a matching branch in onReceive.
		final IntentFilter intentFilter = new IntentFilter(); 
		
		// the UartService broadcasts that onReceive handles
		intentFilter.addAction(UartService.ACTION_GATT_DISCONNECTED); 
		intentFilter.addAction(UartService.ACTION_WRONG_PASSWORD);
		intentFilter.addAction(UartService.ACTION_WRITE_SETTINGS_SUCCESS);
		intentFilter.addAction(UartService.ACTION_WRITE_SETTINGS_FAIL);

		return intentFilter; 
	} 

	
	/**
	 * Receives the service through its local binder, so the service must run in this process.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() 
	{ 
		public void onServiceConnected(ComponentName className, 
				IBinder rawBinder) 
		{ 
			mService = ((UartService.LocalBinder) rawBinder).getService(); 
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
		// Undoes the receiver registration and the binding made in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
		unbindService(mServiceConnection);
	}

	
	private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction(); 

			if(action.equals(UartService.ACTION_GATT_DISCONNECTED)) 
			{
				// A lost connection closes this screen.
				finish(); 				
			}
			else if (action.equals(UartService.ACTION_WRITE_SETTINGS_SUCCESS))
			{
				Toast.makeText(getApplicationContext(), getString(R.string.success_write_settings), Toast.LENGTH_LONG).show();
			}
			else if (action.equals(UartService.ACTION_WRITE_SETTINGS_FAIL))
			{
				Toast.makeText(getApplicationContext(), getString(R.string.fail_write_settings), Toast.LENGTH_LONG).show();
			}
			else if (action.equals(UartService.ACTION_WRONG_PASSWORD))
			{
				Toast.makeText(getApplicationContext(), getString(R.string.wrong_password), Toast.LENGTH_LONG).show();
			}
			
			
		}
	};
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		switch (item.getItemId()) 
		{
			
			// The action bar's up button closes the activity.
			case android.R.id.home:
				finish();
				result = true;
	            break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;

	}
	
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only a result with data, request code 0 and RESULT_OK replaces the settings; the list is
		// then redrawn from the new object.
		if(data != null)
		{
			if(requestCode == 0)
			{
				if(resultCode == RESULT_OK)
				{
					conf.param = (ParamSensor)data.getSerializableExtra("ParamSensor");
					conf.notifyDataSetChanged();
				}
			}
		}
	}
}
