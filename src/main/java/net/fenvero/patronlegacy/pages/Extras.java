/*
 * Shows the extras step of a booking for app.selectedPerformance: an optional first extra charge,
 * an age-rating confirmation and a terms agreement, each shown only when the performance has one.
 * Views are bound in onResume, and initScreen then either leaves the screen or draws all three
 * sections from the shared AppStore. Next validates the ticks, then sends a checkStatus request
 * for the booking handle; if the reply holds a non-empty admitOne handle, BookingConfirmation
 * opens. The finished flag ties navigation to onPause: unless it has been set, leaving the screen
 * releases the held seats through the AppStore.
 */
package net.fenvero.patronlegacy.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.fenvero.patronlegacy.AnimRes;
import net.fenvero.patronlegacy.ApiRequest;
import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.AppUtils;
import net.fenvero.patronlegacy.DrawableIds;
import net.fenvero.patronlegacy.LayoutIds;
import net.fenvero.patronlegacy.PatronLegacyResourceIds;
import net.fenvero.patronlegacy.ViewIds;
import net.fenvero.patronlegacy.booking.BookingParser;
import net.fenvero.patronlegacy.booking.TicketType;

import org.json.JSONException;
import org.json.JSONObject;

public class Extras extends Activity {

    //layout
    RelativeLayout webArea;
    /**
     * View fields stay null until the first onResume binds them, so handlers and refresh methods
     * must not run before that.
     */
    ImageView saveTick;
    WebView webView;
    LinearLayout loadingLayout;
    ImageView loadingImage;
    TextView loadingTitle;
    Animation rotateAnimation;

    RelativeLayout chargeHolder;
    TextView chargeTitle;
    TextView chargeCopy;
    TextView chargeUrl;
    ImageView chargeCheck;
    View ageGateDivider;
    RelativeLayout ageGateHolder;
    TextView ageGateCopy;
    ImageView ageGateCheck;
    View termsDivider;
    RelativeLayout termsHolder;
    ImageView termsTick;
    ScrollView contentScroll;
    LinearLayout buttonsBox;
    //instance
    AlertDialog dialog = null;
    private AppStore app;
    /**
     * Starts ticked, so booking settings are saved on Next unless the user unticks save.
     */
    private Boolean saveChecked = true;
    private Boolean ageGateChecked = false;
    private Boolean termsChecked = false;
    /**
     * Set before moving on or going back; while it is false, onPause releases the seats.
     */
    private Boolean finished = false;

    //webrequest
    private ApiRequest.StatusListener infoListener = new ApiRequest.StatusListener() {
        // Any status callback, whatever isError says, hides loading and shows the connection error
        // dialog.
        public void onStatus(String statusText, Boolean isError) {
            System.out.print(statusText);
            showConnectionError();
        }
    };
    /**
     * A null parse result counts as a connection failure; otherwise the object goes to
     * handleTicketResponse as a string and is parsed again there.
     */
    private ApiRequest.ResultListener responseListener = new ApiRequest.ResultListener() {
        public void onParsed(JSONObject response) {
            if (response != null) {
                handleTicketResponse(response.toString());
            } else {
                showConnectionError();
            }

        }
    };

    /**
     * Three cases end in the processing error dialog: an empty string, a JSONException (which
     * getJSONObject throws when "admitOne" is missing), or an empty "handle".
     */
    private void handleTicketResponse(String strResponse) {
        JSONObject jsonResponse;
        if (!strResponse.equals("")) {
            try {
                jsonResponse = new JSONObject(strResponse);
                JSONObject admitOne = jsonResponse.getJSONObject("admitOne");
                String handle = "";
                if (admitOne != null) {
                    handle = BookingParser.optText(admitOne, "handle", "");
                }

                // A non-empty handle is the only success case, and the early return skips the
                // processing error below.
                if (!handle.equals("")) {
                    //all good!
                    hideLoading();
                    // Must be set before startActivity, because the onPause that follows would
                    // otherwise release the seats of the booking being confirmed.
                    finished = true; //don't update, next screen.
                    Intent intent = new Intent(this, BookingConfirmation.class);
                    startActivity(intent);
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        showProcessingError();

    }

    private void showErrorDialog(String title, String message) {
        dialog = AppUtils.createDialog(title, message,
                LayoutIds.dialog_close, this);
        dialog.show();
    }

    /**
     * Blue means ticked and grey means unticked; the age-gate, terms and save ticks all use this
     * helper.
     */
    private void setCheckIcon(boolean checked, ImageView check) {
        if (checked) {
            check.setImageResource(DrawableIds.checkblue);
        } else {
            check.setImageResource(DrawableIds.checkgrey);
        }
    }

    /**
     * Uses the dialog_back layout, unlike the dialog_close layout used by showErrorDialog.
     */
    private void showConnectionError() {
        hideLoading();

        dialog = AppUtils.createDialog(
                getResources().getString(PatronLegacyResourceIds.errorGettingData), getResources().getString(
                        PatronLegacyResourceIds.youRequireInternetEvent), LayoutIds.dialog_back, this);

        dialog.show();
    }

    private void showLoading(String message) {
        // Only acts while loading is hidden, so a second call neither changes the message nor
        // restarts the spinner.
        if (loadingLayout.getVisibility() == View.GONE) {
            buttonsBox.setVisibility(View.GONE);
            contentScroll.setVisibility(View.GONE);
            loadingTitle.setText(message);
            loadingLayout.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(rotateAnimation);
        }
    }

    private void requestTicketStatus() {

        //check the status of the current booking handle
        app.networkAvailable = AppUtils.isNetworkAvailable(getApplicationContext());
        // With no network, the processing error is shown rather than the connection error, and no
        // request is made.
        if (app.networkAvailable) {
            // The request carries the site code, the performance handle and a current timestamp
            // under "nocache", and both listeners are attached before startRequest.
            ApiRequest req = new ApiRequest(app.getApiUrl(), 10000, app);
            req.putParam("s", app.getSiteCode());
            req.putParam("hdl", app.selectedPerformance.getHandle());
            req.putParam("f", "checkStatus");
            req.putParam("nocache", AppUtils.currentTimestamp());
            req.putParam("returnType", "json");

            req.setStatusListener(infoListener);
            req.setResultListener(responseListener);
            req.startRequest();
        } else {
            showProcessingError();
        }
    }

    private void openWebUrl(String url) {
        //show our webview
        webArea.setVisibility(View.VISIBLE);
        // The web area covers the screen until CloseWebView hides it; the loaded page is not reset
        // here.
        webView.loadUrl(url);
    }

    private void showProcessingError() {
        hideLoading();

        showErrorDialog(getResources().getString(PatronLegacyResourceIds.processingError), getResources()
                .getString(PatronLegacyResourceIds.unableToCheckTicket));
    }

    /**
     * Also hides the spinner if it is still showing, so closing an error dialog brings back the
     * buttons and content.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            hideLoading();
        }
    }

    private void hideLoading() {
        loadingImage.clearAnimation();
        loadingLayout.setVisibility(View.GONE);
        buttonsBox.setVisibility(View.VISIBLE);
        contentScroll.setVisibility(View.VISIBLE);
    }

    /**
     * The divider and holder follow hasRatingInfo together, and the tick is redrawn from
     * ageGateChecked, so a tick set earlier survives later refreshes.
     */
    private void refreshAgeGate() {
        AppUtils.setVisible(ageGateDivider, app.selectedPerformance.hasRatingInfo());
        AppUtils.setVisible(ageGateHolder, app.selectedPerformance.hasRatingInfo());
        if (app.selectedPerformance.hasRatingInfo()) {
            setCheckIcon(ageGateChecked, ageGateCheck);
            //set the copy
            ageGateCopy.setText(app.selectedPerformance.getRatingWarning());
        }
    }

    /**
     * Only the performance's first charge is shown; with none, the whole charge section is hidden.
     */
    private void refreshCharge() {
        TicketType tickType = app.selectedPerformance.getFirstCharge();
        if (tickType != null) {
            chargeHolder.setVisibility(View.VISIBLE);
            tickType.bindViews(chargeTitle, chargeCopy, chargeUrl);
            // The TicketType is stored as the tag of chargeCheck, and ChargeClick reads it back
            // from the clicked view to toggle it.
            chargeCheck.setTag(tickType);
            updateChargeCheck(tickType.isSelected());
        } else {
            chargeHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Called from initScreen on each resume, so every section is redrawn from current state.
     */
    private void refreshState() {
        //show the relevant settings
        refreshCharge();
        refreshAgeGate();
        refreshTerms();
    }

    private void refreshTerms() {
        AppUtils.setVisible(termsHolder, app.selectedPerformance.hasAgreeTerms());
        AppUtils.setVisible(termsDivider, app.selectedPerformance.hasAgreeTerms());
        if (app.selectedPerformance.hasAgreeTerms()) {
            setCheckIcon(termsChecked, termsTick);
        }
    }

    private void setupNavBar() {
        TextView title = (TextView) findViewById(ViewIds.extrasNavBarText);
        ImageView navbarImage = (ImageView) findViewById(ViewIds.extrasNavBarImage);
        AppUtils.showLogo(navbarImage, title, app, this);
    }

    /**
     * Each guard leaves through clickBack, which sets finished, so leaving this way does not
     * release seats in onPause.
     */
    private void initScreen() {
        if (app.getCacheDate().getTime() == 0) {
            clickBack(null);
            return;
        }
        // Checked before the handle guard below, which calls getHandle on selectedPerformance.
        if (app.selectedPerformance == null) {
            clickBack(null);
            return;
        }
        if (app.selectedPerformance.getHandle().equals("")) {
            clickBack(null);
            return;
        }

        // The event label comes from app.pendingShowing, not from selectedPerformance.
        AppUtils.setEventLabel(ViewIds.extrasTitleBarType, ViewIds.extrasTitleBarGlyph, app.pendingShowing.getType(),
                this);

        refreshState();

    }

    public void AgeGateClick(View v) {
        ageGateChecked = !ageGateChecked;
        setCheckIcon(ageGateChecked, ageGateCheck);
    }

    /**
     * An empty rating-terms URL does nothing; otherwise the web area opens on it.
     */
    public void AgeGateMoreInfo(View v) {
        if (!app.selectedPerformance.getRatingTerms().equals("")) {
            openWebUrl(app.selectedPerformance.getRatingTerms());
        }

    }

    public void AgreeTermsClick(View v) {
        termsChecked = !termsChecked;
        setCheckIcon(termsChecked, termsTick);
    }

    public void CancelClick(View v) {
        dialog = AppUtils.createDialog(getResources().getString(PatronLegacyResourceIds.cancelTickets),
                getResources().getString(PatronLegacyResourceIds.wouldYouLikeToCancel),
                LayoutIds.dialog_canceltickets, this);
        dialog.show();
    }

    /**
     * Releases seats directly, then goes back; going back sets finished, so onPause does not
     * release them a second time.
     */
    public void CancelTickets(View v) {
        app.releaseSeats();
        clickBack(v);
    }

    /**
     * Does nothing unless the clicked view's tag is a TicketType (null tag means no effect), and
     * the tick shows the toggled selection.
     */
    public void ChargeClick(View v) {
        //toggle the ticket type
        TicketType tickType = (TicketType) v.getTag();
        if (tickType != null) {
            tickType.toggleSelected();
            updateChargeCheck(tickType.isSelected());
        }
    }

    /**
     * Expects a String tag on the clicked view; the URL is built against the site website, and an
     * empty result opens nothing.
     */
    public void ChargeMoreInfo(View v) {
        //get our tag
        String url = (String) v.getTag();
        if (url != null) {
            url = AppUtils.buildUrl(url, app.getSiteWebsite(), false);
            if (!url.equals("")) {
                openWebUrl(url);
            }
        }

    }

    public void CloseDialog(View v) {
        dismissDialog();
    }

    /**
     * Stops any page still loading before hiding the web area.
     */
    public void CloseWebView(View v) {
        webView.stopLoading();
        webArea.setVisibility(View.GONE);
    }

    /**
     * Loading shows before validation; if validation fails it is hidden again and the message
     * appears in an error dialog.
     */
    public void NextClick(View v) {
        showLoading(getResources().getString(PatronLegacyResourceIds.checkingDetails));
        // An empty string means every needed agreement is ticked.
        String message = validateAgreements();
        if (message.equals("")) {
            requestTicketStatus();
        } else {
            hideLoading();
            showErrorDialog(getResources().getString(PatronLegacyResourceIds.processingError), message);
        }
    }

    public void SaveButtonClick(View v) {
        saveChecked = !saveChecked;
        setCheckIcon(saveChecked, saveTick);
    }

    public void ShowPrivacy(View v) {
        if (!app.privacyPolicyUrl.equals("")) {
            openWebUrl(app.privacyPolicyUrl);
        }
    }

    public void ShowTerms(View v) {
        if (!app.selectedPerformance.getAgreeTerms().equals("")) {
            openWebUrl(app.selectedPerformance.getAgreeTerms());
        }
    }

    /**
     * Settings are saved before the checks, so they are saved even when an error message is
     * returned. With both sections present and both unticked, only the age message is returned,
     * because the age check comes first. The marketing analytics event fires only when validation
     * passes.
     */
    public String validateAgreements() {
        if (saveChecked) {
            //our saved booking info
            app.selectedPerformance.saveSettings(this);
        }
        //check our agreements and filled inputs
        if (app.selectedPerformance.hasRatingInfo()) {
            if (!ageGateChecked) {
                return getResources().getString(PatronLegacyResourceIds.pleaseConfirmAge);
            }
        }
        // Reached only if any age gate is ticked or absent.
        if (app.selectedPerformance.hasAgreeTerms()) {
            if (!termsChecked) {
                return getResources().getString(PatronLegacyResourceIds.pleaseAccept);
            }
        }
        //all good, fire analytics
        AppUtils.logAnalyticsEvent(app.marketingStatus, "marketing", app);
        return "";
    }

    public void updateChargeCheck(boolean state) {
        if (state) {
            chargeCheck.setImageResource(DrawableIds.checkblue);
        } else {
            chargeCheck.setImageResource(DrawableIds.checkgrey);
        }

    }

    /**
     * Routed through onBackPressed so that finished is set.
     */
    public void clickBack(View v) {
        onBackPressed();
    }

    public void clickRefresh(View v) {
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed, which finishes the activity and leads to onPause, where
        // the flag stops the seat release.
        finished = true; //we navigating manually
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, since Android rejects window features added after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.activity_extras);
        app = AppStore.getInstance(this);
        setupNavBar();
    }

    @Override
    public void onPause() {
        // Any exit that has not set finished (for example, going to the background) gives the held
        // seats back.
        if (!finished) {
            app.releaseSeats();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The AppStore and every view are fetched again on each resume, before initScreen uses
        // them.
        app = AppStore.getInstance(this);
        //grab our views
        saveTick = (ImageView) findViewById(ViewIds.extrasDetailsSaveTick);
        webArea = (RelativeLayout) findViewById(ViewIds.extrasWebArea);
        webView = (WebView) findViewById(ViewIds.extrasWebView);
        loadingLayout = (LinearLayout) findViewById(ViewIds.extrasLoadingLayout);
        loadingImage = (ImageView) findViewById(ViewIds.extrasLoadingImage);
        loadingTitle = (TextView) findViewById(ViewIds.extrasLoadingTitle);
        rotateAnimation = AnimationUtils.loadAnimation(getApplicationContext(), AnimRes.rotate);

        chargeHolder = (RelativeLayout) findViewById(ViewIds.extrasChargeHolder);
        chargeTitle = (TextView) findViewById(ViewIds.extrasChargeTitle);
        chargeCopy = (TextView) findViewById(ViewIds.extrasChargeCopy);
        chargeUrl = (TextView) findViewById(ViewIds.extrasChargeUrl);
        chargeCheck = (ImageView) findViewById(ViewIds.extrasChargeCheck);
        ageGateDivider = findViewById(ViewIds.extrasAgeGateDivider);
        ageGateHolder = (RelativeLayout) findViewById(ViewIds.extrasAgeGateHolder);
        TextView ageGateTitle = (TextView) findViewById(ViewIds.extrasAgeGateTitle);
        ageGateCopy = (TextView) findViewById(ViewIds.extrasAgeGateCopy);
        ageGateCheck = (ImageView) findViewById(ViewIds.extrasAgeGateCheck);
        termsDivider = findViewById(ViewIds.extrasTermsDivider);
        termsHolder = (RelativeLayout) findViewById(ViewIds.extrasTermsHolder);
        termsTick = (ImageView) findViewById(ViewIds.extrasTermsTick);
        buttonsBox = (LinearLayout) findViewById(ViewIds.extrasButtonsBox);
        contentScroll = (ScrollView) findViewById(ViewIds.extrasMainContent);
        // Runs last because the refresh methods it calls use the views bound above.
        initScreen();
    }

}
