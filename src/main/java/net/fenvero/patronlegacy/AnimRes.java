/*
 * Exposes the rotate animation resource id as a plain static constant.
 */
package net.fenvero.patronlegacy;

public final class AnimRes {
	public static final int rotate = R.anim.rotate;
}
