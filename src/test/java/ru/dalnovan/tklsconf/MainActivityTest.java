/*
 * Drives MainActivity from launch under Robolectric. Each test starts the activity through
 * StartRunner, has StandInSensor objects advertise and answer, and runs the main looper with
 * idle() so that their delayed callbacks arrive. The assertions read adapter rows, the readings
 * text and toasts, and they read TankLevel's private currentLevel and maxLevel through reflection.
 * AppHost provides the shared paths for connecting and for opening the settings.
 */
package ru.dalnovan.tklsconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalnovan.tklsconf.StartRunner.idle;
import static ru.dalnovan.tklsconf.StartRunner.start;
import static ru.dalnovan.tklsconf.StartRunner.text;

import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Scanning, connecting, the live readings and opening the settings, against the stand-in sensor. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * JUnit builds a new instance for each test, so every test gets a sensor with its initial
	 * values: temperature 21, raw frequency 1500, serial 10001.
	 */
	private final StandInSensor sensor = new StandInSensor("00:80:E1:00:00:01", "TKLS-1");

	@Test
	public void scanListsEachSensorOnce()
	{
		StandInSensor other = new StandInSensor("00:80:E1:00:00:02", "TKLS-2");
		ListView list = (ListView)start(true).findViewById(R.id.ListDev);
		sensor.advertise(-60);
		other.advertise(-70);
		// The repeated address updates the existing row instead of adding one, so two rows remain
		// and the first one reads -50 dBm.
		sensor.advertise(-50);
		// Each advertisement is posted 10 ms later, so idling 100 ms delivers all three.
		idle(100);

		assertEquals(2, list.getAdapter().getCount());
		assertEquals("TKLS-1", text(list.getAdapter().getView(0, null, list), R.id.name_parameter));
		assertEquals("-50 dBm", text(list.getAdapter().getView(0, null, list), R.id.value_parameter));
		assertEquals("TKLS-2", text(list.getAdapter().getView(1, null, list), R.id.name_parameter));
	}

	@Test
	public void bluetoothOffShowsMessageAndDoesNotScan()
	{
		start(false);

		// With the adapter off, onCreate only shows the toast, and the adapter holds no LE scan
		// callback.
		assertEquals("Bluetooth is off", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void readingsFollowTheSensor()
	{
		MainActivity main = AppHost.connect(sensor);
		TankLevel tank = (TankLevel)main.findViewById(R.id.tankLevel);

		// With the initial calibration of full 3000, empty 100 and raw 1500, the level is
		// (1500-100)*4095/2900, which is 1976 after integer division.
		assertEquals("Level " + sensor.level() + ", temperature 21 °C, frequency 1500, serial 10001, firmware 136",
				text(main.getWindow().getDecorView(), R.id.readings));
		assertEquals(sensor.level(), (int)ReflectionHelpers.getField(tank, "currentLevel"));
		assertEquals(4095, (int)ReflectionHelpers.getField(tank, "maxLevel"));

		// With raw 2500 and rangeOut 1, the level becomes (2500-100)*1023/2900 = 846, and the
		// gauge's maximum switches to 1023.
		sensor.value[TKLSConfigConst.PARAM_RAW_FREQ] = 2500;
		sensor.value[TKLSConfigConst.PARAM_RANGE_OUT] = 1;
		// The changed values reach the screen only through a later answer from the sensor, so the
		// clock runs before the check.
		idle(500);

		assertEquals(sensor.level(), (int)ReflectionHelpers.getField(tank, "currentLevel"));
		assertEquals(1023, (int)ReflectionHelpers.getField(tank, "maxLevel"));
	}

	@Test
	public void tappingAnotherSensorLeavesTheFirst()
	{
		StandInSensor other = new StandInSensor("00:80:E1:00:00:02", "TKLS-2");
		other.value[TKLSConfigConst.PARAM_SERIAL_NUM] = 10002;
		MainActivity main = start(true);
		sensor.advertise(-60);
		other.advertise(-70);
		idle(100);
		ListView list = (ListView)main.findViewById(R.id.ListDev);
		AppHost.tap(list, 0);
		idle(500);
		// Tapping the second row while the first is connected must show readings from serial 10002
		// and leave the first sensor's GATT closed.
		AppHost.tap(list, 1);
		idle(500);

		assertTrue(text(main.getWindow().getDecorView(), R.id.readings).contains("serial 10002"));
		assertTrue(shadowOf(shadowOf(sensor.device).getBluetoothGatts().get(0)).isClosed());
	}

	@Test
	public void settingsButtonOpensTheSensorsSettings()
	{
		sensor.value[TKLSConfigConst.PARAM_BAUDRATE] = 38400;
		ConfigActivity config = AppHost.openSettings(sensor);
		ListView list = (ListView)config.findViewById(R.id.ListConf);

		// Firmware 136 gives 17 rows, as RulesTest also checks. Row 6 holds the baud rate, and the
		// 1400 comes from the sensor's initial values.
		assertEquals(17, list.getAdapter().getCount());
		assertEquals("38400", text(list.getAdapter().getView(6, null, list), R.id.value_parameter));
		assertEquals("1400", text(list.getAdapter().getView(13, null, list), R.id.value_parameter));
	}

	@Test
	public void deviceWithoutUartIsReportedAndLeft()
	{
		// This sensor offers a service with a random UUID instead of the UART one, so the app must
		// show the not-a-sensor toast and close the link.
		sensor.isSensor = false;
		AppHost.connect(sensor);

		assertTrue(ShadowToast.showedToast("This device is not a sensor"));
		assertTrue(shadowOf(shadowOf(sensor.device).getBluetoothGatts().get(0)).isClosed());
	}

	@Test
	public void droppedLinkClosesTheSettings()
	{
		ConfigActivity config = AppHost.openSettings(sensor);
		// The dropped link arrives 10 ms later. Both the open ConfigActivity and the toast must
		// react to it.
		sensor.dropLink();
		idle(100);

		assertTrue(config.isFinishing());
		assertEquals("Sensor disconnected", ShadowToast.getTextOfLatestToast());
	}
}
