package com.lanteza.wms.transport.mpeg2;

// transport packet adaptation field (ISO/IEC 13818-1 2.4.3.4)
public class AdaptationField
{
	public boolean discontinuity = false;
	public boolean randomAccess = false;
	public boolean streamPriority = false;
	public boolean pcrFlag = false;
	public boolean opcrFlag = false;
	public boolean splicingPoint = false;
	public boolean privateDataFlag = false;
	public boolean extension = false;
	// program clock reference: 33 bit base (90 kHz), 9 bit extension (27 MHz)
	public long pcrClock90 = 0;
	/**
	 * The full PCR in 27 MHz ticks is pcrClock90 * 300 + pcrClock27. For example, a base of 90000
	 * with extension 0 is one second.
	 */
	public long pcrClock27 = 0;
	/**
	 * The OPCR uses the same base and extension split as the PCR.
	 */
	public long opcrClock90 = 0;
	public long opcrClock27 = 0;
	public int splicCountdown = 0;
	public int privateDataLength = 0;
	public byte[] privateData = null;
	public boolean ltwFlag = false;
	public boolean ltwValidFlag = false;
	public int ltwOffset = 0;
	public boolean piecewiseRateFlag = false;
	public int piecewiseRate = 0;
	public boolean seemlessSpliceFlag = false;
	public int spliceType = 0;
	public long dtsNextAU = 0;
}
