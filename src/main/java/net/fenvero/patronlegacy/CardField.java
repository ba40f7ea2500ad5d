/*
 * Nine constants naming the contact, loyalty and payment card fields.
 */
package net.fenvero.patronlegacy;

public enum CardField {
    Name,
    Email,
    Telephone,
    Loyalty,
    CardNumber,
    StartDate,
    ExpDate,
    IssueNo,
    CVV
}
