/*
 * Shows the booking held in AppStore.selectedBooking under two tabs, a barcode or QR view and a
 * details view, and lets the user delete it, save it to a calendar or share it. onResume looks up
 * every view and then calls populateBooking, which needs them set and goes back at once when no
 * booking is selected. With useBarcodes set the barcode tab opens first; otherwise the details tab
 * opens and the tab buttons are hidden. Deletion takes two steps: removeBooking shows a
 * confirmation dialog, and DeleteBooking removes the booking from the store and returns to the
 * list.
 */
package net.fenvero.patronlegacy.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.AppUtils;
import net.fenvero.patronlegacy.R;
import android.support.v4.content.ContextCompat;

public class BookingsDetail extends Activity {

    TextView auditText;
    LinearLayout barcodeButtonHolder;
    TextView barcodeButton;
    TextView detailsButton;
    TextView barcodeInfo;
    ScrollView barcodeScroller;
    RelativeLayout detailsLayout;
    ImageView barcodeImage;
    TextView completedText;
    TextView detailsText;
    private AppStore appState;
    /**
     * The delete confirmation dialog built by removeBooking; null until then, hence the check in
     * dismissDialog.
     */
    private AlertDialog dialog = null;

    private void dismissDialog() {
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }

    /**
     * back is a drawable resource id and textColour a colour resource id, which ContextCompat
     * resolves to a colour value.
     */
    private void styleTab(TextView btn, int back, int textColour) {
        btn.setBackgroundResource(back);
        btn.setTextColor(ContextCompat.getColor(this, textColour));
    }

    private void setupNavBar() {
        TextView tvHeadingText = (TextView) findViewById(R.id.bookingsDetailNavBarText);
        ImageView navLogo = (ImageView) findViewById(R.id.bookingsDetailNavBarImage);
        AppUtils.showLogo(navLogo, tvHeadingText, appState, this);
    }

    private void populateBooking() {
        // With nothing selected there is nothing to show, and every view below reads
        // selectedBooking, so the screen returns instead.
        if (appState.selectedBooking == null) {
            clickBack(null);
        } else {
            String audit;
            if (appState.useAltRef) {
                audit = appState.selectedBooking.getAltRef();
            } else {
                audit = appState.selectedBooking.getAudit();
            }
            auditText.setText(audit);
            if (appState.useBarcodes) {
                String barcodeText;
                if (appState.preferQR) {
                    barcodeText = getResources().getString(R.string.showQRCode);
                } else {
                    barcodeText = getResources().getString(R.string.showBarcode);
                }
                barcodeButton.setText(barcodeText);
                // The tab handlers ignore their View argument; passing the button only satisfies
                // the signature.
                clickBarcodeTab(barcodeButton);
            } else {
                clickDetailsTab(detailsButton);
            }
        }
    }

    private void showBarcodeView() {
        barcodeScroller.setVisibility(View.VISIBLE);
        detailsLayout.setVisibility(View.GONE);
        loadBarcode();
    }

    private void showDetailsView() {
        detailsLayout.setVisibility(View.VISIBLE);
        barcodeScroller.setVisibility(View.GONE);
        // When barcodes are off the tab holder is hidden, leaving the details view as the only
        // one.
        AppUtils.setVisible(barcodeButtonHolder, appState.useBarcodes);
        completedText.setText(appState.selectedBooking.getBookingDateTime());
        detailsText.setText(appState.selectedBooking.getBookingInfo());
    }

    private void loadBarcode() {
        int barcodeSize;
        // A QR code is 200 density-independent pixels wide, e.g. 400 px at density 2.0, and the
        // image width is set to match; requestLayout makes the changed LayoutParams take effect. A
        // linear barcode uses the screen width less 40 dp, e.g. 1080 - 80 = 1000 px at density
        // 2.0.
        if (appState.preferQR) {
            barcodeSize = Math.round(200 * appState.density);
            barcodeImage.getLayoutParams().width = barcodeSize;
            barcodeImage.requestLayout();
        } else {
            barcodeSize = getResources().getDisplayMetrics().widthPixels - Math.round(40 * appState.density);
        }
        // The image encodes getReference, which is a separate value from the audit or alternative
        // reference shown as text.
        AppUtils.showBarcode(appState.selectedBooking.getReference(), barcodeImage, appState.preferQR, barcodeSize);
        barcodeInfo.setText(appState.selectedBooking.getVenueSummary());
    }

    public void CloseDialog(View v) {
        dismissDialog();
    }

    /**
     * Removes the booking from the store, closes the confirmation dialog and goes back; the list
     * screen rebuilds itself in onResume, so the deleted booking no longer appears.
     */
    public void DeleteBooking(View v) {
        appState.removeSelectedBooking(this);
        dismissDialog();
        clickBack(null);
    }

    public void SaveBooking(View v) {
        appState.selectedBooking.addToCalendar(appState, this);
    }

    public void ShareBooking(View v) {
        appState.selectedBooking.shareBooking(appState, this);
    }

    public void clickBack(View v) {
        onBackPressed();
    }

    public void clickBarcodeTab(View v) {
        // The active tab gets the prifill background with seccolor text and the other tab the
        // secfill background with pricolor text; clickDetailsTab applies the same pair the other
        // way round.
        styleTab(barcodeButton, R.drawable.buttonback_prifill, R.color.seccolor);
        styleTab(detailsButton, R.drawable.buttonback_secfill, R.color.pricolor);
        showBarcodeView();
    }

    public void clickDetailsTab(View v) {
        styleTab(detailsButton, R.drawable.buttonback_prifill, R.color.seccolor);
        styleTab(barcodeButton, R.drawable.buttonback_secfill, R.color.pricolor);
        showDetailsView();
    }

    public void clickRefresh(View v) {
    }

    @Override
    public void onBackPressed() {
        // The default behaviour finishes this activity and returns to the screen below it, which
        // for a booking opened from the list is BookingList.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bookingsdetail);

        appState = AppStore.getInstance(this);
        setupNavBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are looked up on every resume, before populateBooking, which needs all of them.
        appState = AppStore.getInstance(this);
        auditText = (TextView) findViewById(R.id.bookingsDetailbookingAudit);
        barcodeButtonHolder = (LinearLayout) findViewById(R.id.bookingsDetailBarcodeButtonHolder);
        barcodeButton = (TextView) findViewById(R.id.bookingsDetailBarcodeButton);
        detailsButton = (TextView) findViewById(R.id.bookingsDetailDetailsButton);
        barcodeInfo = (TextView) findViewById(R.id.bookingsDetailBarcodeInfo);
        barcodeScroller = (ScrollView) findViewById(R.id.bookingsDetailBarcodeLayout);
        detailsLayout = (RelativeLayout) findViewById(R.id.bookingsDetailDetailsLayout);
        barcodeImage = (ImageView) findViewById(R.id.bookingsDetailBarcodeImage);
        completedText = (TextView) findViewById(R.id.bookingsDetailBookingCompleted);
        detailsText = (TextView) findViewById(R.id.bookingsDetailBookingDetails);
        populateBooking();
    }

    public void removeBooking(View view) {
        String ref;
        // The same useAltRef choice as the auditText field, so the dialog names the reference the
        // user already sees.
        if (appState.useAltRef) {
            ref = appState.selectedBooking.getAltRef();
        } else {
            ref = appState.selectedBooking.getAudit();
        }
        // The reference sits between two strings with one space before it, e.g. start + " A12" +
        // end.
        String message = getResources().getString(R.string.areYouSureYouStart) + " " + ref + getResources().getString(R.string.areYouSureYouEnd);
        dialog = AppUtils.createDialog(getResources().getString(R.string.confirmDelete), message, R.layout.dialog_deletebooking, this);
        dialog.show();
    }
}
