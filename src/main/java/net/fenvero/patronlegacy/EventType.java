/*
 * Four event kinds; AppUtils.setEventLabel gives each one a label and icon.
 */
package net.fenvero.patronlegacy;

public enum EventType {
    Movie,
    EventCinema,
    Custom,
    ComingSoon
}
