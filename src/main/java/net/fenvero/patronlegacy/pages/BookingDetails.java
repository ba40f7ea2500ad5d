/*
 * Drives the booking-details form for the performance held in the shared AppStore session. On each
 * resume it rebinds its views, checks that the session still has cached data and a performance
 * with a handle, and draws one form row per entry in the performance's formFields. Typed text is
 * written back into each InputField when a box loses focus, and each validation icon follows its
 * field's isValid state. Next validates the form, asks the API for the ticket status and opens
 * Extras or BookingConfirmation; a separate loyalty dialog looks up the entered number before
 * storing it. The leaving flag decides whether onPause releases the held seats, so both the back
 * path and the status-success path set it before moving on.
 */
package net.fenvero.patronlegacy.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.fenvero.patronlegacy.ApiRequest;
import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.AppUtils;
import net.fenvero.patronlegacy.AnimRes;
import net.fenvero.patronlegacy.CardField;
import net.fenvero.patronlegacy.ColorRes;
import net.fenvero.patronlegacy.DrawableIds;
import net.fenvero.patronlegacy.LayoutIds;
import net.fenvero.patronlegacy.PatronLegacyResourceIds;
import net.fenvero.patronlegacy.ViewIds;
import net.fenvero.patronlegacy.booking.Booking2;
import net.fenvero.patronlegacy.booking.BookingParser;
import net.fenvero.patronlegacy.booking.InputField;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are looked up in onResume, not onCreate, so any helper that touches a view field must run
 * after the first onResume.
 */
public class BookingDetails extends Activity {
	/**
	 * Shared store from AppStore.getInstance, fetched again on each resume; it holds the selected
	 * performance and the loyalty and marketing state that this screen reads and writes.
	 */
	private AppStore session;
	LinearLayout loadingLayout;
	ImageView loadingImage;
	TextView loadingTitle;
	Animation rotateAnimation;
	ScrollView detailsScroll;
	LinearLayout buttonsBox;
	RelativeLayout detailsHolder;
	ImageView saveTick;
	RelativeLayout marketingHolder;
	TextView marketingText;
	ImageView marketingTick;
    private EditText loyaltyEdit;

    /**
     * Holds the most recently created dialog. Each new dialog replaces it, so dismissDialog only
     * closes the latest one.
     */
    AlertDialog dialog = null;
    /**
     * State of the save-details tick. It starts on, SaveButtonClick toggles it, and NextClick
     * passes it to validate.
     */
    private Boolean saveTicked = true;
    /**
     * Set just before this screen is left on purpose, so that onPause keeps the held seats; it is
     * reset to false on every resume.
     */
    private Boolean leaving = false;
    private SharedPreferences prefs;
    /**
     * Trimmed text from the loyalty dialog, kept across SaveBarcode, the lookup request and
     * handleLoyaltyResponse.
     */
    private String loyaltyNumber;

    /**
     * Treats any status report from the loyalty request as a connection failure; the isProblem
     * flag is not checked.
     */
    private ApiRequest.StatusListener loyaltyErrorCallback = new ApiRequest.StatusListener() {
        @Override
        public void onStatus(String message, Boolean isProblem) {
            System.out.print(message);
            showConnectionError();
        }
    };

    /**
     * Passes the parsed reply to handleLoyaltyResponse as text, which parses it again. A null
     * result counts as a connection failure.
     */
    private ApiRequest.ResultListener loyaltyInfoCallback = new ApiRequest.ResultListener() {
        @Override
        public void onParsed(JSONObject result) {
            if (result != null) {
                handleLoyaltyResponse(result.toString());
            } else {
                showConnectionError();
            }
        }
    };
    /**
     * Any status report from the ticket-status request is shown as a connection failure, whatever
     * isProblem says.
     */
    private ApiRequest.StatusListener statusErrorCallback = new ApiRequest.StatusListener() {
        @Override
        public void onStatus(String message, Boolean isProblem) {
            System.out.print(message);
            showConnectionError();
        }
    };
    /**
     * A non-null reply goes to handleStatusResponse as text; a null reply is treated like a lost
     * connection.
     */
    private ApiRequest.ResultListener statusCallback = new ApiRequest.ResultListener() {
        @Override
        public void onParsed(JSONObject result) {
            if (result != null) {
                handleStatusResponse(result.toString());
            } else {
                showConnectionError();
            }
        }
    };

    /**
     * The form is restored before the dialog is shown, so the loading spinner does not stay
     * visible behind it.
     */
    private void showConnectionError(){
        showDetailsView();
        dialog = AppUtils.createDialog(getResources().getString(PatronLegacyResourceIds.errorGettingData), getResources().getString(PatronLegacyResourceIds.youRequireInternetEvent), LayoutIds.dialog_back, this);
        dialog.show();
    }

    /**
     * The box's tag is the InputField set in showBookingItem, and isSecond selects the second box
     * of a split field such as the expiry date pair. A box without a tag is ignored.
     */
    private void saveFieldValue (EditText editView, Boolean isSecond){
            InputField field = (InputField) editView.getTag();

            if (field != null) {
                String newValue = editView.getText().toString();
                field.setValue(newValue, isSecond, session.resultEmpty);
                updateValidationIcon(field);
            }
    }

    /**
     * Succeeds only when the reply's admitOne object has a non-empty handle. An empty response, a
     * missing admitOne key (getJSONObject throws) or bad JSON all fall through to the processing
     * error; for example {"admitOne":{"handle":""}} shows that error.
     */
    private void handleStatusResponse(String response) {
        if (!response.equals("")) {
            try {
                JSONObject reply = new JSONObject(response);
                JSONObject admitOne = reply.getJSONObject("admitOne");

                if ((admitOne != null) && !BookingParser.optText(admitOne, "handle","").equals("")) {
                     showDetailsView();
                     // leaving must be set before startActivity, because onPause runs as the next
                     // screen opens and would otherwise release the seats.
                     leaving=true;
                    // Performances that require acknowledgement go through Extras first; all
                    // others go straight to BookingConfirmation.
                    Intent intent = session.selectedPerformance.requiresAcknowledgement() ? new Intent(this, Extras.class) : new Intent(this, BookingConfirmation.class);
                    startActivity(intent);
                    return;
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        showProcessingError();
    }

    private void showMessageDialog(String title, String body) {
        dialog = AppUtils.createDialog(title, body, LayoutIds.dialog_close, this);
        dialog.show();
    }

    /**
     * The loyalty row has no edit box here. Its number is entered through the dialog from
     * LoyaltyAddClick, so only the caption, validation icon and button text are set up.
     */
    private void showLoyaltyItem(InputField field){
        findViewById(ViewIds.bookingItemLoyaltyHolder).setVisibility(View.VISIBLE);
        TextView label = (TextView) findViewById(ViewIds.bookingItemLoyaltyCaption);
        label.setText(field.getLabel());

        final View validView = findViewById(ViewIds.bookingItemLoyaltyValid);
        validView.setTag(field);
        updateValidationIcon(field);
        updateLoyaltyButton();
    }

    /**
     * Binds one form row from the view ids it is given; -1 for split, infoId or extra skips that
     * optional part. The field is stored as the tag of the edit boxes, info icon and validation
     * icon so that the click and focus handlers can find it.
     */
    private void showBookingItem(InputField field, int holderId, int labelId, int editId, int split, int infoId, int validId, int extra){
        findViewById(holderId).setVisibility(View.VISIBLE);
        TextView label = (TextView) findViewById(labelId);
        label.setText(field.getLabel());

        EditText edit = (EditText) findViewById(editId);
        edit.setTag(field);
        edit.setText(field.getValue());
        // Gaining focus hides the bottom buttons while typing. Losing focus saves the text into
        // the field, updates its icon, and brings the buttons back through hideKeyboard.
        edit.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            public void onFocusChange( View v, boolean hasFocus) {
                if (buttonsBox.getVisibility() == View.VISIBLE && hasFocus == true) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(v, 0);
                    buttonsBox.setVisibility(View.GONE);
                }

                if (hasFocus == false) {
                    saveFieldValue ((EditText) v, false);
                    hideKeyboard();
                }
            }
        });

        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns false in every case, so the default editor action still runs after the
                // keyboard is hidden.
                int id = v.getId();
                // Only the last field of the form closes the keyboard on confirm
                if (((id == ViewIds.bookingItemCVVEdit) || ((id == ViewIds.bookingItemPhoneEdit) && session.networkAvailable))
                        && ((actionId == 16) || (actionId == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)  || (actionId == EditorInfo.IME_ACTION_NEXT))) {
                        hideKeyboard();
                }
                return false;
            }
        });

        // The keyboard type comes from the field type, for example a number pad for the card
        // number.
        edit.setInputType(getInputType(field));

        // Only expiry and start date pass a second box. Its text is saved into the same InputField
        // with isSecond true, and it is loaded from getSecondaryValue.
        if (split != -1){
            EditText edit2 = (EditText) findViewById(split);
            edit2.setTag(field);
            edit2.setText(field.getSecondaryValue());
            edit2.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (buttonsBox.getVisibility() == View.VISIBLE && hasFocus == true) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(v, 0);
                        buttonsBox.setVisibility(View.GONE);
                    }

                    if (hasFocus == false) {
                        saveFieldValue((EditText) v, true);
                        hideKeyboard();
                    }
                }
            });
            edit2.setInputType(getInputType(field));

            edit2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Unlike the first box, this one returns true when it hides the keyboard, so
                    // the action counts as handled.
                    if ((actionId == 16) || (actionId == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        hideKeyboard();
                        return true;
                    }
                    return false;
                }
            });
        }

        if (infoId != -1) {
            ImageView infoView = (ImageView) findViewById(infoId);
            // The info icon appears only when the field has help text; InfoClick reads that text
            // through the tag.
            AppUtils.setVisible (infoView, !field.getHelpText().equals(""));
            infoView.setTag(field);
        }

        // The validation icon also carries the field as its tag, for ValidateClick.
        View validView = findViewById(validId);
        validView.setTag(field);
        updateValidationIcon(field);

        // Only the card number row passes extra, which shows the list of accepted cards.
        if (extra != -1){
            TextView acceptedCardsText = (TextView) findViewById(extra);
            acceptedCardsText.setText(field.getAcceptedCards());
        }
    }

    /**
     * Keeps the tick image and session.marketingStatus in step; NextClick later saves this status
     * to preferences.
     */
    private void setMarketingSubscribed(boolean isSubscribed) {
        if (isSubscribed) {
            marketingTick.setImageResource(DrawableIds.checkblue);
            session.marketingStatus = "subscribed";
        } else {
            marketingTick.setImageResource(DrawableIds.checkgrey);
            session.marketingStatus = "unsubscribed";
        }
    }

    /**
     * With no network it shows the processing error at once. Otherwise it sends checkStatus for
     * the selected performance's handle, and the reply reaches statusCallback or
     * statusErrorCallback.
     */
    private void checkTicketStatus(){
        session.networkAvailable = AppUtils.isNetworkAvailable(getApplicationContext());

        if (session.networkAvailable) {
            ApiRequest Request = new ApiRequest(session.getApiUrl(), 10000, session);
            Request.putParam("s", session.getSiteCode());
            Request.putParam("hdl", session.selectedPerformance.getHandle());
            Request.putParam("f", "checkStatus");
            // The current timestamp makes each request's parameters differ from the last.
            Request.putParam("nocache", AppUtils.currentTimestamp());
            Request.putParam("returnType", "json");
            Request.setStatusListener(statusErrorCallback);
            Request.setResultListener(statusCallback);
            Request.startRequest();
        } else {
            showProcessingError();
        }
    }

    /**
     * Does nothing while loading is already shown, so a second call keeps the first message and
     * does not restart the spinner.
     */
    private void showLoadingMessage(String message){
        if (loadingLayout.getVisibility() == View.GONE) {
            buttonsBox.setVisibility(View.GONE);
            detailsScroll.setVisibility(View.GONE);

            loadingTitle.setText(message);
            loadingLayout.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(rotateAnimation);
        }
    }

    private void showErrorDialog(String title, String body) {
        showDetailsView();
        dialog = AppUtils.createDialog (title, body, LayoutIds.dialog_close, this);
        dialog.show();
    }

    /**
     * Finds the icon by field type rather than by tag, so each type has exactly one icon. A valid
     * field shows a tick and cannot be tapped; an invalid one becomes tappable so ValidateClick
     * can show its error. Types whose id is -1 are skipped.
     */
    private void updateValidationIcon(InputField field) {
        int id = getValidIconId(field);
        if (id != -1) {
            ImageView view = (ImageView) findViewById(id);
            if (field.isValid()) {
                view.setImageResource(DrawableIds.tick_pri);
                view.setClickable(false);
                view.setBackgroundColor(ContextCompat.getColor(this, ColorRes.seccolor));
            } else {
                view.setImageResource(DrawableIds.info_sold);
                view.setClickable(true);
                view.setBackgroundResource(DrawableIds.buttonback_onsec);
            }
        }
    }

    /**
     * Number pad for card, date, CVV, issue and loyalty fields, phone pad for telephone, email
     * text for email, and plain text for anything else, such as Name.
     */
    private int getInputType(InputField field) {
        switch (field.getType()) {
            case CVV:
            case CardNumber:
            case ExpDate:
            case IssueNo:
            case StartDate:
            case Loyalty:
                return InputType.TYPE_CLASS_NUMBER;
            case Telephone:
                return InputType.TYPE_CLASS_PHONE;
            case Email:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS;
            default:
                return InputType.TYPE_CLASS_TEXT;
        }
    }

    /**
     * Success needs admitOne.customer and, after session.parseResult, session.resultEmpty true;
     * the number is then stored and saved. A customer with resultEmpty false shows
     * session.resultText as a validation error. A missing customer or a parse failure shows the
     * general unable-to-validate message.
     */
    private void handleLoyaltyResponse(String response) {
        if (response.equals("")) {
            showConnectionError();
        } else {
            try {
                JSONObject reply = new JSONObject(response).getJSONObject("admitOne");
                if (reply != null) {
                    JSONObject customer = reply.optJSONObject("customer");
                    if (customer != null) {
                        session.parseResult(customer);
                        if (session.resultEmpty) {
                            // completeLoyaltySave assigns the same value again and then refreshes
                            // the loyalty fields and totals.
                            session.loyaltySetting = loyaltyNumber;
                            session.saveLoyalty(this);
                            showDetailsView();
                            completeLoyaltySave();
                            return;
                        }
                        showErrorDialog(getResources().getString(PatronLegacyResourceIds.validationError), session.resultText);
                        return;
                    }
                }
                showUnableToValidate();
            } catch (JSONException ex) {
                ex.printStackTrace();
                showUnableToValidate();
            }
        }
    }

    /**
     * Must match the validId chosen in loadBookingItems and the loyalty icon in showLoyaltyItem,
     * because updateValidationIcon finds the icon through this mapping.
     */
    private int getValidIconId(InputField field) {
        switch (field.getType()) {
            case Name:
                return ViewIds.bookingItemNameValid;
            case Email:
                return ViewIds.bookingItemEmailValid;
            case Telephone:
                return ViewIds.bookingItemPhoneValid;
            case CardNumber:
                return ViewIds.bookingItemCardValid;
            case ExpDate:
                return ViewIds.bookingItemExpiryValid;
            case CVV:
                return ViewIds.bookingItemCVVValid;
            case IssueNo:
                return ViewIds.bookingItemIssueValid;
            case StartDate:
                return ViewIds.bookingItemStartValid;
            case Loyalty:
                return ViewIds.bookingItemLoyaltyValid;
            default:
                return -1;
        }
    }

    private void dismissDialog(){
        // Guards against no dialog having been shown yet.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Reverses showLoadingMessage: it stops the spinner and shows the form and buttons again.
     */
    private void showDetailsView(){
        loadingImage.clearAnimation();
        loadingLayout.setVisibility(View.GONE);
        buttonsBox.setVisibility(View.VISIBLE);
        detailsScroll.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the digit count that replaces #LOYALTYLENGTH#. With loyaltyLength 10 and
     * loyaltySecLength 12 the text is "10/12"; a secondary length of -1 leaves just "10".
     */
    private void showInvalidNumberError(){
        String digits = Integer.toString(session.loyaltyLength);

        if (session.loyaltySecLength > -1) {
            digits += "/" + Integer.toString(session.loyaltySecLength);
        }

        dialog =AppUtils.createDialog (getResources().getString(PatronLegacyResourceIds.saveError), session.loyaltyName + " " + getResources().getString(PatronLegacyResourceIds.numberInvalid).replace("#LOYALTYLENGTH#", digits), LayoutIds.dialog_close, this);
        dialog.show();
    }

    /**
     * Walks formFields in order and maps each type to its fixed row ids. Loyalty is drawn by
     * showLoyaltyItem and keeps holderId -1, so showBookingItem is skipped for it. Any type
     * missing from the switch also keeps -1 and is not shown. After the loop it sets the save tick
     * and the marketing tick from the current state.
     */
    private void loadBookingItems() {
        for (InputField field : session.selectedPerformance.formFields) {
            CardField fieldType = field.getType();
            int holderId = -1;
            int labelId = -1;
            int editId = -1;
            int split = -1;
            int infoId = -1;
            int validId = -1;
            int extra = -1;

            switch (fieldType) {
                case Name:
                    holderId = ViewIds.bookingItemNameHolder;
                    labelId = ViewIds.bookingItemNameCaption;
                    editId = ViewIds.bookingItemNameEdit;
                    validId = ViewIds.bookingItemNameValid;
                    break;
                case Email:
                    holderId = ViewIds.bookingItemEmailHolder;
                    labelId = ViewIds.bookingItemEmailCaption;
                    editId = ViewIds.bookingItemEmailEdit;
                    infoId = ViewIds.bookingItemEmailInfo;
                    validId = ViewIds.bookingItemEmailValid;
                    break;
                case Telephone:
                    holderId = ViewIds.bookingItemPhoneHolder;
                    labelId = ViewIds.bookingItemPhoneCaption;
                    editId = ViewIds.bookingItemPhoneEdit;
                    infoId = ViewIds.bookingItemPhoneInfo;
                    validId = ViewIds.bookingItemPhoneValid;
                    break;
                case CardNumber:
                    holderId = ViewIds.bookingItemCardHolder;
                    labelId = ViewIds.bookingItemCardCaption;
                    editId = ViewIds.bookingItemCardEdit;
                    validId = ViewIds.bookingItemCardValid;
                    extra = ViewIds.bookingItemCardTypes;
                    break;
                case ExpDate:
                    holderId = ViewIds.bookingItemExpiryHolder;
                    labelId = ViewIds.bookingItemExpiryCaption;
                    editId = ViewIds.bookingItemExpiryEdit;
                    split = ViewIds.bookingItemExpiryEdit2;
                    validId = ViewIds.bookingItemExpiryValid;
                    break;
                case CVV:
                    holderId = ViewIds.bookingItemCVVHolder;
                    labelId = ViewIds.bookingItemCVVCaption;
                    editId = ViewIds.bookingItemCVVEdit;
                    infoId = ViewIds.bookingItemCVVInfo;
                    validId = ViewIds.bookingItemCVVValid;
                    break;
                case StartDate:
                    holderId = ViewIds.bookingItemStartHolder;
                    labelId = ViewIds.bookingItemStartCaption;
                    editId = ViewIds.bookingItemStartEdit;
                    split = ViewIds.bookingItemStartEdit2;
                    infoId = ViewIds.bookingItemStartInfo;
                    validId = ViewIds.bookingItemStartValid;
                    break;
                case IssueNo:
                    holderId = ViewIds.bookingItemIssueHolder;
                    labelId = ViewIds.bookingItemIssueCaption;
                    editId = ViewIds.bookingItemIssueEdit;
                    infoId = ViewIds.bookingItemIssueInfo;
                    validId = ViewIds.bookingItemIssueValid;
                    break;
                case Loyalty:
                    showLoyaltyItem(field);
                    break;
            }
            if (holderId != -1) {
                showBookingItem(field, holderId, labelId, editId, split, infoId, validId, extra);
            }
        }
        updateSaveTick();
        // A marketing status of anything other than "subscribed", including the empty default from
        // preferences, shows as unsubscribed.
        setMarketingSubscribed(session.marketingStatus.equals("subscribed"));
    }

    /**
     * Three states: no stored number offers add and stays enabled; a stored number with
     * resultEmpty true shows the number and disables the button; otherwise the button offers edit.
     */
    private void updateLoyaltyButton(){
        String message;
        Boolean enabled;
        if (session.loyaltySetting.equals("")) {
            enabled = true;
            message = getResources().getString(PatronLegacyResourceIds.addYour) + " " + session.loyaltyName;
        } else {
            if (session.resultEmpty) {
                enabled = false;
                message = session.loyaltySetting;
            } else {
                enabled = true;
                message = getResources().getString(PatronLegacyResourceIds.editYour) + " " + session.loyaltyName;
            }
        }
        findViewById(ViewIds.bookingItemLoyaltyButton).setClickable(enabled);
        TextView number = (TextView) findViewById(ViewIds.bookingItemLoyaltyNumber);
        number.setText(message);
    }

    private void setupNavBar() {
        TextView titleText = (TextView) findViewById(ViewIds.bookingDetailsNavBarText);
        ImageView navBarImage = (ImageView) findViewById(ViewIds.bookingDetailsNavBarImage);
        AppUtils.showLogo(navBarImage, titleText, session, this);
    }

    /**
     * Goes back at once when the cache date is zero, when no performance is selected, or when its
     * handle is empty. The cache check comes first, so an empty session is caught before the
     * performance is read. Otherwise it builds the fields, applies the marketing settings and
     * draws the rows.
     */
    private void initialiseScreen() {
        if (session.getCacheDate().getTime() == 0) {
            clickBack(null);
            return;
        }

        Booking2 performance = session.selectedPerformance;

        if (performance == null) {
            clickBack(null);
            return;
        }

        if (performance.getHandle().equals("")) {
            clickBack(null);
            return;
        }

        AppUtils.setEventLabel (ViewIds.bookingDetailsTitleBarType, ViewIds.bookingDetailsTitleBarGlyph, session.pendingShowing.getType(), this);
        // Must run before loadBookingItems, which reads the formFields this fills in.
        session.selectedPerformance.initFormFields(session, this);
        AppUtils.setVisible(marketingHolder, session.showMarketing);
        // The marketing text is set only when the block is visible and a message exists; otherwise
        // the layout's own text stays.
        if ((marketingHolder.getVisibility() == View.VISIBLE) && !session.marketingMessage.equals("")){
            if (marketingText != null ){
                marketingText.setText(session.marketingMessage);
            }
        }
        loadBookingItems();
    }

    /**
     * Updates the loyalty fields before the totals are recalculated, then restores the form.
     */
    private void completeLoyaltySave(){
        session.loyaltySetting = loyaltyNumber;
        refreshLoyaltyItems();
        session.selectedPerformance.recalculateTotals(session.resultEmpty);
        showDetailsView();
    }

    /**
     * The spinner is shown before the network check, so the no-network path relies on
     * showConnectionError to restore the form.
     */
    private void checkCardNumber() {
        showLoadingMessage(getResources().getString(PatronLegacyResourceIds.checkingCardNumber));
        session.networkAvailable = AppUtils.isNetworkAvailable(getApplicationContext());

        if (session.networkAvailable) {
            startLoyaltyLookup();
        } else {
            showConnectionError();
        }
    }

    /**
     * Clears the stored loyalty through the session, then redraws the loyalty field and button
     * from the cleared setting.
     */
    private void removeLoyalty(){
        session.resetLoyalty(this);
        showDetailsView();
        refreshLoyaltyItems();
    }

    /**
     * Hides the keyboard using the name box's window token, which belongs to the same window as
     * every box. It also restores the buttons that were hidden on focus.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(ViewIds.bookingItemNameEdit).getWindowToken(), 0);
        if (buttonsBox.getVisibility() == View.GONE) {
            buttonsBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the number in loyaltyNumber; the reply reaches loyaltyInfoCallback or
     * loyaltyErrorCallback.
     */
    private void startLoyaltyLookup(){
        ApiRequest request = new ApiRequest (session.getApiUrl(), 10000, session);
        request.putParam("f", "getLoyaltyInfo");
        request.putParam("s", session.getSiteCode());
        request.putParam("loy", loyaltyNumber);
        request.putParam("nocache", AppUtils.currentTimestamp());
        request.putParam("returnType", "json");
        request.setStatusListener(loyaltyErrorCallback);
        request.setResultListener(loyaltyInfoCallback );
        request.startRequest();
    }

    /**
     * Copies session.loyaltySetting into every Loyalty field, updates their icons, then updates
     * the button text.
     */
    private void refreshLoyaltyItems(){
        for (InputField field: session.selectedPerformance.formFields) {
            if (field.getType() == CardField.Loyalty) {
                field.setValue(session.loyaltySetting, false, session.resultEmpty);
                updateValidationIcon(field);
            }
        }
        updateLoyaltyButton();
    }

    /**
     * When acknowledgement is required, the whole save-details block is hidden and saveTicked is
     * left unchanged.
     */
    private void updateSaveTick() {
        if (session.selectedPerformance.requiresAcknowledgement()) {
            detailsHolder.setVisibility(View.GONE);
        } else {
            if (saveTicked) {
                saveTick.setImageResource(DrawableIds.checkblue);
            } else {
                saveTick.setImageResource(DrawableIds.checkgrey);
            }
        }
    }

    private void showUnableToValidate(){
            // The site short name is appended before #LOYALTYCARD# is replaced with the loyalty
            // name.
            String message = getResources().getString(PatronLegacyResourceIds.unableToValidate) + " " + session.getSiteShortName();
            message = message.replace("#LOYALTYCARD#", session.loyaltyName);
            showErrorDialog(getResources().getString(PatronLegacyResourceIds.validationError), message);
    }

	/**
	 * Only asks for confirmation; the seats are released in CancelTickets.
	 */
	public void CancelClick (View v){
        dialog = AppUtils.createDialog (getResources().getString(PatronLegacyResourceIds.cancelTickets), getResources().getString(PatronLegacyResourceIds.wouldYouLikeToCancel), LayoutIds.dialog_canceltickets, this);
        dialog.show();
	}
	
	/**
	 * Releases the seats before going back. onBackPressed then sets leaving, so onPause does not
	 * release them a second time.
	 */
	public void CancelTickets (View v){
        session.releaseSeats();
        clickBack(v);
    }

	public void CloseDialog (View v) {
        dismissDialog();
	}

	/**
	 * The tapped info icon carries its field as the tag set in showBookingItem.
	 */
	public void InfoClick (View v) {
        InputField field = (InputField) v.getTag();
        if (field != null) {
            showMessageDialog(field.getLabel(), field.getHelpText());
        }
	}

    /**
     * Builds the loyalty dialog by hand and keeps its edit box in loyaltyEdit for SaveBarcode. The
     * title and glyph say add or edit depending on whether a number is stored.
     */
    public void LoyaltyAddClick (View v) {
        String message;

        int imageId;
        if (session.loyaltySetting.equals("")){
            message = getResources().getString(PatronLegacyResourceIds.addYour) + " " + session.loyaltyName;
            imageId = DrawableIds.cardadd_pri;
        } else {
            message = getResources().getString(PatronLegacyResourceIds.editYour) + " " + session.loyaltyName;
            imageId = DrawableIds.editcard_pri;
        }
        View view = View.inflate(this, LayoutIds.dialog_loyalty, null);

        ImageView buttonGlyph = (ImageView) view.findViewById(ViewIds.cardButtonGlyph);
        buttonGlyph.setImageResource(imageId);

        loyaltyEdit = (EditText) view.findViewById(ViewIds.cardLoyaltyEdit);
        loyaltyEdit.setText(session.loyaltySetting);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(message);
        builder.setView(view);
        dialog = builder.create();
        dialog.show();
    }

    public void MarketingButtonClick (View v){
        setMarketingSubscribed(!session.marketingStatus.equals("subscribed"));
    }

	/**
	 * Shows the spinner, then saves the marketing choice whatever the outcome. validate returns an
	 * empty string when the form passes; any other text is shown as the error and the form is
	 * restored.
	 */
	public void NextClick (View v){
        showLoadingMessage(getResources().getString(PatronLegacyResourceIds.checkingDetails));
        AppUtils.savePreference(session.marketingStatus, "marketing", this);
        String resultText = session.selectedPerformance.validate(saveTicked, session, this);

        if (resultText.equals("")) {
            checkTicketStatus();
		} else {
            showDetailsView();
            showMessageDialog(getResources().getString(PatronLegacyResourceIds.processingError), resultText);
        }
	}

    /**
     * Empty text removes the stored loyalty number; non-empty text must pass isValidCode before
     * the network lookup. For example, "  " trims to empty and removes the card.
     */
    public void SaveBarcode (View v) {
        loyaltyNumber = loyaltyEdit.getText().toString().trim();
        if (!loyaltyNumber.equals("")) {
            if (!session.isValidCode(loyaltyNumber)) {
                dismissDialog();
                showInvalidNumberError();
                return;
            }
        }

        dismissDialog();
        if (loyaltyNumber.equals("")){
            removeLoyalty();
        } else {
            checkCardNumber();
        }
    }

    /**
     * Toggles the tick and redraws it; the new value is used on the next NextClick.
     */
    public void SaveButtonClick (View v){
        saveTicked = !saveTicked;
        updateSaveTick();
    }

    /**
     * A valid field shows nothing here; its icon is not clickable anyway.
     */
    public void ValidateClick (View v) {
        InputField field = (InputField) v.getTag();
        if ((field != null) && !field.isValid()) {
            showMessageDialog(getResources().getString(PatronLegacyResourceIds.incorrectInfo), field.getErrorMessage());
        }
    }

	private void showProcessingError(){
        showDetailsView();
        showMessageDialog (getResources().getString(PatronLegacyResourceIds.processingError), getResources().getString(PatronLegacyResourceIds.unableToCheckTicket));
	}

	public void clickBack(View view) {
        onBackPressed();
	}

	public void clickRefresh(View v) {}
	
	@Override
	public void onBackPressed() {
		// Set before finishing, so the onPause that follows keeps the seats.
		leaving = true;
		super.onBackPressed();
	}
	
	/**
	 * Only sets the layout, session and stored marketing status; the views are looked up in
	 * onResume.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.activity_bookingdetails);
        session = AppStore.getInstance(this);

        prefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        try {
            // If the stored value is not a string, getString throws ClassCastException and
            // marketingStatus keeps its previous value.
            session.marketingStatus = prefs.getString("marketing", "");
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
        setupNavBar();
      }

	@Override
	public void onPause() {
    	// Any pause that is not a deliberate exit, such as switching apps, releases the held
    	// seats.
    	if (!leaving){
    		session.releaseSeats();
    	}
    	super.onPause();
	}
	
	@Override
    public void onResume() {
    	super.onResume();
    	session = AppStore.getInstance(this);
    	leaving = false;
    	loadingLayout = (LinearLayout) findViewById(ViewIds.bookingDetailsLoadingLayout);
    	loadingImage = (ImageView) findViewById(ViewIds.bookingDetailsLoadingImage);
		loadingTitle = (TextView) findViewById(ViewIds.bookingDetailsLoadingTitle);
		rotateAnimation = AnimationUtils.loadAnimation(getApplicationContext(), AnimRes.rotate);
		buttonsBox = (LinearLayout) findViewById(ViewIds.bookingDetailsButtonsBox);
		detailsScroll =  (ScrollView) findViewById(ViewIds.mainDetailsList);
		saveTick = (ImageView) findViewById(ViewIds.bookingDetailsSaveTick);
		detailsHolder = (RelativeLayout) findViewById(ViewIds.bookingDetailsHolder);
		marketingHolder = (RelativeLayout) findViewById(ViewIds.bookingMarketingHolder);
        marketingText = (TextView) findViewById(ViewIds.marketingText);
		marketingTick = (ImageView) findViewById(ViewIds.bookingMarketingTick);
        initialiseScreen();
	}
}
