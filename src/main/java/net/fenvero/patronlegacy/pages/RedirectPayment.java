/*
 * Runs a hosted card payment inside a WebView and turns its result into a booking. On each resume
 * it checks the selected performance, then asks the API for a status. If that status carries an
 * admitOne handle, the redirect page is loaded. Page navigations are watched for success and
 * failure pages. On success it requests the payment status and posts the order if an auth code, a
 * payment reference and an OK flag are all present. It then records the booking and opens the
 * booking list. showLoading and showWebView swap the loading panel and the WebView, and each
 * failure shows a dialog with its own numeric code. Shared state lives in the AppStore singleton,
 * notably isBookingLocked, which decides whether the back dialog lets the user leave.
 */
package net.fenvero.patronlegacy.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fenvero.patronlegacy.AnimRes;
import net.fenvero.patronlegacy.ApiRequest;
import net.fenvero.patronlegacy.ApiRequest.ResultListener;
import net.fenvero.patronlegacy.ApiRequest.StatusListener;
import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.AppUtils;
import net.fenvero.patronlegacy.CMP_FontTextViewLight;
import net.fenvero.patronlegacy.LayoutIds;
import net.fenvero.patronlegacy.PatronLegacyResourceIds;
import net.fenvero.patronlegacy.ViewIds;
import net.fenvero.patronlegacy.booking.BookingParser;

import org.json.JSONException;
import org.json.JSONObject;

public class RedirectPayment extends Activity {
    private AppStore appState;
    private AlertDialog dialog = null;
    WebView webView;
    /**
     * URL fragments whose load errors are not reported. An empty array means no error is skipped.
     * It is replaced from the status response's ignoreList and reset by initPayment before a new
     * status check.
     */
    private String[] ignoreUrls = {};
    LinearLayout loadingLayout;
    TextView loadingTitle;
    ImageView loadingImage;
    Animation loadingAnimation;
    CMP_FontTextViewLight cancelText;
    /**
     * Set once the status check has succeeded, just before the redirect page loads. initPayment
     * reads it so a later onResume does not start another status check and reload the payment
     * page.
     */
    private Boolean paymentReady = false;

    /**
     * A network-level failure of the checkStatus request ends in the load-failure dialog with code
     * 2.
     */
    private StatusListener onStatusError = new StatusListener() {
        @Override
        public void onStatus(String message, Boolean failed) {
            System.out.print(message);
            showFailure(2);
        }
    };

    /**
     * A null result gives code 3. Otherwise the object is turned back into a string and parsed
     * again by handleStatusResponse.
     */
    private ResultListener onStatusResult = new ResultListener() {
        @Override
        public void onParsed(JSONObject data) {
            if (data != null) {
                handleStatusResponse(data.toString());
            } else {
                showFailure(3);
            }

        }
    };

    /**
     * Failures of the postOrder request use the processing-failure dialog rather than the
     * load-failure one, here with code 9.
     */
    private StatusListener onOrderError = new StatusListener() {
        @Override
        public void onStatus(String message, Boolean failed) {
            System.out.print(message);
            showProcessingFailure(9);
        }
    };

    private ResultListener onOrderResult = new ResultListener() {
        @Override
        public void onParsed(JSONObject data) {
            if (data != null) {
                handleOrderResponse(data.toString());
            } else {
                showProcessingFailure(10);
            }

        }
    };


    /**
     * Puts the loading panel up first and stores the current network state on appState. When
     * offline no request is made and code 1 is shown. The request carries the site code, the
     * performance handle and the current timestamp as nocache.
     */
    private void startStatusCheck() {
        int TIMEOUT_MILLISEC = 10000;

        showLoading(getResources().getString(PatronLegacyResourceIds.loadingSecurePayment));

        appState.networkAvailable = AppUtils.isNetworkAvailable(getApplicationContext());

        if (!appState.networkAvailable) {
            showFailure(1);
        } else {
            ApiRequest statusRequest = new ApiRequest(appState.getApiUrl(), TIMEOUT_MILLISEC, appState);

            statusRequest.putParam("s", appState.getSiteCode());
            statusRequest.putParam("hdl", appState.selectedPerformance.getHandle());
            statusRequest.putParam("f", "checkStatus");
            statusRequest.putParam("nocache", AppUtils.currentTimestamp());
            statusRequest.putParam("returnType", "json");

            statusRequest.setStatusListener(onStatusError);
            statusRequest.setResultListener(onStatusResult);

            statusRequest.startRequest();
        }

    }

    /**
     * Brings the WebView back and hides the loading panel before the dialog appears, so the
     * spinner does not stay up behind an error.
     */
    private void showFailure(int errorCode) {

        showWebView();
        String title = getResources().getString(PatronLegacyResourceIds.cannotLoadPaymentPage);
        String message = getResources().getString(PatronLegacyResourceIds.weWereUnableToLoadPayment);

        showErrorDialog(title, message, errorCode);
    }

    /**
     * Empty input gives code 4. getJSONObject throws JSONException when admitOne is absent, so a
     * missing key ends in the catch with code 6.
     */
    private void handleStatusResponse(String response) {

        if (response.equals("")) {
            showFailure(4);
            return;
        }

        try {

            JSONObject admitOne = new JSONObject(response).getJSONObject("admitOne");
            if (admitOne != null) {

                String redirectHandle = BookingParser.optText(admitOne, "handle", "");

                // Without a handle the payment page is never loaded and code 7 is shown.
                if (redirectHandle.equals("")) {
                    showFailure(7);
                    return;
                }

                // Comma separated URL fragments whose load errors are not reported
                String ignoreUrlString = BookingParser.optText(admitOne, "ignoreList", "");

                // A value of "a.com,b.com" becomes {"a.com", "b.com"}. Nothing is trimmed, so a
                // space after a comma stays part of the next fragment. An empty value leaves the
                // current array in place.
                if (!ignoreUrlString.isEmpty()) {
                    ignoreUrls = ignoreUrlString.split(",");
                }


                paymentReady = true;

                loadRedirectPage();
            } else {
                showFailure(5);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            showFailure(6);
        }

    }


    /**
     * Offline gives code 8. addPaymentParams receives the auth code, the payment reference and the
     * request itself, so it can add its own parameters. Only the function name, nocache and
     * returnType are set directly here.
     */
    private void submitOrder(String authCode, String paymentRef) {
        showLoading(getResources().getString(PatronLegacyResourceIds.processingOrder));

        int TIMEOUT_MILLISEC = 10000;

        appState.networkAvailable = AppUtils.isNetworkAvailable(getApplicationContext());

        if (!appState.networkAvailable) {
            showProcessingFailure(8);
        } else {
            ApiRequest orderRequest = new ApiRequest(appState.getApiUrl(), TIMEOUT_MILLISEC, appState);

            orderRequest.putParam("f", "postOrder");
            appState.selectedPerformance.addPaymentParams(authCode, paymentRef, orderRequest, appState);
            orderRequest.putParam("nocache", AppUtils.currentTimestamp());
            orderRequest.putParam("returnType", "json");

            orderRequest.setStatusListener(onOrderError);
            orderRequest.setResultListener(onOrderResult);

            orderRequest.startRequest();
        }

    }

    /**
     * Appends the code on a new line, so code 23 reads "...\nError code: 23". The dialog is stored
     * in the field and touching outside it does not close it.
     */
    private void showErrorDialog(String title, String message, int errorCode) {
        message = message + "\nError code: " + errorCode;
        dialog = AppUtils.createCancelableDialog(title, message, LayoutIds.dialog_back, this, false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    /**
     * Always returns true, so the WebView never follows a link on its own. Each URL except the
     * failure page is loaded explicitly through view.loadUrl. A success page is still loaded, and
     * it also starts the payment status request.
     */
    private boolean handleUrlOverride(final WebView view, String url) {

        boolean overriden = false;

        Uri parsedURI = Uri.parse(url);
        Log.e("URL", url);
        if (url.contains("mobilesuccess.php")) {
            requestPaymentStatus();
        } else if (url.contains("mobilefail.php")) {
            // Marking the URL as overridden stops the failure page from loading. The error dialog
            // then stands in for it.
            overriden = true;
            String title = getResources().getString(PatronLegacyResourceIds.errorWhileProcessing);
            String e = parsedURI.getQueryParameter("e");

            // For "mobilefail.php?e=Declined" the message becomes the errorWhileProcessing text
            // followed by " Declined". A missing or empty e leaves just the title.
            String eValue = e != null && !e.equals("") ? title + " " + e : title;
            showErrorDialog(getResources().getString(PatronLegacyResourceIds.paymentError), eValue, 23);
        }

        if (!overriden) {
            view.loadUrl(url);
        }

        return true;
    }

    /**
     * Unlike the other requests, this one does no network check and sends no nocache value.
     */
    private void requestPaymentStatus() {
        int TIMEOUT_MILLISEC = 10000;

        ApiRequest paymentStatus = new ApiRequest(appState.getApiUrl(), TIMEOUT_MILLISEC, appState);

        paymentStatus.putParam("f", "getPaymentStatus");
        paymentStatus.putParam("s", appState.getSiteCode());
        paymentStatus.putParam("hdl", appState.selectedPerformance.getHandle());
        paymentStatus.putParam("returnType", "json");

        paymentStatus.setStatusListener(new StatusListener() {
            @Override
            public void onStatus(String message, Boolean failed) {
                showWebView();
                // The title and message are empty, so the dialog text is only "\nError code: 30".
                showErrorDialog("", "", 30);
            }
        });

        paymentStatus.setResultListener(new ResultListener() {
            @Override
            public void onParsed(JSONObject data) {
                String response = data.toString();

                if (response.equals("")) {
                    showFailure(31);
                    return;
                }

                try {

                    JSONObject admitOne = new JSONObject(response).getJSONObject("admitOne");
                    if (admitOne != null) {

                        String authCode = BookingParser.optText(admitOne, "authCode", "");
                        String paymentRef = BookingParser.optText(admitOne, "paymentRef", "");
                        Boolean success = BookingParser.optFlag(admitOne, "paymentOK", false);

                        // All three values are required. A missing auth code, a missing reference,
                        // or paymentOK being false or absent all give code 32.
                        if (authCode.isEmpty() || paymentRef.isEmpty() || !success) {
                            showFailure(32);
                        } else {
                            showLoading(getResources().getString(PatronLegacyResourceIds.processingOrder));
                            // The lock is cleared before the order is posted, so from this point
                            // the back dialog again offers a Yes button.
                            appState.isBookingLocked = false;
                            submitOrder(authCode, paymentRef);
                        }

                    } else {
                        showFailure(33);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showFailure(34);
                }
            }
        });

        paymentStatus.startRequest();
    }

    private void showProcessingFailure(int errorCode) {
        showWebView();

        String title = getResources().getString(PatronLegacyResourceIds.processingFailed);
        String message = getResources().getString(PatronLegacyResourceIds.weWereUnableToProcess);
        showErrorDialog(title, message, errorCode);
    }

    /**
     * Empty input gives code 11. A missing admitOne throws and gives code 13. An empty audit value
     * gives code 14.
     */
    private void handleOrderResponse(String response) {

        if (response.equals("")) {
            showProcessingFailure(11);
            return;
        }

        try {

            JSONObject admitOne = new JSONObject(response).getJSONObject("admitOne");
            if (admitOne != null) {

                String audit = BookingParser.optText(admitOne, "audit", "");

                if (audit.equals("")) {
                    showProcessingFailure(14);
                } else {

                    String altRef = BookingParser.optText(admitOne, "altRef", "");
                    // Both are optional. pointsEarned becomes -1 when absent, and altRef becomes
                    // an empty string.
                    int pointsEarned = BookingParser.optInt(admitOne, "pointsEarned", -1);

                    // The booking is stored before the booking list opens. This activity is not
                    // finished and stays on the back stack.
                    appState.addBooking(audit, altRef, pointsEarned, this);
                    showWebView();
                    AppUtils.logAnalyticsEvent("booking_complete", audit, appState);
                    Intent intent = new Intent(this, BookingList.class);
                    startActivity(intent);
                }


            } else {
                showProcessingFailure(12);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            showProcessingFailure(13);
        }
    }

    /**
     * Sends the error and the failing URL without any listeners, so its outcome is never shown to
     * the user.
     */
    private void logPaymentError(String message, String url) {
        int TIMEOUT_MILLISEC = 10000;

        ApiRequest request = new ApiRequest(appState.getApiUrl(), TIMEOUT_MILLISEC, appState);

        request.putParam("s", appState.getSiteCode());
        request.putParam("errorMessage", message);
        request.putParam("f", "logPaymentError");
        request.putParam("url", url);
        request.putParam("nocache", AppUtils.currentTimestamp());
        request.putParam("returnType", "json");

        request.startRequest();

    }

    /**
     * Calls the superclass directly. Calling the overridden onBackPressed here would only raise
     * the confirmation dialog again instead of leaving.
     */
    private void handleBack() {
        super.onBackPressed();
    }

    /**
     * Hides the WebView while the panel shows. The rotate animation runs until showWebView clears
     * it.
     */
    private void showLoading(String title) {

        webView.setVisibility(View.GONE);
        loadingTitle.setText(title);
        loadingLayout.setVisibility(View.VISIBLE);
        loadingImage.startAnimation(loadingAnimation);

    }

    private void showWebView() {
        loadingImage.clearAnimation();
        loadingLayout.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }


    /**
     * The query string is added straight onto the redirect URL with no separator added here.
     * Settings are reapplied on each load, and caching is turned off. On API 23 and above,
     * third-party cookies are allowed and the client that uses the WebResourceRequest error
     * callback is installed.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void loadRedirectPage() {
        String url = appState.getRedirectUrl();
        String queryString = appState.selectedPerformance.buildQueryString(appState);
        url = url + queryString;

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            webView.setWebViewClient(new ModernWebClient());
        } else {
            webView.setWebViewClient(new LegacyWebClient());
        }

        webView.loadUrl(url);

    }

    private void setupNavBar() {
        TextView title = (TextView) findViewById(ViewIds.redirectListNavBarText);
        ImageView logo = (ImageView) findViewById(ViewIds.redirectListNavBarImage);
        AppUtils.showLogo(logo, title, appState, this);
    }

    /**
     * Any missing prerequisite routes to clickBack. These are a cache date at epoch zero, no
     * selected performance, or an empty handle. clickBack shows the confirmation dialog rather
     * than closing the screen at once.
     */
    private void initPayment() {
        if (appState.getCacheDate().getTime() == 0) {
            clickBack(null);
            return;
        }
        if (appState.selectedPerformance == null) {
            clickBack(null);
            return;
        }
        if (appState.selectedPerformance.getHandle().equals("")) {
            clickBack(null);
            return;
        }
        // When allowLeavePayment is set, isBookingLocked becomes true, and the back dialog then
        // refuses to let the user leave.
        if (appState.allowLeavePayment) {
            appState.isBookingLocked = true;
        }
        if (!paymentReady) {
            this.ignoreUrls = new String[]{};
            startStatusCheck();
        }
        // Reached only when every check passes. It shows the cancel text even when onResume hid it
        // because paymentBackButton is off.
        cancelText.setVisibility(View.VISIBLE);
        cancelText.setText("Cancel");
    }

    /**
     * Takes a View so it can serve as a click handler. It goes through onBackPressed, so the
     * confirmation rules below still apply.
     */
    public void clickBack(View view) {
        this.onBackPressed();
    }

    public void clickRefresh(View view) {
    }

    /**
     * While the booking is locked, no Yes button is added and the text says leaving is not
     * allowed. The negative button is added only when paymentBackButton is set. If the booking is
     * locked and that flag is off, the dialog shows just its message.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder backAlert = new AlertDialog.Builder(this);

        String alertText = "Are you sure you wish to cancel your payment?\n\nPlease note if you are in the middle of a transaction your card may still be processed";
        String failText = getString(android.R.string.no);

        if (appState.isBookingLocked) {
            alertText = "You are not allowed to leave during payment processing.";
            failText = getString(android.R.string.ok);
        } else {
            backAlert.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handleBack();
                }
            });
        }

        if (appState.paymentBackButton) {
            backAlert.setTitle("Cancel Payment");
            backAlert.setNegativeButton(failText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        backAlert.setMessage(alertText);

        AlertDialog alert = backAlert.create();
        alert.show();
    }

    /**
     * requestWindowFeature has to run before setContentView, because Android rejects window
     * features requested after content is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.activity_redirectpayment);

        appState = AppStore.getInstance(this);
        setupNavBar();
    }

    /**
     * Views and the animation are looked up again on every resume, and initPayment runs each time.
     * paymentReady is what stops a second status check after returning from another screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        appState = AppStore.getInstance(this);

        loadingLayout = (LinearLayout) findViewById(ViewIds.redirectLoadingLayout);
        loadingTitle = (TextView) findViewById(ViewIds.redirectLoadingTitle);
        loadingImage = (ImageView) findViewById(ViewIds.redirectLoadingImage);
        loadingAnimation = AnimationUtils.loadAnimation(getApplicationContext(), AnimRes.rotate);

        cancelText = (CMP_FontTextViewLight) findViewById(ViewIds.backText);

        if (!appState.paymentBackButton) {
            cancelText.setVisibility(View.GONE);
        }

        CookieManager.getInstance().setAcceptCookie(true);
        webView = (WebView) findViewById(ViewIds.redirectWebView);

        CookieManager.getInstance().setAcceptCookie(true);

        initPayment();
    }

    /**
     * Used on API 23 and above. onPageFinished hides the loading panel only if it is still
     * showing, so later page loads do not toggle views.
     */
    private class ModernWebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            if (loadingLayout.getVisibility() == View.VISIBLE) {
                showWebView();
            }
        }

        /**
         * This callback can report any resource, so errors whose URL contains an ignore fragment
         * are dropped. Errors are also skipped while the loading panel covers the WebView. A
         * reported error is first sent to the server when analytics is enabled, then shown with
         * code 15.
         */
        @Override
        @SuppressLint("NewApi")
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Boolean ignorePopup = false;
            for (String ignore : ignoreUrls) {
                if (request.getUrl().toString().contains(ignore)) {
                    ignorePopup = true;
                    break;
                }
            }

            if (!ignorePopup && webView.getVisibility() == View.VISIBLE) {

                if (appState.isAnalyticsEnabled()) {
                    logPaymentError(error.getDescription().toString(), request.getUrl().toString());
                }

                showFailure(15);

            }
        }

        /**
         * Uses the string form of the callback and hands off to handleUrlOverride, like the legacy
         * client.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            return handleUrlOverride(view, url);
        }
    }

    /**
     * Used below API 23. It behaves like ModernWebClient except that errors are not sent to the
     * server.
     */
    private class LegacyWebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            if (loadingLayout.getVisibility() == View.VISIBLE) {
                showWebView();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Boolean ignorePopup = false;
            for (String ignore : ignoreUrls) {
                if (failingUrl.contains(ignore)) {
                    ignorePopup = true;
                    break;
                }
            }

            // The same ignore-list and visibility checks apply as in ModernWebClient, but here a
            // reported error shows code 20.
            if (!ignorePopup && webView.getVisibility() == View.VISIBLE) {
                showFailure(20);
            }

        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            return handleUrlOverride(view, url);
        }
    }

}
