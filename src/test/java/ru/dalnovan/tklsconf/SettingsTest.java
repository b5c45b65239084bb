/*
 * Edits settings through the real screens. AppHost.openSettings connects and opens ConfigActivity,
 * and edit() taps a row to open ParameterActivity. AppHost.back then hands the result back to
 * ConfigActivity as a parcelled Intent, as Android would. write() taps the write button, fills the
 * password dialog and waits for the answer. The tests check the row texts and toasts, and also the
 * values and password the sensor itself ends up storing.
 */
package ru.dalnovan.tklsconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalnovan.tklsconf.StartRunner.idle;
import static ru.dalnovan.tklsconf.StartRunner.text;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Editing a setting and writing the settings back, from the start screen on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	private final StandInSensor sensor = new StandInSensor("00:80:E1:00:00:01", "TKLS-1");

	/**
	 * AppHost.open checks that the tap started ParameterActivity, and builds that activity from a
	 * parcelled copy of the Intent.
	 */
	private ParameterActivity edit(ConfigActivity config, int row)
	{
		AppHost.tap((ListView)config.findViewById(R.id.ListConf), row);
		return AppHost.open(config, ParameterActivity.class);
	}

	private String row(ConfigActivity config, int row)
	{
		ListView list = (ListView)config.findViewById(R.id.ListConf);
		return text(list.getAdapter().getView(row, null, list), R.id.value_parameter);
	}

	/** Taps the write button and answers the password dialog. */
	private void write(ConfigActivity config, String password)
	{
		config.findViewById(R.id.button_wr_cfg).performClick();
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		((EditText)shadowOf(dialog).getView()).setText(password);
		// The positive button sends the write, and the 1000 ms idle leaves time for the sensor's
		// answer and the resulting toast.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1000);
	}

	@Test
	public void choiceComesBackToTheList()
	{
		ConfigActivity config = AppHost.openSettings(sensor);
		ParameterActivity form = edit(config, 6);
		// In the baud-rate choices 9600, 19200, 38400, 57600 and 115200, position 3 is 57600.
		AppHost.tap((ListView)form.findViewById(R.id.parameterListView), 3);
		shadowOf(form).clickMenuItem(android.R.id.home);
		AppHost.back(form, config);

		assertEquals("57600", row(config, 6));
	}

	@Test
	public void fullTankButtonTakesTheLiveRawFrequency()
	{
		ConfigActivity config = AppHost.openSettings(sensor);
		ParameterActivity form = edit(config, 1);
		// The raw frequency changes after the form is open, and the idle lets a new answer arrive,
		// so the button takes 2345 instead of the 1500 read at the start.
		sensor.value[TKLSConfigConst.PARAM_RAW_FREQ] = 2345;
		idle(500);
		form.findViewById(R.id.buttonParameter).performClick();
		// Leaving through the Back key must return the result just as the home item does.
		form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHost.back(form, config);

		assertEquals("2345", row(config, 1));
	}

	@Test
	public void writeNeedsTheSensorsPassword()
	{
		ConfigActivity config = AppHost.openSettings(sensor);
		ParameterActivity form = edit(config, 16);
		((EditText)form.findViewById(R.id.editParameter)).setText("NEWPASS1");
		shadowOf(form).clickMenuItem(android.R.id.home);
		AppHost.back(form, config);
		// The sensor's baud rate is changed directly, so a value back at 19200 shows that the
		// app's write reached the sensor.
		sensor.value[TKLSConfigConst.PARAM_BAUDRATE] = 9600;

		// A 4-character password is refused before anything is sent.
		write(config, "1234");
		assertEquals("The password must have 8 characters", ShadowToast.getTextOfLatestToast());

		// With a wrong password the sensor stores nothing, so its baud rate stays 9600 and its
		// password stays "00000000".
		write(config, "11111111");
		assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
		assertEquals(9600, sensor.value[TKLSConfigConst.PARAM_BAUDRATE]);
		assertEquals("00000000", sensor.password);

		// With the right password the sensor stores every field sent: the baud rate 19200 read at
		// the start and the new password.
		write(config, "00000000");
		assertEquals("Settings written", ShadowToast.getTextOfLatestToast());
		assertEquals(19200, sensor.value[TKLSConfigConst.PARAM_BAUDRATE]);
		assertEquals("NEWPASS1", sensor.password);
	}

	@Test
	public void checkParameterStopsTheWrite()
	{
		// Setting this frequency to 1400 makes the two calibration frequencies equal, which the
		// expected toast shows is refused before writing.
		sensor.value[TKLSConfigConst.PARAM_FREQ_EMPTY_TANK] = 1400;
		ConfigActivity config = AppHost.openSettings(sensor);
		config.findViewById(R.id.button_wr_cfg).performClick();

		assertEquals("The two frequencies must differ", ShadowToast.getTextOfLatestToast());
		// The check fails before the password dialog, so no dialog is ever shown.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
