/*
 * Three date filters: today, a seven-day span, or everything.
 */
package net.fenvero.patronlegacy;

public enum DateRange{
    Today,
    SevenDays,
    All
}
