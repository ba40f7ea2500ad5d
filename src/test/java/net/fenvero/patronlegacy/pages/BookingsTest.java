/*
 * Checks the saved bookings list and its detail page. The first test saves a booking through
 * Booked.add, starts a new process to show it survives a restart, then walks the list row, the
 * detail's barcode, the details toggle, the share chooser, the calendar insert and delete, ending
 * with the home bookings button hidden. The second adds two bookings at another site and opens the
 * list, which shows the completion dialog for the last booking added, lists rows in an order other
 * than the adding order, and shows a QR code.
 */
package net.fenvero.patronlegacy.pages;

import static net.fenvero.patronlegacy.pages.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;

import host.AppHost;

import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookingsTest {

    @Test
    public void savedBookingIsListedAfterARestartWithItsDetailBarcodeShareCalendarAndDelete() throws Exception {
        Booked.add(startHome(0), "P1003", "100123", "PL255T", 5);
        // A new process drops in-memory state, so the booking listed afterwards has to come from
        // what was stored.
        AppHost.newProcess();
        Activity home = AppHost.start(0);

        AppHost.tap(home.findViewById(R.id.mainButtonBookings));
        Activity list = AppHost.follow(home);
        ListView rows = list.findViewById(R.id.bookingsList);
        // The booking is read from child 1 and clicked at position 1 below, so both indexes must
        // stay in step if the list layout changes.
        String row = AppHost.text(rows.getChildAt(1));
        assertTrue(row, row.contains("The Last Lighthouse") && row.contains("Screen 1") && row.contains("PL255T"));
        assertEquals(list.getString(R.string.selectBookingBarcode), text(list, R.id.bookingHeaderInfo));

        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Activity detail = AppHost.follow(list);
        assertEquals("PL255T", text(detail, R.id.bookingsDetailbookingAudit));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.bookingsDetailBarcodeLayout).getVisibility());
        // Barcodes.read returns the symbology followed by the decoded text, so this checks both
        // the CODE_39 format and the exact text encoded.
        assertEquals("CODE_39 9O0000100123", Barcodes.read(detail.findViewById(R.id.bookingsDetailBarcodeImage)));
        assertTrue(text(detail, R.id.bookingsDetailBarcodeInfo).startsWith("PatronLegacy Harbourside - Screen 1"));
        AppHost.tap(detail.findViewById(R.id.bookingsDetailDetailsButton));
        // The details button swaps the barcode panel for the text details, hiding the barcode
        // layout.
        assertEquals(View.GONE, detail.findViewById(R.id.bookingsDetailBarcodeLayout).getVisibility());
        assertTrue(text(detail, R.id.bookingsDetailBookingDetails).startsWith("The Last Lighthouse\nPatronLegacy Harbourside\n"));

        AppHost.tap(detail.findViewById(R.id.bookingsDetailShareButtonGlyph));
        // Sharing goes through a chooser, so the shared text is read from the intent wrapped in
        // its EXTRA_INTENT.
        Intent share = opened(detail).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("The Last Lighthouse @ PatronLegacy Harbourside"));

        // Robolectric resolves no activities by default, so one is registered for the calendar
        // insert intent before save is tapped.
        Intent insert = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
        ResolveInfo calendar = new ResolveInfo();
        calendar.activityInfo = new ActivityInfo();
        calendar.activityInfo.packageName = "calendar";
        calendar.activityInfo.name = "calendar.Edit";
        shadowOf(detail.getPackageManager()).addResolveInfoForIntent(insert, calendar);
        AppHost.tap(detail.findViewById(R.id.bookingsDetailSaveButtonGlyph));
        Intent event = opened(detail);
        assertEquals("The Last Lighthouse", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Screen 1 - 1 Seat - Unallocated seating - PL255T", event.getStringExtra(CalendarContract.Events.DESCRIPTION));
        // The event spans 118 minutes: 118 × 60000 = 7,080,000 ms between begin and end.
        assertEquals(118 * 60000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

        AppHost.tap(detail.findViewById(R.id.bookingsDetailRemoveButtonGlyph));
        assertEquals(detail.getString(R.string.confirmDelete), dialogTitle());
        assertTrue(dialogMessage().contains("PL255T"));
        AppHost.tap(AppHost.dialog().findViewById(R.id.deleteButtonGlyph));
        assertTrue(detail.isFinishing());
        // After delete and another new process the home bookings button is gone, showing no
        // booking remained in storage.
        AppHost.newProcess();
        assertEquals(View.GONE, AppHost.start(0).findViewById(R.id.mainButtonBookings).getVisibility());
    }

    @Test
    public void aNewBookingOpensTheListWithItsDialogLatestShowFirstAndAQrSiteShowsTheAuditAndQr() throws Exception {
        Activity home = startHome(1);
        // P2002 is added first with -1 points and P2001 second with 7; the dialog reports the
        // second one, audit 100201 with 7 points.
        Booked.add(home, "P2002", "100200", "PL258W", -1);
        Booked.add(home, "P2001", "100201", "PL258X", 7);
        Activity list = AppHost.launch(BookingList.class);

        assertEquals(list.getString(R.string.bookingComplete), dialogTitle());
        String message = dialogMessage();
        assertTrue(message, message.contains(": 100201.") && message.contains(": 7.") && message.endsWith("You will pay on our secure payment page."));
        AppHost.tap(AppHost.dialog().findViewById(R.id.shareBookingGlyph));
        assertTrue(opened(list).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT).contains("The Last Lighthouse"));
        AppHost.tap(AppHost.dialog().findViewById(R.id.closeButtonGlyph));
        // Closing the dialog leaves the store's pendingBooking null.
        assertEquals(null, AppStore.getInstance(list).pendingBooking);

        ListView rows = list.findViewById(R.id.bookingsList);
        // Rows do not follow the adding order: the booking added last, audit 100201, sits in row 2
        // below Paper Moons.
        assertTrue(AppHost.text(rows.getChildAt(1)).contains("Paper Moons"));
        assertTrue(AppHost.text(rows.getChildAt(2)).contains("100201"));
        assertEquals(list.getString(R.string.selectBookingQR), text(list, R.id.bookingHeaderInfo));
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        Activity detail = AppHost.follow(list);
        assertEquals("100201", text(detail, R.id.bookingsDetailbookingAudit));
        // At this site the barcode button offers a QR code and the image decodes as QR_CODE rather
        // than CODE_39.
        assertEquals(detail.getString(R.string.showQRCode), text(detail, R.id.bookingsDetailBarcodeButton));
        assertEquals("QR_CODE 9O0000100201", Barcodes.read(detail.findViewById(R.id.bookingsDetailBarcodeImage)));
    }
}
