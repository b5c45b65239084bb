package ru.dalnovan.tklsconf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * STAND-IN, not part of the app: the start. Robolectric is the app's host here, so this runner
 * does Android's part (Bluetooth on, UartService's binder for bindService), launches MainActivity,
 * has two stand-in sensors answer the scan, taps the first one and prints what the screen shows.
 * Run it with: mvn -B -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner
{
	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(StartRunner.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Android's part, then the launcher activity, created and bound to UartService. */
	public static MainActivity start(boolean bluetoothOn)
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
		UartService service = Robolectric.setupService(UartService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class),
				service.onBind(null));
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		idle(0);
		return activity;
	}

	/** Lets the simulated clock run, delivering what comes due on the main looper. */
	public static void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String text(View parent, int id)
	{
		return ((TextView)parent.findViewById(id)).getText().toString();
	}

	@Test
	public void run()
	{
		StandInSensor first = new StandInSensor("00:80:E1:00:00:01", "TKLS-1");
		StandInSensor second = new StandInSensor("00:80:E1:00:00:02", "TKLS-2");
		MainActivity activity = start(true);
		first.advertise(-58);
		second.advertise(-71);
		idle(100);

		ListView list = (ListView)activity.findViewById(R.id.ListDev);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("found: " + text(row, R.id.name_parameter) + "  " + text(row, R.id.value_parameter));
		}

		System.out.println("tapping " + text(list.getAdapter().getView(0, null, list), R.id.name_parameter));
		list.performItemClick(null, 0, 0);
		TankLevel tank = (TankLevel)activity.findViewById(R.id.tankLevel);
		for (int s = 1; s <= 3; s++)
		{
			first.value[TKLSConfigConst.PARAM_RAW_FREQ] += 400;
			idle(1000);
			System.out.println("after " + s + " s: " + text(activity.getWindow().getDecorView(), R.id.readings)
					+ "; bar " + ReflectionHelpers.getField(tank, "currentLevel") + " of "
					+ ReflectionHelpers.getField(tank, "maxLevel"));
		}
	}
}
