/*
 * Shows an editor for one sensor setting, chosen by the "param_sensor" code in the starting
 * intent, and returns the edited settings object as the activity result. onCreate reads that code
 * and the ParamSensor extra, then builds one of three forms: a number picker, a single-choice
 * list, or a text field, and the two tank-calibration fields also get a button that copies the
 * live raw reading. Every form's listener writes straight into the shared param field, so the
 * user's last choice is what goes back. While the screen is open, a local broadcast receiver
 * follows UartService: data broadcasts refresh the raw reading on the calibration forms, and a
 * disconnect closes the screen. Back or the home arrow puts param into the result with RESULT_OK
 * and finishes.
 */
package ru.dalnovan.tklsconf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

public class ParameterActivity extends Activity {

    /**
     * setParam picks the form for the whole life of the screen and is read again by the receiver.
     * rawParam holds the newest raw reading, which the copy button uses. versionFW decides how
     * many output-frequency modes are offered.
     */
    private int setParam, rawParam, versionFW;
    /**
     * Settings object that every listener edits in place and that is handed back in the result. It
     * must be present in the intent, because onCreate reads its fields right away.
     */
    private ParamSensor param;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActionBar can return null when the theme has no action bar, so the custom header is
        // only set up when one exists. Home-as-up makes the arrow deliver android.R.id.home to
        // onOptionsItemSelected, which returns the result.
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            View cView = getLayoutInflater().inflate(R.layout.actionbar_main, null);
            actionBar.setCustomView(cView);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
        }
        Intent intent = getIntent();
        // An intent without the code yields 0, and that 0 is then compared against the parameter
        // constants like any other code.
        setParam = intent.getIntExtra("param_sensor",0);
        param = (ParamSensor) intent.getSerializableExtra("ParamSensor");
        // A missing ParamSensor extra leaves param null, and this dereference then throws before
        // any form is built.
        versionFW = param.numberFW;
        // The copy button starts from the reading known when the screen opened. The receiver
        // replaces it later.
        rawParam = param.rawFreq;

        if (setParam == TKLSConfigConst.PARAM_ADDRESS_LLS) {
            setContentView(R.layout.parameter_picker_form);
            NumberPicker picker = (NumberPicker) findViewById(R.id.numberPicker);
            TextView nameParam = (TextView) findViewById(R.id.namePickerParametr);
            nameParam.setText(R.string.net_addr);
            // Addresses run from 1 to 254. A stored address outside that range shows 1, but
            // param.addr itself only changes once the user turns the picker.
            picker.setMinValue(1);
            picker.setMaxValue(254);
            if (param.addr>0 && param.addr<255)picker.setValue(param.addr);
            else picker.setValue(1);

            // Each picker step overwrites param.addr, so leaving the screen needs no confirm step.
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    param.addr = newVal;
                }
            });
        } else if (setParam == TKLSConfigConst.PARAM_TIME_AVERAGING) {
            setContentView(R.layout.parameter_picker_form);
            NumberPicker picker = (NumberPicker) findViewById(R.id.numberPicker);
            TextView nameParam = (TextView) findViewById(R.id.namePickerParametr);
            // The range depends on the averaging type. Type 0 allows 1..200 and type 1 allows
            // 10..99, and both show 30 when the stored value is out of range; for example, a
            // stored 5 with type 1 shows 30. For any other type, no range or value is set here.
            if (param.typeAveraging==0) {
                nameParam.setText(R.string.interval_aver);
                picker.setMinValue(1);
                picker.setMaxValue(200);
                if (param.averagingTime>0 && param.averagingTime < 201) picker.setValue(param.averagingTime);
                else picker.setValue(30);
            } else if(param.typeAveraging==1) {
                nameParam.setText(R.string.weightCoef);
                picker.setMinValue(10);
                picker.setMaxValue(99);
                if (param.averagingTime>9 && param.averagingTime < 100) picker.setValue(param.averagingTime);
                else picker.setValue(30);
            }
            // As with the address, param.averagingTime only changes when the picker moves, not
            // when a fallback of 30 is shown.
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    param.averagingTime = newVal;
                }
            });
        } else if (setParam == TKLSConfigConst.PARAM_BAUDRATE) {
            // The list branches share one pattern: a single-choice list whose row index either is
            // the stored code or maps to it, with the current value pre-checked.
            setContentView(R.layout.parameter_listview_form);
            TextView nameParam = (TextView) findViewById(R.id.nameListViewParameter);
            nameParam.setText(R.string.baudrate);
            ListView list = (ListView) findViewById(R.id.parameterListView);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            String[] values = new String[] {
                    "9600",
                    "19200",
                    "38400",
                    "57600",
                    "115200"
            };
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_single_choice, values);
            list.setAdapter(adapter);
            // Only the five listed rates get a pre-checked row. Any other stored rate leaves every
            // row unchecked.
            switch (param.baudRate) {
                case 9600:  list.setItemChecked(0, true); break;
                case 19200: list.setItemChecked(1, true); break;
                case 38400: list.setItemChecked(2, true); break;
                case 57600: list.setItemChecked(3, true); break;
                case 115200: list.setItemChecked(4, true); break;
                default: break;
            }

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row index maps back to a rate in the same order as values; for example,
                    // tapping the third row stores 38400. Reordering one of these without the
                    // other would store the wrong rate.
                    switch (position) {
                        case 0: param.baudRate = 9600; break;
                        case 1: param.baudRate = 19200; break;
                        case 2: param.baudRate = 38400; break;
                        case 3: param.baudRate = 57600; break;
                        case 4: param.baudRate = 115200; break;
                        default: break;
                    }
                }
            });

        } else if (setParam == TKLSConfigConst.PARAM_PROTOCOL) {
            setContentView(R.layout.parameter_listview_form);
            TextView nameParam = (TextView) findViewById(R.id.nameListViewParameter);
            nameParam.setText(R.string.protocol);
            ListView list = (ListView) findViewById(R.id.parameterListView);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            String[] values = new String[] {
                    "LLS",
                    "ModBUS",
            };
            ArrayAdapter<String> adapter = new ArrayAdapter<> (this,
                    android.R.layout.simple_list_item_single_choice, values);
            list.setAdapter(adapter);
            // The protocol code is the row index itself. A stored code other than 0 or 1 checks
            // row 0 but leaves param.protocol unchanged until a tap.
            if (param.protocol!=0 && param.protocol!=1)
                list.setItemChecked(0,true);
            else list.setItemChecked(param.protocol,true);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Row 0 stores 0 and row 1 stores 1, so changing the order of values changes
                    // the stored codes.
                    param.protocol = position;
                }
            });
        } else if (setParam == TKLSConfigConst.PARAM_AVERAGING_TYPE) {
            setContentView(R.layout.parameter_listview_form);
            TextView nameParam = (TextView) findViewById(R.id.nameListViewParameter);
            nameParam.setText(R.string.type_aver);
            ListView list = (ListView) findViewById(R.id.parameterListView);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            String[] values = new String[] {
                    getString(R.string.moving_average),
                    getString(R.string.exponential),
            };
            ArrayAdapter<String> adapter = new ArrayAdapter<> (this,
                    android.R.layout.simple_list_item_single_choice, values);
            list.setAdapter(adapter);
            // This uses the same index-as-code rule: row 0 is the moving average and row 1 is
            // exponential. These match types 0 and 1 that the averaging-time picker branches on.
            if (param.typeAveraging!=0 && param.typeAveraging!=1)
                list.setItemChecked(0,true);
            else list.setItemChecked(param.typeAveraging,true);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Changing the type here leaves averagingTime as it is, so the value may fall
                    // outside the new type's picker range.
                    param.typeAveraging = position;
                }
            });
        } else if (setParam == TKLSConfigConst.PARAM_OUT_FORMAT) {
            setContentView(R.layout.parameter_listview_form);
            TextView nameParam = (TextView) findViewById(R.id.nameListViewParameter);
            nameParam.setText(R.string.out_type);
            ListView list = (ListView) findViewById(R.id.parameterListView);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            String[] values = new String[] {
                    getString(R.string.units),
                    getString(R.string.vLitrs),
                    getString(R.string.vPercent),
            };
            ArrayAdapter<String> adapter = new ArrayAdapter<> (this,
                    android.R.layout.simple_list_item_single_choice, values);
            list.setAdapter(adapter);
            // There are three formats with codes 0..2 used as row indices, and any other stored
            // code checks row 0.
            if (param.outFormat!=0 && param.outFormat!=1 && param.outFormat!=2)
                list.setItemChecked(0,true);
            else list.setItemChecked(param.outFormat,true);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    param.outFormat = position;
                }
            });
        } else if (setParam == TKLSConfigConst.PARAM_OUT_FREQ) {
            setContentView(R.layout.parameter_listview_form);
            TextView nameParam = (TextView) findViewById(R.id.nameListViewParameter);
            nameParam.setText(R.string.type_out_freq);
            ListView list = (ListView) findViewById(R.id.parameterListView);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            String[] values;
            // Firmware numbers below 136 get three modes. From 136 up, autotare is added as a
            // fourth, so code 3 is only offered on those versions.
            if (versionFW<136) {
                values = new String[]{
                        getString(R.string.freq_out),
                        getString(R.string.pwm),
                        getString(R.string.periodic_counter),
                };
            } else {
                values = new String[]{
                        getString(R.string.freq_out),
                        getString(R.string.pwm),
                        getString(R.string.periodic_counter),
                        getString(R.string.autotare),
                };
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<> (this,
                    android.R.layout.simple_list_item_single_choice, values);
            list.setAdapter(adapter);
            // The accepted codes follow the list length chosen above, 0..2 or 0..3; for example, a
            // stored mode 3 with firmware 130 checks row 0.
            if (versionFW<136) {
                if (param.outFreqMode != 0 && param.outFreqMode != 1 && param.outFreqMode != 2)
                    list.setItemChecked(0, true);
                else list.setItemChecked(param.outFreqMode, true);
            } else {
                if (param.outFreqMode != 0 && param.outFreqMode != 1 && param.outFreqMode != 2 && param.outFreqMode != 3)
                    list.setItemChecked(0, true);
                else list.setItemChecked(param.outFreqMode, true);
            }

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    param.outFreqMode = position;
                }

            });
        } else if (setParam == TKLSConfigConst.PARAM_RANGE_OUT) {
            setContentView(R.layout.parameter_listview_form);
            TextView nameParam = (TextView) findViewById(R.id.nameListViewParameter);
            nameParam.setText(R.string.diap);
            ListView list = (ListView) findViewById(R.id.parameterListView);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            String[] values = new String[] {
                    "0 - 4095",
                    "0 - 1023",
            };
            ArrayAdapter<String> adapter = new ArrayAdapter<> (this,
                    android.R.layout.simple_list_item_single_choice, values);
            list.setAdapter(adapter);
            // Row 0 is the 0–4095 range and row 1 the 0–1023 range. Any other stored code checks
            // row 0.
            if (param.rangeOut!=0 && param.rangeOut!=1) list.setItemChecked(0,true);
            else list.setItemChecked(param.rangeOut,true);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    param.rangeOut = position;
                }
            });
        } else if (setParam == TKLSConfigConst.PARAM_FREQ_FULL_TANK) {
            setContentView(R.layout.parameter_edit_form);
            TextView nameParam = (TextView) findViewById(R.id.nameEditParameter);
            TextView promtParam = (TextView) findViewById(R.id.promtEditParameter);
            EditText parameter = (EditText) findViewById(R.id.editParameter);
            nameParam.setText(R.string.freq_full_tank);
            promtParam.setText(R.string.promt_freq);
            // The current value is filled in before the TextWatcher is attached, so showing it
            // does not trigger a write back.
            parameter.setText(Integer.toString(param.freqFullTank));
            parameter.requestFocus();
            // Asks the soft keyboard to open together with the focused field.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            parameter.addTextChangedListener(new TextWatcher(){

                public void afterTextChanged(Editable s) {
                    // Clearing the field, typing non-digits or entering a number beyond the int
                    // range makes parseInt throw, and 3000 is stored instead. For example,
                    // deleting all digits leaves freqFullTank at 3000 until new digits are typed.
                    try {
                        param.freqFullTank = Integer.parseInt(s.toString());
                    } catch (NumberFormatException e) {
                        param.freqFullTank = 3000;
                    }
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after){}
                public void onTextChanged(CharSequence s, int start, int before, int count){}
            });

        } else if (setParam == TKLSConfigConst.PARAM_FREQ_EMPTY_TANK) {
            setContentView(R.layout.parameter_edit_form);
            TextView nameParam = (TextView) findViewById(R.id.nameEditParameter);
            TextView promtParam = (TextView) findViewById(R.id.promtEditParameter);
            EditText parameter = (EditText) findViewById(R.id.editParameter);
            nameParam.setText(R.string.freq_empty_tank);
            promtParam.setText(R.string.promt_freq);
            parameter.setText(Integer.toString(param.freqEmptyTank));
            parameter.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            parameter.addTextChangedListener(new TextWatcher(){
                public void afterTextChanged(Editable s) {
                    try {
                        // This follows the same parse rule as the full-tank frequency, with 100 as
                        // the value stored when the text is not a valid int.
                        param.freqEmptyTank = Integer.parseInt(s.toString());
                    } catch (NumberFormatException e) {
                        param.freqEmptyTank = 100;
                    }
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after){}
                public void onTextChanged(CharSequence s, int start, int before, int count){}
            });

        } else if (setParam == TKLSConfigConst.PARAM_PASS_BT) {
            setContentView(R.layout.parameter_edit_form);
            TextView nameParam = (TextView) findViewById(R.id.nameEditParameter);
            TextView promtParam = (TextView) findViewById(R.id.promtEditParameter);
            EditText parameter = (EditText) findViewById(R.id.editParameter);
            // Unlike the numeric fields this takes any text, and the length filter below caps it
            // at 8 characters.
            parameter.setInputType(InputType.TYPE_CLASS_TEXT);
            nameParam.setText(R.string.password);
            promtParam.setText(R.string.promt_pass);
            int maxLen = 8;
            InputFilter[] fArray = new InputFilter[1];
            fArray[0] = new InputFilter.LengthFilter(maxLen);
            parameter.setFilters(fArray);

            // The field starts empty and the watcher is added afterwards, so param.pass keeps its
            // incoming value until the user types.
            parameter.setText("");
            parameter.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            parameter.addTextChangedListener(new TextWatcher(){
                public void afterTextChanged(Editable s) {
                    // Each edit replaces pass with the text's bytes in the platform default
                    // charset. The 8-character limit counts characters, not bytes.
                    param.pass = s.toString().getBytes();
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after){}
                public void onTextChanged(CharSequence s, int start, int before, int count){}
            });
        } else if (setParam == TKLSConfigConst.PARAM_FULL_TANK) {
            setContentView(R.layout.parameter_edit_button_form);
            TextView nameParam = (TextView) findViewById(R.id.nameEditButParameter);
            TextView currentParameter = (TextView) findViewById(R.id.currenttParameter);
            final EditText parameter = (EditText) findViewById(R.id.editButParameter);
            Button btn = (Button) findViewById(R.id.buttonParameter);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Copies the raw value shown in the label into the field, which the TextWatcher
                    // then stores. rawParam starts from param.rawFreq until a broadcast with the
                    // 0x100 bit arrives.
                    parameter.setText(Integer.toString(rawParam));
                }
            });
            nameParam.setText(R.string.full_tank);
            parameter.setText(Integer.toString(param.fullTank));
            // The label starts from the reading in the intent, and the receiver rewrites it when
            // newer readings arrive.
            currentParameter.setText(getString(R.string.raw_param)+" "+Integer.toString(param.rawFreq));
            parameter.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            parameter.addTextChangedListener(new TextWatcher(){
                public void afterTextChanged(Editable s) {
                    try {
                        // Text that is not a valid int stores 65000 instead.
                        param.fullTank = Integer.parseInt(s.toString());
                    } catch (NumberFormatException e) {
                        param.fullTank = 65000;
                    }
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after){}
                public void onTextChanged(CharSequence s, int start, int before, int count){}
            });

        } else if (setParam == TKLSConfigConst.PARAM_EMPTY_TANK) {
            setContentView(R.layout.parameter_edit_button_form);
            TextView nameParam = (TextView) findViewById(R.id.nameEditButParameter);
            TextView currentParameter = (TextView) findViewById(R.id.currenttParameter);
            final EditText parameter = (EditText) findViewById(R.id.editButParameter);
            Button btn = (Button) findViewById(R.id.buttonParameter);
            // This is the same copy button as on the full-tank form, here feeding emptyTank
            // through the watcher below.
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    parameter.setText(Integer.toString(rawParam));
                }
            });
            nameParam.setText(R.string.empty_tank);
            parameter.setText(Integer.toString(param.emptyTank));
            currentParameter.setText(getString(R.string.raw_param)+" "+Integer.toString(param.rawFreq));
            parameter.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            parameter.addTextChangedListener(new TextWatcher(){
                public void afterTextChanged(Editable s) {
                    try {
                        param.emptyTank = Integer.parseInt(s.toString());
                    } catch (NumberFormatException e) {
                        // Text that is not a valid int stores 40000 instead.
                        param.emptyTank = 40000;
                    }
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after){}
                public void onTextChanged(CharSequence s, int start, int before, int count){}
            });

        }
        // Registration comes after the form is built because onReceive looks up the raw-reading
        // label and reads setParam. It stays registered until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
    }
    /**
     * The UartService broadcasts that onReceive handles.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UartService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(UartService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    /**
     * Handles both actions from makeGattUpdateIntentFilter, on the main thread, because
     * LocalBroadcastManager delivers there.
     */
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(UartService.ACTION_DATA_AVAILABLE)) {
                // Only the two calibration forms have the raw-reading label, so data broadcasts on
                // every other form are ignored.
                if (setParam == TKLSConfigConst.PARAM_FULL_TANK || setParam == TKLSConfigConst.PARAM_EMPTY_TANK) {
                    final TextView currentParameter = (TextView) findViewById(R.id.currenttParameter);
                    // The broadcast carries its own ParamSensor. Only its rawFreq is used, and the
                    // edited param is not touched.
                    final ParamSensor msgParam = (ParamSensor) intent.getSerializableExtra("ParamSensor");
                    // 0x100 flags an updated raw frequency value
                    if ((msgParam.needUpdate&0x100L) != 0) {
                        // Storing the reading here is what makes the copy button use the latest
                        // reading rather than the one from when the screen opened.
                        rawParam = msgParam.rawFreq;
                        currentParameter.setText(getString(R.string.raw_param) + " " + Integer.toString(msgParam.rawFreq));
                    }
                }
            } else if (action.equals(UartService.ACTION_GATT_DISCONNECTED)) {
                // Finishing without setResult leaves the result at RESULT_CANCELED, so edits are
                // not returned after a disconnect.
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration at the end of onCreate, so no broadcasts reach a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @SuppressWarnings("SwitchStatementWithTooFewBranches")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent();

        // Only the home arrow is handled, yet the method returns true for every item, so no item
        // reaches default handling.
        switch(item.getItemId()) {
            case android.R.id.home:
                intent.putExtra("ParamSensor", param);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does the same as the home arrow and sends edits back with RESULT_OK. Returning true
        // skips the default Back handling, while other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("ParamSensor", param);
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
