/*
 * Three listing kinds: movies, event cinema and coming soon.
 */
package net.fenvero.patronlegacy;

public enum ListingType {
    Movies,
    EventCinema,
    ComingSoon
}
