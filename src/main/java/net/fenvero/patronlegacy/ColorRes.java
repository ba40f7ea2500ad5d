/*
 * Copies eleven colour resource ids from R.color into static final constants of the same names, so
 * callers reach them through this class instead of R. Changing a colour means editing the
 * resource, not this class.
 */
package net.fenvero.patronlegacy;

public final class ColorRes {
	public static final int pricolor = R.color.pricolor;
	public static final int seatavailable = R.color.seatavailable;
	public static final int seatchosen = R.color.seatchosen;
	public static final int seatrestricted = R.color.seatrestricted;
	public static final int seattaken = R.color.seattaken;
	public static final int seatwheelchair = R.color.seatwheelchair;
	public static final int seccolor = R.color.seccolor;
	public static final int sofaavailable = R.color.sofaavailable;
	public static final int soldoutcolor = R.color.soldoutcolor;
	public static final int textonsec = R.color.textonsec;
	public static final int textonsold = R.color.textonsold;
}
