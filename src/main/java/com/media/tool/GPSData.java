package com.media.tool;

/**
 * One GPS fix of a video stream, as VideoDecoder.dispatchGpsData decodes it.
 */
public class GPSData {
	/** The value of the top two bits of the altitude word that select the GPS layout. */
	public static final int COORD_TYPE_GPS = 3;

	public int time;
	public double latitude;
	public double longitude;
	public int coordType;
	public int altitude;
	public int angle;
	public int speed;

	@Override
	public String toString() {
		return "GPSData time=" + time + " latitude=" + latitude + " longitude=" + longitude
				+ " coordType=" + coordType + " altitude=" + altitude + " angle=" + angle
				+ " speed=" + speed;
	}
}
