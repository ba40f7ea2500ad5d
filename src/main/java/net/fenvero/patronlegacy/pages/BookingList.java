/*
 * Shows the user's bookings as a list, latest show first, and passes a tapped booking to
 * BookingsDetail through the shared AppStore's selectedBooking field rather than through the
 * Intent. When AppStore holds a pendingBooking at creation, a confirmation dialog is shown first.
 * Closing or cancelling that dialog clears pendingBooking so it is not shown again. onResume looks
 * up the ListView and rebuilds the adapter each time, so the list reflects changes made elsewhere,
 * such as a deletion in the detail screen. Back navigation returns to MainPage instead of simply
 * finishing.
 */
package net.fenvero.patronlegacy.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;

import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.AppUtils;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.adapter.BookingAdapter;
import net.fenvero.patronlegacy.booking.Booking;

public class BookingList extends Activity {

    ListView bookingList;
    /**
     * Holds the booking confirmation dialog; it stays null unless a pending booking was shown,
     * which is why dismissDialog checks it.
     */
    AlertDialog dialog = null;
    private AppStore appState;

    private void dismissDialog() {
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }

    private void openBookingDetail(Booking booking) {
        // BookingsDetail reads the booking from this shared field and goes straight back when it
        // is null, so it must be set before that activity starts.
        appState.selectedBooking = booking;
        Intent bookingDetailIntent = new Intent(this, BookingsDetail.class);
        startActivity(bookingDetailIntent);
    }

    private void showBookingConfirmation(Booking booking, boolean sendEmail) {
        String ref;
        // useAltRef picks which reference the user sees; BookingsDetail makes the same choice.
        if (appState.useAltRef) {
            ref = booking.getAltRef();
        } else {
            ref = booking.getAudit();
        }
        String message = getResources().getString(R.string.yourBookingWasA) + "\n\n";
        message += getResources().getString(R.string.bookingReference) + ": " + ref + ".\n";
        // A value of -1 or less omits the points line; 0 still prints as 0.
        if (booking.getPointsEarned() > -1) {
            message += getResources().getString(R.string.pointsEarned) + ": " + Integer.toString(booking.getPointsEarned()) + ".";
        }
        if (!appState.paymentMessage.equals("")) {
            message += "\n";
            message += appState.paymentMessage;
        }
        dialog = AppUtils.createDialog(getResources().getString(R.string.bookingComplete), message, R.layout.dialog_newbooking, this);
        // Cancelling clears pendingBooking, just as the CloseDialog handler does, so a later
        // onCreate does not show this confirmation again.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface cancelled) {
                appState.pendingBooking = null;
            }
        });
        dialog.show();
        // sendEmail is false when the activity is recreated from saved state, so a rotation shows
        // the dialog again without sending a second email.
        if (sendEmail) {
            booking.sendBookingEmail(appState);
        }
    }

    private void populateBookingList() {
        // This runs on every resume, so the header is added only once; it is not selectable but
        // still takes list position 0.
        if (bookingList.getHeaderViewsCount() < 1) {
            View headerView = View.inflate(this, R.layout.header_bookings, null);
            if (appState.bookings.size() < 1) {
                TextView tvNoBooking = (TextView) headerView.findViewById(R.id.bookingHeaderTitle);
                tvNoBooking.setText(getResources().getString(R.string.noBookingsFound));
            }
            TextView tvInfo = (TextView) headerView.findViewById(R.id.bookingHeaderInfo);
            if (appState.useBarcodes) {
                if (appState.preferQR) {
                    tvInfo.setText(getResources().getString(R.string.selectBookingQR));
                } else {
                    tvInfo.setText(getResources().getString(R.string.selectBookingBarcode));
                }
            } else {
                tvInfo.setText(getResources().getString(R.string.selectBooking));
            }
            bookingList.addHeaderView(headerView, null, false);
        }
        // Sorts the shared list in place, latest show first, because the arguments are compared in
        // reverse: a 21:00 show comes before an 18:00 show on the same day. The click handler
        // indexes this same sorted list, so both stay in step.
        Collections.sort(appState.bookings, new Comparator<Booking>() {
            @Override
            public int compare(final Booking object1, final Booking object2) {
                return AppUtils.parseDateTime(object2.getShowDateTime()).compareTo(AppUtils.parseDateTime(object1.getShowDateTime()));
            }
        });
        BookingAdapter adapter = new BookingAdapter(this, appState.bookings, appState);
        bookingList.setAdapter(adapter);
        bookingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Positions count the header, so position 1 is booking index 0; the bounds check
                // drops any position past the end of the list.
                if (position > 0){
                    position--;
                }
                if (position >= appState.bookings.size()){
                    return;
                }
                Booking clickedBooking = appState.bookings.get(position);
                if (clickedBooking != null) {
                    openBookingDetail(clickedBooking);
                }
            }
        });
    }

    private void setupNavBar() {
        TextView tvHeadingText = (TextView) findViewById(R.id.bookingListNavBarText);
        ImageView navLogo = (ImageView) findViewById(R.id.bookingListNavBarImage);
        AppUtils.showLogo(navLogo, tvHeadingText, appState, this);
    }

    private void reloadBookings() {
        populateBookingList();
    }

    public void CloseDialog(View v) {
        appState.pendingBooking = null;
        dismissDialog();
    }

    /**
     * Needs pendingBooking to be non-null, which holds only until CloseDialog or a cancel clears
     * it.
     */
    public void SaveBooking(View v) {
        appState.pendingBooking.addToCalendar(appState, this);
    }

    public void ShareBooking(View v) {
        appState.pendingBooking.shareBooking(appState, this);
    }

    public void clickBack(View v) {
        onBackPressed();
    }

    public void clickRefresh(View v) {
    }

    /**
     * Starts MainPage with FLAG_ACTIVITY_CLEAR_TOP, which clears the activities above an existing
     * MainPage in the task, instead of finishing this one.
     */
    @Override
    public void onBackPressed() {
        Intent mainPageIntent = new Intent(this, MainPage.class);
        mainPageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainPageIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bookinglist);

        appState = AppStore.getInstance(this);
        Booking justBooked = appState.pendingBooking;
        if (justBooked != null) {
            // savedInstanceState is null only on a fresh start, and that decides whether the email
            // is sent.
            showBookingConfirmation(justBooked, savedInstanceState == null);
        }
        setupNavBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        appState = AppStore.getInstance(this);
        // The list is looked up and rebuilt on each resume, after appState is refreshed, because
        // populateBookingList reads both.
        bookingList = (ListView) findViewById(R.id.bookingsList);
        reloadBookings();
    }

    @Override
    protected void onDestroy() {
        // Dismissing first keeps the dialog window from outliving the activity.
        dismissDialog();
        super.onDestroy();
    }
}
