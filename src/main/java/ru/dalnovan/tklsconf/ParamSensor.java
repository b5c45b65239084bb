package ru.dalnovan.tklsconf;

import java.io.Serializable;

/**
 * The sensor's settings and readings. Bit N of needUpdate flags the field of parameter code N.
 */
public class ParamSensor implements Serializable
{
	public int addr;
	public int protocol;
	public int baudRate;
	public int fullTank;
	public int emptyTank;
	public int averagingTime;
	public int temperature;
	public int rawFreq;
	public int levelTank;
	public int numberFW;
	public int serial;
	public int status;
	public int typeAveraging;
	public int freqFullTank;
	public int freqEmptyTank;
	public byte[] pass = new byte[0];
	public int rawFreqNotComp;
	public int devFlags;
	public int rawFreqAver;
	public int statPowerBt;
	public int statTermComp;
	public int outFormat;
	public int roll;
	public int tangage;
	public int outFreq;
	public int outFreqMode;
	public int rangeOut;
	public long needUpdate;
}
