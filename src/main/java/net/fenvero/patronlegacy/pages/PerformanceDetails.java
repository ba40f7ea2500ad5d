/*
 * Shows one performance's details and ticket types, lets the user pick ticket counts and an
 * optional loyalty card, and then reserves seats before moving on to booking or seat selection.
 * onResume binds the views and calls loadData, which either asks the API for performance data or
 * fills the list from data already held in the shared AppStore. The three API calls (performance
 * info, loyalty lookup and seat reservation) follow one pattern: check the network, show the
 * loading panel, build an ApiRequest, and pass the JSON result as a string to a handler that reads
 * its "admitOne" object. Ticket changes all go through refreshTickets, which recomputes the
 * selected performance's totals and redraws the list and the price summary. The selected
 * performance, the loyalty card state and the site settings live in appState, and the dialog field
 * holds the most recently shown dialog.
 */
package net.fenvero.patronlegacy.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Locale;

import net.fenvero.patronlegacy.ApiRequest;
import net.fenvero.patronlegacy.AnimRes;
import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.AppUtils;
import net.fenvero.patronlegacy.ColorRes;
import net.fenvero.patronlegacy.DrawableIds;
import net.fenvero.patronlegacy.LayoutIds;
import net.fenvero.patronlegacy.PatronLegacyResourceIds;
import net.fenvero.patronlegacy.RatingData;
import net.fenvero.patronlegacy.ViewIds;
import net.fenvero.patronlegacy.adapter.TicketAdapter;
import net.fenvero.patronlegacy.booking.BookingParser;
import net.fenvero.patronlegacy.booking.PerformanceLink;
import net.fenvero.patronlegacy.booking.TicketType2;

import org.json.JSONException;
import org.json.JSONObject;

public class PerformanceDetails extends Activity {

    /**
     * Shared AppStore instance, fetched again in both onCreate and onResume; nearly every method
     * reads the selected performance, loyalty fields or site settings from it.
     */
    private AppStore appState;

    /**
     * This view and the other layout views below are looked up in onResume, so they are null until
     * the first onResume has run.
     */
    ExpandableListView ticketList;

    LinearLayout unavailableBlock;
    TextView ticketMessage;

    LinearLayout loadingLayout;
    ImageView loadingImage;
    TextView loadingTitle;

    Animation loadingAnimation;

    /**
     * Each show method overwrites this field, so dismissDialog can only close the most recently
     * created dialog.
     */
    AlertDialog dialog = null;

    RelativeLayout pricingBox;

    TextView summaryButton;
    TextView summaryPrice;
    TextView summaryBookingFee;
    TextView summaryTicketCount;

    /**
     * Assigned only when clickMemberButton inflates the loyalty dialog; SaveBarcode reads its
     * text, so it relies on that dialog having been opened first.
     */
    private EditText loyaltyEdit;

    /**
     * Trimmed card number taken in SaveBarcode; it is sent as the "loy" parameter and becomes
     * appState.loyaltySetting once the server accepts it.
     */
    private String loyaltyInput = "";

    /**
     * Number of loyalty-scheme tickets added so far; PlusClick and MinusClick keep it in step,
     * populateTickets resets it to 0, and PlusClick compares it with appState.loyaltyTickets.
     */
    private int selectedLoyaltyCount = 0;

    // Loyalty validation
    private Boolean matchesLoyaltyCard(String[] validCodes) {
        // No code can match unless appState.resultEmpty is true, which handleLoyaltyResponse
        // treats as an accepted card; after that the check is an exact, case-sensitive comparison,
        // so codes {"A","B"} with loyaltyCode "B" give true and an empty array gives false.
        if (!appState.resultEmpty)
            return false;

        for (String thisCode : validCodes) {
            if (thisCode.equals(appState.loyaltyCode ))
                return true;
        }

        return false;
    }

    // UI
    private void showConnectionError() {
        // The loading panel is hidden first, so the pricing box and ticket list come back behind
        // the error dialog rather than staying hidden under a spinner.
        hideLoading();
        dialog = AppUtils.createDialog(getResources().getString(PatronLegacyResourceIds.errorGettingData), getResources().getString(PatronLegacyResourceIds.youRequireInternetEvent), LayoutIds.dialog_back, this);
        dialog.show();
    }
    private void showDialog(String title, String message) {
        dialog = AppUtils.createDialog(title, message, LayoutIds.dialog_close, this);
        dialog.show();
    }
    private void dismissDialog() {
        // No dialog exists until one has been shown, hence the null check.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void showLoading(String message) {
        // Only acts while the panel is hidden, so a second call during a load neither restarts the
        // animation nor replaces the first message.
        if (loadingLayout.getVisibility() == View.GONE) {
            pricingBox.setVisibility(View.GONE);
            ticketList.setVisibility(View.GONE);
            loadingTitle.setText(message);
            loadingLayout.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(loadingAnimation);
        }
    }
    /**
     * Unconditionally shows the ticket list again, so any later choice to hide it, as in
     * populateTickets, must come after this call.
     */
    private void hideLoading() {
        loadingImage.clearAnimation();
        loadingLayout.setVisibility(View.GONE);
        pricingBox.setVisibility(View.VISIBLE);
        ticketList.setVisibility(View.VISIBLE);
    }

    private void showSaveError() {
        // Builds the length text for the #LOYALTYLENGTH# placeholder; with loyaltyLength 10 and
        // loyaltySecLength 12 it becomes "10/12", and a secondary length of -1 leaves just "10".
        String saveLength = Integer.toString(appState.loyaltyLength);
        if (appState.loyaltySecLength > -1)
        {
            saveLength += "/" + Integer.toString(appState.loyaltySecLength);
        }
        dialog = AppUtils.createDialog(getResources().getString(PatronLegacyResourceIds.saveError), appState.loyaltyName + " " + getResources().getString(PatronLegacyResourceIds.numberInvalid).replace("#LOYALTYLENGTH#", saveLength), LayoutIds.dialog_close, this);
        dialog.show();
    }
    private void showErrorDialog(String title, String text) {
        // Unlike showDialog, this hides the loading panel first, which is what the loyalty errors
        // need after validateCard has shown it.
        hideLoading();
        dialog = AppUtils.createDialog(title, text, LayoutIds.dialog_close, this);
        dialog.show();
    }
    private void showValidationError() {
        // The site short name is appended before #LOYALTYCARD# is replaced, so the placeholder may
        // sit in the resource text only.
        String message = getResources().getString(PatronLegacyResourceIds.unableToValidate) + " " + appState.getSiteShortName();
        message = message.replace("#LOYALTYCARD#", appState.loyaltyName);
        showErrorDialog(getResources().getString(PatronLegacyResourceIds.validationError), message);
    }
    private void showReserveError() {
        showDialog(getResources().getString(PatronLegacyResourceIds.reservationError), getResources().getString(PatronLegacyResourceIds.unableToReserveSeats));
    }

    // PerformanceParser

    private void loadPerformance() {
        // Network availability is rechecked on each load and stored back in appState.
        appState.networkAvailable = AppUtils.isNetworkAvailable(getApplicationContext());

        if (appState.networkAvailable) {
            showLoading(getResources().getString(PatronLegacyResourceIds.loadingPerformance));
            ApiRequest myRequest = new ApiRequest(appState.getApiUrl(), 10000, appState);

            // "s" is the site code, "p" the performance code and "f" selects the API function;
            // "nocache" gets a fresh timestamp so repeated requests differ.
            myRequest.putParam("s", appState.getSiteCode());
            myRequest.putParam("p", appState.selectedPerformance.getCode());
            myRequest.putParam("f", "performanceInfo");

            // The platform value comes from RatingData.toCode applied to whether this is an Amazon
            // build.
            myRequest.putParam("platform", RatingData.toCode(appState.isAmazonBuild()));
            myRequest.putParam("nocache", AppUtils.currentTimestamp());
            myRequest.putParam("returnType", "json");

            myRequest.setStatusListener(performanceErrorListener);
            myRequest.setResultListener(performanceResponseListener);

            myRequest.startRequest();
        } else {
            showConnectionError();
        }
    }
    private ApiRequest.StatusListener performanceErrorListener = new ApiRequest.StatusListener() {

        // Every status callback counts as a connection failure, whatever isError says.
        @Override
        public void onStatus(String statusText, Boolean isError) {
            System.out.print(statusText);
            showConnectionError();
        }
    };
    private ApiRequest.ResultListener performanceResponseListener = new ApiRequest.ResultListener() {

        @Override
        public void onParsed(JSONObject root) {
            // A null root means nothing could be parsed; otherwise the object is turned back into
            // a string and parsed again in the handler.
            if (root != null) {
                handlePerformanceResponse(root.toString());

            } else {
                showConnectionError();
            }
        }
    };
    private void handlePerformanceResponse(String resultXml) {

        JSONObject xmlRoot = null;

        // Only a non-empty response with a readable "admitOne" object takes the success path and
        // returns early; an empty string or a JSONException both fall through to the connection
        // error.
        if (!resultXml.equals("")) {
            try {
                xmlRoot = new JSONObject(resultXml).getJSONObject("admitOne");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (xmlRoot != null) {

                // Booking data must be parsed before bindSpecialBars and populateTickets, since
                // both read it from selectedPerformance.
                appState.selectedPerformance.parseBookingData(xmlRoot);

                // hideLoading runs before populateTickets so that populateTickets can still hide
                // the list when there are no ticket groups.
                hideLoading();

                bindSpecialBars();
                populateTickets();

                return;
            }
        }
        showConnectionError();
    }

    // LoyaltyParser
    private void validateCard() {
        // The loading panel is shown before the network check; on failure showConnectionError
        // hides it again.
        showLoading(getResources().getString(PatronLegacyResourceIds.checkingCardNumber));

        appState.networkAvailable = AppUtils.isNetworkAvailable(getApplicationContext());

        if (appState.networkAvailable) {
            requestLoyaltyInfo();
        } else {

            showConnectionError();
        }
    }

    private void clearLoyaltyCard() {
        // An empty card number clears the stored loyalty state, then the bars and totals are
        // rebuilt so loyalty prices and captions drop out.
        appState.resetLoyalty(this);
        hideLoading();
        bindSpecialBars();
        refreshTickets();
    }
    private void requestLoyaltyInfo() {
        ApiRequest myRequest = new ApiRequest(appState.getApiUrl(), 10000, appState);

        myRequest.putParam("f", "getLoyaltyInfo");
        myRequest.putParam("s", appState.getSiteCode());

        // The card number sent is the raw trimmed input from SaveBarcode, not the stored
        // loyaltySetting.
        myRequest.putParam("loy", loyaltyInput);

        myRequest.putParam("nocache", AppUtils.currentTimestamp());
        myRequest.putParam("returnType", "json");

        myRequest.setStatusListener(loyaltyErrorListener);
        myRequest.setResultListener(loyaltyResponseListener);

        myRequest.startRequest();
    }
    private ApiRequest.StatusListener loyaltyErrorListener = new ApiRequest.StatusListener() {

        @Override
        public void onStatus(String statusText, Boolean isError) {
            System.out.print(statusText);
            showConnectionError();
        }
    };
    private ApiRequest.ResultListener loyaltyResponseListener = new ApiRequest.ResultListener() {

        @Override
        public void onParsed(JSONObject root) {
            if (root != null) {
                handleLoyaltyResponse(root.toString());

            } else {
                showConnectionError();
            }
        }
    };
    private void handleLoyaltyResponse(String resultXml) {

        JSONObject xmlRoot = null;

        // Failures split in two: an empty response is a connection error, while unreadable JSON or
        // a missing "admitOne" or "customer" object is a validation error.
        if (resultXml.equals("")) {
            showConnectionError();
        } else {
            try {
                xmlRoot = new JSONObject(resultXml).getJSONObject("admitOne");
            } catch (JSONException e) {
                e.printStackTrace();
                showValidationError();
                return;
            }

            if (xmlRoot != null) {
                JSONObject xmlCustomer = xmlRoot.optJSONObject("customer");

                if (xmlCustomer != null) {

                    // Parse result into current loyalty
                    appState.parseResult(xmlCustomer);

                    // parseResult sets resultEmpty and resultText; when resultEmpty is true the
                    // card is accepted, stored and saved, and totals are recalculated, otherwise
                    // the server's resultText is shown.
                    if (appState.resultEmpty) {
                        appState.loyaltySetting = loyaltyInput;

                        appState.saveLoyalty(this);

                        hideLoading();
                        bindSpecialBars();
                        refreshTickets();
                    } else {

                        showErrorDialog(getResources().getString(PatronLegacyResourceIds.validationError), appState.resultText);
                    }

                } else {
                    showValidationError();
                }
            } else {
                showValidationError();
            }
        }
    }

    // ReservationParser
    private void reserveSeats() {

        // With no network this reports a reservation error instead of a connection error, and the
        // loading panel is never shown.
        appState.networkAvailable = AppUtils.isNetworkAvailable(getApplicationContext());

        if (appState.networkAvailable) {
            // start getting data
            showLoading(getResources().getString(PatronLegacyResourceIds.reservingSeats));

            ApiRequest myRequest = new ApiRequest(appState.getApiUrl(), 10000, appState);

            myRequest.putParam("s", appState.getSiteCode());
            myRequest.putParam("p", appState.selectedPerformance.getCode());
            // "st" is the seat group every selected ticket shares and "q" is the total ticket
            // quantity, so all tickets are reserved in one group.
            myRequest.putParam("st", appState.selectedPerformance.selectedGroup);
            myRequest.putParam("q", Integer.toString(appState.selectedPerformance.ticketsTotal));

            myRequest.putParam("c", appState.getCircuitCode());

            myRequest.putParam("f", "reserveSeats");
            myRequest.putParam("v", "6");
            myRequest.putParam("nocache", AppUtils.currentTimestamp());
            myRequest.putParam("returnType", "json");

            myRequest.setStatusListener(reserveErrorListener);
            myRequest.setResultListener(reserveResponseListener);

            myRequest.startRequest();
        } else {
            showReserveError();
        }

    }
    /**
     * Reservation failures use showDialog, which leaves the loading panel up; CloseDialog hides it
     * when the dialog is dismissed.
     */
    private ApiRequest.StatusListener reserveErrorListener = new ApiRequest.StatusListener() {

        @Override
        public void onStatus(String statusText, Boolean isError) {
            System.out.print(statusText);
            showDialog(getResources().getString(PatronLegacyResourceIds.reservationError), getResources().getString(PatronLegacyResourceIds.unableToReserveSeats));
        }
    };
    private ApiRequest.ResultListener reserveResponseListener = new ApiRequest.ResultListener() {

        @Override
        public void onParsed(JSONObject root) {
            if (root != null) {
                handleReservationResponse(root.toString());
            } else {
                showDialog(getResources().getString(PatronLegacyResourceIds.reservationError), getResources().getString(PatronLegacyResourceIds.unableToReserveSeats));
            }
        }
    };
    private void handleReservationResponse(String resultXml) {

        JSONObject xmlRoot = null;
        if (!resultXml.equals("")) {

            try {
                xmlRoot = new JSONObject(resultXml).getJSONObject("admitOne");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (xmlRoot != null) {
                // An empty resultText means success: seat data is parsed and the next screen
                // opens; any other text is the server's reason and is shown as is.
                String resultText = BookingParser.optText(xmlRoot, "resultText", "");

                if (resultText.equals("")) {
                    // Push parsed session data back into session object and open next screen
                    appState.selectedPerformance.parseSeatData(xmlRoot);
                    hideLoading();
                    openNextScreen();
                } else {
                    showDialog(getResources().getString(PatronLegacyResourceIds.reservationError), resultText);
                }

                // Both outcomes return here, so showReserveError is only reached for an empty or
                // unreadable response.
                return;
            }
        }

        showReserveError();
    }

    private void openNextScreen() {
        // If not reserved then go to basic booking details active, if reserved then go to seat plan
        Intent newPage;
        // This activity stays underneath the new one, so coming back runs onResume and loadData
        // again, which calls releaseSeats.
        if (!appState.selectedPerformance.getReserved()) {
            newPage = new Intent(this, BookingDetails.class);
        } else {
            newPage = new Intent(this, SeatPlan.class);
        }

        startActivity(newPage);
    }

    private void populateTickets() {

        // With at least one group a new TicketAdapter is attached and the loyalty counter restarts
        // at 0; with none the unavailable block replaces the list.
        if (appState.selectedPerformance.getTicketGroups().size() > 0) {
            selectedLoyaltyCount = 0;
            unavailableBlock.setVisibility(View.GONE);
            ticketList.setVisibility(View.VISIBLE);

            TicketAdapter listAdapter = new TicketAdapter(this, appState.selectedPerformance.getTicketGroups(), appState);

            ticketList.setAdapter(listAdapter);

        } else {
            unavailableBlock.setVisibility(View.VISIBLE);
            ticketList.setVisibility(View.GONE);
        }

        // Runs in both branches, so the summary and selected group match the current counts even
        // when no tickets are offered.
        refreshTickets();
    }

    private void bindSpecialBars() {

        View specialBar = findViewById(ViewIds.performanceSpecialBar);
        // The special bar is shown only for a non-empty session name, and its text is set under
        // the same condition.
        AppUtils.setVisible(specialBar, !appState.selectedPerformance.getSessionName().equals(""));
        if (!appState.selectedPerformance.getSessionName().equals("")) {
            TextView specialText = (TextView) findViewById(ViewIds.performanceSpecialText);
            specialText.setText(appState.selectedPerformance.getSessionName());
        }

        View threeDeeBar = findViewById(ViewIds.performanceThreeDeeBar);
        AppUtils.setVisible(threeDeeBar, appState.selectedPerformance.getThreeD());

        RelativeLayout loyaltyBar = (RelativeLayout) findViewById(ViewIds.performanceLoyaltyBar);
        // The loyalty bar appears when loyalty removes the booking fee or the performance has
        // restrictions; its caption reads "<name> valid" when resultEmpty is true and "Add your
        // <name>" otherwise.
        if (appState.selectedPerformance.getOmitBookingFeeForLoyalty() || appState.selectedPerformance.getHasRestrictions()) {
            loyaltyBar.setVisibility(View.VISIBLE);

            String loyaltyCaption = appState.loyaltyName + " " + getResources().getString(PatronLegacyResourceIds.valid);

            if (!appState.resultEmpty) {
                loyaltyCaption = getResources().getString(PatronLegacyResourceIds.addYour) + " " + appState.loyaltyName;
            }

            TextView loyaltyText = (TextView) findViewById(ViewIds.performanceLoyaltyText);
            loyaltyText.setText(loyaltyCaption);

        } else {
            loyaltyBar.setVisibility(View.GONE);
        }

        // An empty ticket message hides the message view instead of showing blank text.
        if (appState.selectedPerformance.getTicketMessage().equals("")) {
            ticketMessage.setVisibility(View.GONE);
        } else {
            ticketMessage.setVisibility(View.VISIBLE);
            ticketMessage.setText(appState.selectedPerformance.getTicketMessage());
        }
    }

    private void bindPerformanceInfo() {
        // Bind visuals
        ImageView posterImage = (ImageView) findViewById(ViewIds.performancePosterImage);

        if (appState.pendingShowing.getPosterExists()) {
            // Load image
            String imageUrl = appState.getEventImageUrl() + appState.pendingShowing.getCode() + ".jpg";
            ImageLoader.getInstance().displayImage(imageUrl, posterImage);
        } else {
            posterImage.setImageResource(DrawableIds.downloadholder);
        }

        // The rating drawable is found by name: country "gb" and rating "PG" give "cert_gb_pg";
        // getIdentifier returns 0 when there is no drawable by that name.
        String ratingImageName = "cert_" + appState.countryCode + "_" + appState.pendingShowing.getRating().toLowerCase(Locale.getDefault());
        int imageId = getResources().getIdentifier(ratingImageName, "drawable", getPackageName());

        ImageView perfRating = (ImageView) findViewById(ViewIds.performanceRating);
        perfRating.setImageResource(imageId);

        TextView perfTitle = (TextView) findViewById(ViewIds.performanceTitle);
        perfTitle.setText(appState.pendingShowing.getTitle());

        TextView perfHall = (TextView) findViewById(ViewIds.performanceHall);
        perfHall.setText(appState.selectedPerformance.getHall());

        TextView perfTime = (TextView) findViewById(ViewIds.performanceTime);
        // The same time string is parsed twice, once for the time view and once for the date view.
        perfTime.setText(AppUtils.formatTime(AppUtils.parseDateTime(appState.selectedPerformance.getTime())));

        TextView perfDate = (TextView) findViewById(ViewIds.performanceDate);
        perfDate.setText(AppUtils.formatDate(AppUtils.parseDateTime(appState.selectedPerformance.getTime()), false, appState));

        View perfAccessibility = findViewById(ViewIds.peformanceAcc);
        AppUtils.setVisible(perfAccessibility, appState.selectedPerformance.getHallAccessible());

        bindSpecialBars();
    }

    private void setupNavBar() {
        TextView titleText = (TextView) findViewById(ViewIds.performanceNavBarText);
        ImageView logo = (ImageView) findViewById(ViewIds.performanceNavBarImage);
        AppUtils.showLogo(logo, titleText, appState, this);
    }
    private void updateSummary() {

        // With at least one ticket the button gets its normal look and can be clicked; at zero it
        // gets the sold-out colours and can't be clicked.
        if (appState.selectedPerformance.ticketCount > 0) {
            summaryButton.setBackgroundResource(DrawableIds.buttonback_prifill);
            summaryButton.setTextColor(ContextCompat.getColor(this, ColorRes.seccolor));

            summaryButton.setClickable(true);
        } else {
            summaryButton.setBackgroundColor(ContextCompat.getColor(this, ColorRes.soldoutcolor));
            summaryButton.setTextColor(ContextCompat.getColor(this, ColorRes.textonsold));

            summaryButton.setClickable(false);
        }

        // Price and fee both come from the totals that refreshTickets has just recalculated.
        summaryPrice.setText(AppUtils.formatPrice(appState.selectedPerformance.ticketsPrice, appState));
        String fee = getResources().getString(PatronLegacyResourceIds.bookingFee);
        fee += " " + AppUtils.formatPrice(appState.selectedPerformance.fee, appState);
        summaryBookingFee.setText(fee);

        summaryTicketCount.setText(Integer.toString(appState.selectedPerformance.ticketCount));
    }

    private void loadData() {

        // A cache date of 0 or no selected performance leaves nothing to show, so the screen
        // closes itself through clickBack.
        if (appState.getCacheDate().getTime() == 0) {
            // No data in cache, return back
            clickBack(null);
        } else if (appState.selectedPerformance == null) {
            clickBack(null);
        } else {

            // Seats held by an earlier reservation are released on every load, including when
            // returning from the booking or seat plan screens.
            appState.releaseSeats();

            // Set the correct event type title
            AppUtils.setEventLabel(ViewIds.performanceTitleBarType, ViewIds.performanceTitleBarGlyph,  appState.pendingShowing.getType(), this);
            bindPerformanceInfo();
            // When resetTotals returns true the data is fetched again from the API; otherwise the
            // ticket groups already held are used directly.
            if (appState.selectedPerformance.resetTotals()) {
                loadPerformance();
            } else {
                populateTickets();
            }
        }
    }

    private void refreshTickets() {
        // After the selected group is updated, it is cleared when no tickets remain, so the next
        // PlusClick may choose any seat group.
        appState.selectedPerformance.updateSelectedGroup();
        if (appState.selectedPerformance.ticketCount == 0) {
            appState.selectedPerformance.selectedGroup = "";
        }
        // Totals depend on appState.resultEmpty, so loyalty changes must call this to reprice.
        appState.selectedPerformance.recalculateTotals(appState.resultEmpty);

        // invalidateViews redraws the rows so their counts match the changed ticket objects.
        ticketList.invalidateViews();
        updateSummary();
    }



    // Events
    public void BookNow(View v) {
        // Reservation is only attempted with at least one ticket; otherwise a zero-tickets dialog
        // explains why.
        if (appState.selectedPerformance.ticketCount > 0) {
            reserveSeats();
        } else {
            showDialog(getResources().getString(PatronLegacyResourceIds.zeroTickets), getResources().getString(PatronLegacyResourceIds.youHaveNotSelected));
        }
    }
    public void CloseDialog(View v) {
        dismissDialog();
        // Closes the dialog and, when needed, the loading panel that showDialog leaves visible
        // after reservation errors.
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            hideLoading();
        }
    }
    public void GoToTerms(View v) {
        dismissDialog();
        // An empty terms setting, or an empty URL from buildUrl, means no browser is opened.
        if (!appState.termsUrl.equals("")) {
            String termsUrl = AppUtils.buildUrl(appState.termsUrl, appState.getSiteWebsite(), false);

            if (!termsUrl.equals("")) {
                Intent opentermsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl));
                startActivity(opentermsIntent);
            }
        }
    }

    public void MinusClick(View v) {
        TicketType2 thisItem = (TicketType2) v.getTag();

        // The loyalty counter drops only for a loyalty ticket whose count is still above 0, so
        // tapping minus on an empty row leaves it alone.
        if (thisItem.getSchemeCodes().length > 0 && thisItem.getCount() > 0) {
            selectedLoyaltyCount--;
        }
        thisItem.decrement();

        refreshTickets();
    }
    public void PlusClick(View v) {

        String alertTitle = "";
        String alertText = "";

        // Checks in order: ticket limit, mixed seat groups, loyalty limit, card match, then a
        // plain increment. With a maximum of 10 and 10 chosen, the limit dialog shows; with group
        // "A" chosen, adding a "B" ticket gives the mixed-seating dialog.
        if (appState.selectedPerformance.ticketCount < appState.selectedPerformance.getMaxTickets()) {
            TicketType2 thisItem = (TicketType2) v.getTag();

            if (!thisItem.getSeatCode().equals(appState.selectedPerformance.selectedGroup) && !appState.selectedPerformance.selectedGroup.equals("")) {
                alertTitle = getResources().getString(PatronLegacyResourceIds.mixedSeating);
                alertText = getResources().getString(PatronLegacyResourceIds.youCannotMixDifferent);
            } else if (thisItem.getSchemeCodes().length > 0) {
                // This ticket is a loyalty ticket
                if (selectedLoyaltyCount >= appState.loyaltyTickets) {
                    // Loyalty limit reached
                    alertTitle = appState.loyaltyName;
                    alertText = getResources().getString(PatronLegacyResourceIds.youCanOnlyAddOne);
                    alertText = alertText.replace("#LOYALTYCARD#", appState.loyaltyName);
                    alertText = alertText.replace("#MAX#", Integer.toString(appState.loyaltyTickets));

                    // Show message
                    showDialog(alertTitle, alertText);
                    return;
                } else {
                    // Increment
                    if (matchesLoyaltyCard(thisItem.getSchemeCodes())) {
                        appState.selectedPerformance.selectedGroup = thisItem.getSeatCode();
                        thisItem.increment();
                        selectedLoyaltyCount++;

                        refreshTickets();
                        return;

                    } else {
                        // No loyalty card matched, show message
                        alertTitle = getResources().getString(PatronLegacyResourceIds.validationError);
                        alertText = getResources().getString(PatronLegacyResourceIds.youMustHaveAValid);
                        alertText = alertText.replace("#LOYALTYCARD#", appState.loyaltyName);
                    }
                }
            } else {
                // Increment
                appState.selectedPerformance.selectedGroup = thisItem.getSeatCode();
                thisItem.increment();

                refreshTickets();
                return;
            }
        } else {
            // At ticket limit
            alertTitle = getResources().getString(PatronLegacyResourceIds.ticketLimit);
            // The maximum is placed between the start and end texts, with two spaces before the
            // end text.
            alertText = getResources().getString(PatronLegacyResourceIds.youAreOnlyAbleStart) + " " + Integer.toString(appState.selectedPerformance.getMaxTickets()) + "  " + getResources().getString(PatronLegacyResourceIds.youAreOnlyAbleEnd);
        }

        // Reached only by the branches that set an alert without returning: ticket limit, mixed
        // seating and no matching card.
        showDialog(alertTitle, alertText);
    }
    public void SaveBarcode(View v) {
        // An empty entry clears the card and a code that passes isValidCode is checked with the
        // server; the loyalty dialog is dismissed in every case.
        loyaltyInput = loyaltyEdit.getText().toString().trim();

        // If valid
        if (loyaltyInput.equals("") || appState.isValidCode(loyaltyInput)) {
            dismissDialog();

            if (loyaltyInput.equals("")) {
                clearLoyaltyCard();
            } else {
                validateCard();
            }

        } else {
            dismissDialog();
            showSaveError();
        }
    }
    public void SpecialInfo(View v) {
        // Retrieve the special information
        if (appState.selectedPerformance.getSessionIndex() > -1) {
            // A session index above -1 picks the matching entry in appState.specials; a null entry
            // shows nothing.
            PerformanceLink item = appState.specials.get(appState.selectedPerformance.getSessionIndex());

            if (item != null) {
                String messageTitle = item.getName();
                String messageText = item.getDescription();

                showDialog(messageTitle, messageText);
            }
        }
    }
    public void TermsClick(View v) {
        // Build placeholder text
        String termsText = appState.selectedPerformance.buildBookingFeeText(appState, this);

        String windowTitle;
        int template;

        // The title is the same either way; only the dialog layout changes when a terms URL is
        // set.
        if (appState.termsUrl.equals("")) {
            windowTitle = getResources().getString(PatronLegacyResourceIds.ticketInfo);
            template = LayoutIds.dialog_close;

        } else {
            windowTitle = getResources().getString(PatronLegacyResourceIds.ticketInfo);
            template = LayoutIds.dialog_moreterms;
        }

        dialog = AppUtils.createDialog(windowTitle, termsText, template, this);
        dialog.show();
    }
    public void ThreeDeeClick(View v) {
        showDialog(getResources().getString(PatronLegacyResourceIds.threeDeeFeature), appState.threeDeeInfo);
    }

    public void clickBack(View v) {
        onBackPressed();
    }
    public void clickMemberButton(View v) {

        // The card dialog opens only while resultEmpty is false; its title and icon say "add" when
        // no card is stored and "edit" when one is.
        if (!appState.resultEmpty) {
            String saveTitle;
            int saveIcon;
            if (appState.loyaltySetting.equals("")) {
                saveTitle = getResources().getString(PatronLegacyResourceIds.addYour) + " " + appState.loyaltyName;
                saveIcon = DrawableIds.cardadd_pri;
            } else {
                saveTitle = getResources().getString(PatronLegacyResourceIds.editYour) + " " + appState.loyaltyName;
                saveIcon = DrawableIds.editcard_pri;
            }

            //Configuring the AlertDialog

            final View dialogView = View.inflate(this, LayoutIds.dialog_loyalty, null);

            ImageView dialogImage = (ImageView) dialogView.findViewById(ViewIds.cardButtonGlyph);
            dialogImage.setImageResource(saveIcon);

            loyaltyEdit = (EditText) dialogView.findViewById(ViewIds.cardLoyaltyEdit);
            // The field is prefilled with the stored card number, so clearing it and saving
            // removes the card through clearLoyaltyCard.
            loyaltyEdit.setText(appState.loyaltySetting);

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(saveTitle);
            alert.setView(dialogView);

            dialog = alert.create();
            dialog.show();

        }
    }
    public void clickRefresh(View v) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.activity_performancedetails);

        appState = AppStore.getInstance(this);

        setupNavBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are looked up here rather than in onCreate, so they are bound before loadData each
        // time the screen resumes.
        appState = AppStore.getInstance(this);

        // Loading
        loadingLayout = (LinearLayout) findViewById(ViewIds.performanceLoadingLayout);
        loadingImage = (ImageView) findViewById(ViewIds.performanceLoadingImage);
        loadingTitle = (TextView) findViewById(ViewIds.performanceLoadingTitle);

        loadingAnimation = AnimationUtils.loadAnimation(getApplicationContext(), AnimRes.rotate);

        // Pricing box
        ticketList = (ExpandableListView) findViewById(ViewIds.performanceTicketList);

        unavailableBlock = (LinearLayout) findViewById(ViewIds.performanceUnavailableBlock);

        ticketMessage = (TextView) findViewById(ViewIds.performanceTicketMessage);

        pricingBox = (RelativeLayout) findViewById(ViewIds.performancePricingBox);

        summaryButton = (TextView) findViewById(ViewIds.performanceSummeryButton);
        summaryPrice = (TextView) findViewById(ViewIds.performanceSummeryPrice);
        summaryBookingFee = (TextView) findViewById(ViewIds.performanceSummeryBookingFee);
        summaryTicketCount = (TextView) findViewById(ViewIds.performanceSummeryTicketCount);

        // Load performance data
        loadData();
    }

}
