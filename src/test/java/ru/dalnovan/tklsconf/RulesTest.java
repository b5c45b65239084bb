/*
 * Checks, without any sensor, the rules the screens rely on. crc_1wire must give the known CRC-8
 * check value for "123456789". ConfigList must lay out its rows by firmware, 16 for 135 and 17 for
 * 136, and ParameterList must give its choice counts and texts by parameter code. Rows are
 * inflated into a plain FrameLayout and read through StartRunner.text.
 */
package ru.dalnovan.tklsconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static ru.dalnovan.tklsconf.StartRunner.text;

import android.content.Context;
import android.widget.FrameLayout;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens rest on: the packet CRC and the row layouts by firmware and code. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private final FrameLayout parent = new FrameLayout(context);

	@Test
	public void crcIsThe1WireCrc8()
	{
		byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
		assertEquals((byte)0xA1, crc_1wire.crc_calc(check, 9));
		// Only the first len bytes count: the extra 0x55 lies past length 9 and leaves the CRC at
		// 0xA1.
		assertEquals((byte)0xA1, crc_1wire.crc_calc(new byte[] {'1', '2', '3', '4', '5', '6', '7', '8', '9', 0x55}, 9));
	}

	@Test
	public void configListRowsFollowTheFirmware()
	{
		// Below firmware 136 there is no type-35 row, so the baud rate (type 2) sits at row 5 and
		// the password row (type 18) is the last one, at row 15.
		ConfigList below = new ConfigList(context, 135);
		below.param = new ParamSensor();
		below.param.baudRate = 57600;

		assertEquals(16, below.getCount());
		assertEquals(2, below.GetTypeParameter(5));
		assertEquals("57600", text(below.getView(5, null, parent), R.id.value_parameter));
		for (int position = 0; position < below.getCount(); position++)
			assertNotEquals(35, below.GetTypeParameter(position));
		assertEquals(-1, below.GetTypeParameter(14));
		assertEquals(18, below.GetTypeParameter(15));

		// From firmware 136 on, a type-35 row at position 5 shows the output range, which moves
		// the baud rate down to row 6. The range reads "0 - 4095", or "0 - 1023" when rangeOut is
		// 1, matching the gauge maximum in MainActivity.
		ConfigList from = new ConfigList(context, 136);
		from.param = new ParamSensor();

		assertEquals(17, from.getCount());
		assertEquals(35, from.GetTypeParameter(5));
		assertEquals(2, from.GetTypeParameter(6));
		assertEquals("0 - 4095", text(from.getView(5, null, parent), R.id.value_parameter));
		from.param.rangeOut = 1;
		assertEquals("0 - 1023", text(from.getView(5, null, parent), R.id.value_parameter));
		assertEquals(18, from.GetTypeParameter(16));
	}

	@Test
	public void parameterListCountsAndNamesRowsByCodeAndFirmware()
	{
		// Each triple is code, firmware and expected count. Code 32 gains one choice from firmware
		// 136 on, and code 0 has no choices.
		int[][] codeFirmwareCount = {{2, 136, 5}, {1, 136, 2}, {14, 136, 2}, {26, 136, 3}, {32, 135, 3},
				{32, 136, 4}, {0, 136, 0}};
		for (int[] row : codeFirmwareCount)
			assertEquals(row[2], new ParameterList(context, row[0], row[1]).getCount());

		ParameterList baudRates = new ParameterList(context, 2, 136);
		String[] texts = {"9600", "19200", "38400", "57600", "115200"};
		for (int position = 0; position < texts.length; position++)
			assertEquals(texts[position], text(baudRates.getView(position, null, parent), R.id.row_value_parameter));

		// the other codes show the same choices as ParameterActivity's lists
		String[][] codeTexts = {{"1", "LLS", "ModBUS"}, {"14", "Moving average", "Exponential"},
				{"26", "Units", "Volume, litres", "Volume, percent"},
				{"32", "Frequency output", "PWM", "Periodic counter", "Autotare"}};
		for (String[] row : codeTexts)
		{
			// List positions start at 0, while each row's texts start at index 1, after the code.
			ParameterList list = new ParameterList(context, Integer.parseInt(row[0]), 136);
			for (int position = 1; position < row.length; position++)
				assertEquals(row[position], text(list.getView(position - 1, null, parent), R.id.row_value_parameter));
		}
	}
}
