package ru.dalnovan.tklsconf;

/**
 * The 1-Wire CRC-8 (x^8 + x^5 + x^4 + 1, reflected 0x8C, start 0) that ends every packet.
 */
public class crc_1wire
{
	public static byte crc_calc(byte[] buf, int len)
	{
		int crc = 0;
		for(int i = 0; i < len; i++)
		{
			crc ^= buf[i] & 0xFF;
			for(int bit = 0; bit < 8; bit++)
				crc = ((crc & 1) != 0) ? (crc >> 1) ^ 0x8C : crc >> 1;
		}
		return (byte)crc;
	}
}
