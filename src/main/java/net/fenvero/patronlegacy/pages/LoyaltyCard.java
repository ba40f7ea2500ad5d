/*
 * Shows the user's loyalty card from shared AppStore state: its number, balance, money value, last
 * update time and, if enabled, a barcode or QR image. A dialog lets the user enter or edit the
 * number; saving checks it with app.isValidCode, then either clears the stored card (empty input)
 * or sends a getLoyaltyInfo request. The "customer" object in the reply is parsed into the
 * AppStore, and when the parse leaves resultEmpty set, the number is stored and the card view is
 * redrawn. refreshCardView also starts a new request once when the store flags a new booking, so
 * figures are fetched again after a purchase.
 */
package net.fenvero.patronlegacy.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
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

import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyCard extends Activity {

    //instance
    private AppStore app;
    private AlertDialog dialog = null;
    /**
     * Number being checked or refreshed, and sent as "loy" in requestLoyaltyInfo; it becomes
     * app.loyaltySetting only after a successful reply.
     */
    private String cardNumber = "";
    //views
    private ScrollView mainContent;
    private TextView headerText;
    private TextView buttonText;
    private ImageView buttonGlyph;
    private TextView balanceError;
    private RelativeLayout balanceLayout;
    private TextView balanceValue;
    private RelativeLayout valueLayout;
    private TextView valueValue;
    private RelativeLayout updatedLayout;
    private TextView updatedValue;
    private TextView numberText;
    private ImageView barcodeImage;
    /**
     * Bound only when loyaltyOverlayOpen builds the dialog, so SaveBarcode needs that dialog to
     * have been opened first.
     */
    private EditText cardEdit;
    //animation
    LinearLayout loadingLayout;
    /**
     * Fetched in onResume together with the other views; showLoading and hideLoading use them.
     */
    ImageView loadingImage;
    Animation rotateAnimation;

    //webrequest
    private ApiRequest.StatusListener infoListener = new ApiRequest.StatusListener() {
        // Every status callback shows the connection error, which also hides the spinner.
        public void onStatus(String statusText, Boolean isError) {
            System.out.print(statusText);
            showConnectionError();
        }
    };
    /**
     * A null parse result is treated as a connection error; otherwise the reply is passed on as a
     * string and parsed again.
     */
    private ApiRequest.ResultListener responseListener = new ApiRequest.ResultListener() {
        public void onParsed(JSONObject response) {
            if (response != null) {
                handleCardResponse(response.toString());
            } else {
                showConnectionError();
            }

        }
    };

    private void showConnectionError() {
        hideLoading();

        dialog = AppUtils.createDialog(
                getResources().getString(PatronLegacyResourceIds.errorGettingData), getResources().getString(PatronLegacyResourceIds.youRequireAnInternet),
                LayoutIds.dialog_close, this);

        dialog.show();
    }

    /**
     * Outcomes: an empty string gives a connection error; a missing "customer" object or a
     * JSONException (including a missing "admitOne") gives the validation error; otherwise
     * app.parseResult decides between success and an error dialog that shows app.resultText.
     */
    private void handleCardResponse(String strResponse) {
        JSONObject jsonResponse;
        if (strResponse.equals("")) {
            showConnectionError();
            return;
        }
        JSONObject admitOne;
        try {
            jsonResponse = new JSONObject(strResponse);
            admitOne = jsonResponse.getJSONObject("admitOne");
            JSONObject jsonCust = null;
            if (admitOne != null) {
                jsonCust = admitOne.optJSONObject("customer");

            }
            if (jsonCust != null) {
                app.parseResult(jsonCust);
                // resultEmpty after parseResult marks success; only then is the number stored and
                // saved.
                if (app.resultEmpty) {
                    app.loyaltySetting = cardNumber;
                    app.saveLoyalty(this);
                    hideLoading();
                    refreshCardView();
                } else {
                    // The error dialog hides the spinner itself through showErrorDialog.
                    showErrorDialog(getResources().getString(PatronLegacyResourceIds.validationError), app.resultText);
                }
            } else {
                showValidationError();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            showValidationError();
        }
    }

    /**
     * Hides loading first, so every error path that comes through here brings the content back.
     */
    private void showErrorDialog(String title, String message) {
        hideLoading();
        dialog = AppUtils.createDialog(title, message,
                LayoutIds.dialog_close, this);
        dialog.show();
    }

    /**
     * Only closes the dialog; the loading state is left as it is.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void hideLoading() {
        loadingImage.clearAnimation();
        loadingLayout.setVisibility(View.GONE);
        mainContent.setVisibility(View.VISIBLE);
    }

    /**
     * The length text is the main length, or main/second when a second length is set. For example,
     * loyaltyLength 10 and loyaltySecLength 12 give "10/12", while loyaltySecLength -1 gives "10".
     * That text replaces #LOYALTYLENGTH# in the message, which is prefixed with the card name.
     */
    private void showSaveError() {
        String slength = Integer.toString(app.loyaltyLength);
        String lengthText;
        if (app.loyaltySecLength > -1) {
            lengthText = slength + "/" + Integer.toString(app.loyaltySecLength);
        } else {
            lengthText = slength;
        }
        String message = app.loyaltyName + " " + getResources().getString(PatronLegacyResourceIds.numberInvalid).replace("#LOYALTYLENGTH#",
                lengthText);
        dialog = AppUtils.createDialog(getResources().getString(PatronLegacyResourceIds.saveError),
                message,
                LayoutIds.dialog_close, this);
        dialog.show();

    }

    /**
     * An empty loyaltySetting means no card: only the add prompt stays, and every detail row and
     * the barcode are hidden.
     */
    private void refreshCardView() {
        if (app.loyaltySetting.equals("")) {
            //show no setup
            buttonText.setText(getResources().getString(PatronLegacyResourceIds.clickHereToAdd) +
                    " " + app.loyaltyName);
            buttonGlyph.setImageResource(DrawableIds.cardadd_pri);
            balanceError.setVisibility(View.GONE);
            balanceLayout.setVisibility(View.GONE);
            valueLayout.setVisibility(View.GONE);
            updatedLayout.setVisibility(View.GONE);
            numberText.setVisibility(View.GONE);
            barcodeImage.setVisibility(View.GONE);
        } else {
            //show our info
            numberText.setText(app.loyaltySetting);
            buttonText.setText(getResources().getString(PatronLegacyResourceIds.editYour) + " " + app.loyaltyName);
            // -1 is the "unknown" value for balance and value, so 0 is still shown.
            if (app.loyaltyBalance > -1) {
                balanceLayout.setVisibility(View.VISIBLE);
                balanceValue.setText(Integer.toString(app.loyaltyBalance));
            } else {
                balanceLayout.setVisibility(View.GONE);
            }
            if (app.loyaltyValue > -1) {
                valueLayout.setVisibility(View.VISIBLE);
                valueValue.setText(AppUtils.formatPrice(app.loyaltyValue, app));
            } else {
                valueLayout.setVisibility(View.GONE);
            }

            updatedLayout.setVisibility(View.VISIBLE);
            updatedValue.setText(AppUtils.formatDate(app.loyaltyUpdated, true, app));
            numberText.setVisibility(View.VISIBLE);
            //show our number
            numberText.setText(app.loyaltySetting);
            //do we have barcodes?
            if (app.useBarcodes) {
                // Made visible before showBarcode, which reads the image's layout params to size
                // the QR.
                barcodeImage.setVisibility(View.VISIBLE);
                showBarcode();
            }

        }
        // Runs in both branches, so a stored error text shows even when no card is set.
        AppUtils.setVisible(balanceError, !app.resultText.equals(""));
        if (balanceError.getVisibility() == View.VISIBLE) {
            balanceError.setText(app.resultText);
        }
        // When a new booking is flagged and the last result succeeded, the stored number is
        // fetched again.
        if (app.hasNewBooking) {
            if (app.resultEmpty) {
                // Cleared before the request, so the refreshCardView that follows a successful
                // reply does not start another fetch.
                app.hasNewBooking = false;
                //refresh the card details
                cardNumber = app.loyaltySetting;
                // Goes straight to the request without showLoading or a network check.
                requestLoyaltyInfo();
            }
        }
    }

    private void setupNavBar() {
        TextView title = (TextView) findViewById(ViewIds.loyaltyListNavBarText);
        ImageView navbarImage = (ImageView) findViewById(ViewIds.loyaltyListNavBarImage);
        AppUtils.showLogo(navbarImage, title, app, this);
    }

    /**
     * Called from onResume, so the header and card are redrawn each time the screen returns.
     */
    private void refreshHeader() {
        headerText.setText(app.loyaltyName);
        refreshCardView();
    }

    /**
     * Acts only while loading is hidden, so repeated calls do not restart the spinner.
     */
    private void showLoading() {
        if (loadingLayout.getVisibility() == View.GONE) {
            mainContent.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(rotateAnimation);
        }
    }

    private void loadCardInfo() {
        showLoading();
        // The spinner shows before the check, and the offline path hides it again through
        // showConnectionError.
        app.networkAvailable = AppUtils.isNetworkAvailable(getApplicationContext());
        if (app.networkAvailable) {
            requestLoyaltyInfo();
        } else {
            showConnectionError();
        }
    }

    private void clearCard() {
        //remove the settings
        app.resetLoyalty(this);
        // Called even if loading never showed, which keeps the content visible.
        hideLoading();
        refreshCardView();

    }

    /**
     * Redraws after closing so any result text left by a failed check shows in balanceError.
     */
    public void CloseDialog(View v) {
        dismissDialog();
        refreshCardView();
    }

    /**
     * Trimmed empty input skips validation and clears the card. Non-empty input that fails
     * isValidCode shows the save error and stops. Any other input is looked up. In each case the
     * entry dialog is dismissed.
     */
    public void SaveBarcode(View v) {
        cardNumber = cardEdit.getText().toString().trim();
        if (!cardNumber.equals("")) {
            if (!app.isValidCode(cardNumber)) {
                dismissDialog();
                showSaveError();
                return; //we will not progress
            }

        }
        //if we are here then we are ready to test
        dismissDialog();
        if (cardNumber.equals("")) {
            clearCard();
        } else {
            loadCardInfo();
        }

    }

    /**
     * Nothing is drawn when no barcode string is stored.
     */
    private void showBarcode() {
        if (!app.loyaltyBarcode.equals("")) {
            int imgWidth;
            if (app.preferQR) {
                // A QR is a fixed 200 units scaled by density; with density 2 it is 400 px, and
                // the view width is set to match.
                imgWidth = Math.round(200 * app.density);
                //set it
                barcodeImage.getLayoutParams().width = imgWidth;
                barcodeImage.requestLayout();
            } else {
                // A linear barcode takes the screen width less 40 units; a 1080 px screen at
                // density 3 gives 1080 - 120 = 960 px.
                imgWidth = getResources().getDisplayMetrics().widthPixels;
                imgWidth = imgWidth - Math.round(40 * app.density);

            }
            // The stored barcode is wrapped in a fixed prefix and suffix before being drawn at the
            // width worked out above.
            AppUtils.showBarcode("9L" + app.loyaltyBarcode + "0000", barcodeImage, app.preferQR, imgWidth);
        }
    }

    private void requestLoyaltyInfo() {
        //Create the params.
        ApiRequest req = new ApiRequest(app.getApiUrl(), 10000, app);
        // Sends the function name, site code, card number, a timestamp under "nocache" and the
        // return type.
        req.putParam("f", "getLoyaltyInfo");
        req.putParam("s", app.getSiteCode());
        // Reads the cardNumber field, so callers must set it first: SaveBarcode from the input,
        // refreshCardView from the stored number.
        req.putParam("loy", cardNumber);
        req.putParam("nocache", AppUtils.currentTimestamp());
        req.putParam("returnType", "json");

        req.setStatusListener(infoListener);
        req.setResultListener(responseListener);
        req.startRequest();
    }

    /**
     * The site short name is appended, then #LOYALTYCARD# in the text is replaced with the card
     * name.
     */
    private void showValidationError() {
        String message = getResources().getString(PatronLegacyResourceIds.unableToValidate) + " " +
                app.getSiteShortName();
        message = message.replace("#LOYALTYCARD#", app.loyaltyName);
        showErrorDialog(getResources().getString(PatronLegacyResourceIds.validationError), message);
    }

    //click
    public void clickBack(View v) {
        onBackPressed();
    }

    public void clickRefresh(View v) {

    }

    /**
     * The title and icon switch between add and edit depending on whether a number is stored.
     */
    public void loyaltyOverlayOpen(View v) {
        String cardText;
        int cardIcon;
        if (app.loyaltySetting.equals("")) {
            cardText = getResources().getString(PatronLegacyResourceIds.addYour) + " " +
                    app.loyaltyName;
            cardIcon = DrawableIds.cardadd_pri;
        } else {
            cardText = getResources().getString(PatronLegacyResourceIds.editYour) + " " +
                    app.loyaltyName;
            cardIcon = DrawableIds.editcard_pri;
        }
        // A new dialog view is inflated on each open, so cardEdit always points at the input of
        // the latest dialog.
        View dialogView = View.inflate(this, LayoutIds.dialog_loyalty, null);
        ImageView card = (ImageView) dialogView.findViewById(ViewIds.cardButtonGlyph);
        card.setImageResource(cardIcon);

        cardEdit = (EditText) dialogView.findViewById(ViewIds.cardLoyaltyEdit);
        // Prefilled with the stored number; saving it unchanged checks it again with the server.
        cardEdit.setText(app.loyaltySetting);

        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(cardText);
        builder.setView(dialogView);
        // Kept in the dialog field so that SaveBarcode and CloseDialog can dismiss it.
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features added after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.activity_loyaltycard);
        app = AppStore.getInstance(this);
        setupNavBar();

    }

    @Override
    public void onResume() {
        super.onResume();
        app = AppStore.getInstance(this);
        // Views are fetched again on each resume, before refreshHeader draws the card with them.
        loadingLayout = (LinearLayout) findViewById(ViewIds.loyaltyLoadingLayout);
        loadingImage = (ImageView) findViewById(ViewIds.loyaltyLoadingImage);
        rotateAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                AnimRes.rotate);
        mainContent = (ScrollView) findViewById(ViewIds.loyaltyMainContent);
        headerText = (TextView) findViewById(ViewIds.loyaltyHeader);
        buttonText = (TextView) findViewById(ViewIds.loyaltyButtonText);
        buttonGlyph = (ImageView) findViewById(ViewIds.loyaltyButtonGlyph);
        //balances
        balanceError = (TextView) findViewById(ViewIds.loyaltyBalanceError);
        balanceLayout = (RelativeLayout) findViewById(ViewIds.loyaltyBalance);
        balanceValue = (TextView) findViewById(ViewIds.loyaltyBalanceValue);
        valueLayout = (RelativeLayout) findViewById(ViewIds.loyaltyValue);
        valueValue = (TextView) findViewById(ViewIds.loyaltyValueValue);
        updatedLayout = (RelativeLayout) findViewById(ViewIds.loyaltyUpdated);
        updatedValue = (TextView) findViewById(ViewIds.loyaltyUpdatedValue);
        numberText = (TextView) findViewById(ViewIds.loyaltyNumberText);
        barcodeImage = (ImageView) findViewById(ViewIds.loyaltyBarcodeImage);
        //show header and list
        refreshHeader();
    }
}
