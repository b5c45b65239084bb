package ru.dalnovan.tklsconf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.widget.ListView;

import org.robolectric.Robolectric;

/** Test helper: what Android does between the screens, and the way from the start to the settings. */
class AppHost
{
	/** Android parcels an Intent that crosses to another activity; Robolectric hands on the same one. */
	static Intent parcel(Intent intent)
	{
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	/** Creates the activity that from started last, from a parcelled copy of its Intent. */
	static <T extends Activity> T open(Activity from, Class<T> type)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, parcel(intent)).setup().get();
	}

	static void tap(ListView list, int position)
	{
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** From the start: the sensor is found and tapped. */
	static MainActivity connect(StandInSensor sensor)
	{
		MainActivity main = StartRunner.start(true);
		sensor.advertise(-60);
		StartRunner.idle(100);
		tap((ListView)main.findViewById(R.id.ListDev), 0);
		StartRunner.idle(500);
		return main;
	}

	/** Connected, the settings button opens ConfigActivity. */
	static ConfigActivity openSettings(StandInSensor sensor)
	{
		MainActivity main = connect(sensor);
		main.findViewById(R.id.button_settings).performClick();
		StartRunner.idle(500);
		return open(main, ConfigActivity.class);
	}

	/** The edited parameter goes back from ParameterActivity to ConfigActivity, as Android hands it. */
	static void back(ParameterActivity form, ConfigActivity config)
	{
		Intent request = shadowOf(config).getNextStartedActivityForResult().intent;
		shadowOf(config).receiveResult(request, shadowOf(form).getResultCode(),
				parcel(shadowOf(form).getResultIntent()));
	}
}
