/*
 * Android screen that shows a booking for review before payment: film details, one row per
 * selected ticket type, fees, totals and the payment details the user entered, with the card
 * number masked. Each resume looks up the views and fills them from the shared AppStore session,
 * backing out when the session has no cache date, no selected performance or an empty handle.
 * Pressing Next either opens RedirectPayment or posts a "postOrder" request whose JSON reply goes
 * through jsonListener to handleResponse; an "audit" value in the reply records the booking and
 * opens BookingList, and anything else shows a failure dialog. The leaving flag is set before each
 * deliberate exit, so onPause releases the held seats only when the screen is left some other way.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Locale;

import net.fenvero.patronlegacy.ApiRequest;
import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.AppUtils;
import net.fenvero.patronlegacy.CardField;
import net.fenvero.patronlegacy.AnimRes;
import net.fenvero.patronlegacy.DrawableIds;
import net.fenvero.patronlegacy.ViewIds;
import net.fenvero.patronlegacy.LayoutIds;
import net.fenvero.patronlegacy.PatronLegacyResourceIds;
import net.fenvero.patronlegacy.booking.Booking2;
import net.fenvero.patronlegacy.booking.InputField;
import net.fenvero.patronlegacy.booking.BookingParser;
import net.fenvero.patronlegacy.booking.PerformanceLink;
import net.fenvero.patronlegacy.booking.TicketType;
import net.fenvero.patronlegacy.booking.TicketType2;

import org.json.JSONException;
import org.json.JSONObject;

public class BookingConfirmation extends Activity {

	private AppStore session;
	AlertDialog dialog = null;
	/**
	 * Set to true by onBackPressed, by the redirect branch of NextClick and by a successful order,
	 * and reset to false in each onResume; onPause reads it to decide whether to release seats.
	 */
	private Boolean leaving = false;
    //loader
    LinearLayout loadingLayout;
    ImageView loadingImage;
    TextView loadingTitle;
    Animation loadingAnimation;
    LinearLayout buttonsBox;
    LinearLayout ticketList;
    ScrollView mainContent;

	/**
	 * Any request error prints the message and swaps the loading spinner for the failure dialog;
	 * the localOnly flag is not used.
	 */
	private ApiRequest.StatusListener errorListener = new ApiRequest.StatusListener() {
		@Override
		public void onStatus(String message, Boolean localOnly) {
			System.out.print(message);
			showFailure();
		}
	};

	/**
	 * A null result is treated as a failed order; a non-null one is turned back into text and
	 * parsed again by handleResponse.
	 */
	private ApiRequest.ResultListener jsonListener = new ApiRequest.ResultListener() {
		@Override
		public void onParsed(JSONObject jsonResult) {
			if (jsonResult != null) {
				handleResponse(jsonResult.toString());
			} else
				showFailure();
		}
	};

	/**
	 * Builds one summary row. For example, a count of 2, a seat quantity of 2 and a price of 5
	 * show "x 2", a line price of formatPrice(10), the note "2 seats @ 5" and the total "4 seats".
	 */
	private View buildTicketView(TicketType2 ticket) {
		View result = View.inflate(this, LayoutIds.cell_confirmationticket, null);
		TextView txtName = (TextView) result.findViewById(ViewIds.confirmationTicketName);
		txtName.setText(ticket.getName());
		TextView txtQty = (TextView) result.findViewById(ViewIds.confirmationTicketQty);
		txtQty.setText("x " + Integer.toString(ticket.getCount()));

		TextView txtPrice = (TextView) result.findViewById(ViewIds.confirmationTicketPrice);
		txtPrice.setText(AppUtils.formatPrice(ticket.getCount() * ticket.getPrice(), session));

		// The plural label is used only when the quantity is above 1, so both 0 and 1 get the
		// singular word.
		String sSeat;
		if (ticket.getSeatQuantity() > 1)
			sSeat = getResources().getString(PatronLegacyResourceIds.seats);
		else
			sSeat = getResources().getString(PatronLegacyResourceIds.seat);

		TextView txtNotes = (TextView) result.findViewById(ViewIds.confirmationTicketNotes);
		txtNotes.setText(Integer.toString(ticket.getSeatQuantity()) + " " + sSeat + " @ " + AppUtils.formatPrice(ticket.getPrice(), session));

		// The seat total is count times seat quantity, so its plural choice can differ from the
		// per-ticket note above: a count of 3 with 1 seat each gives "1 seat @ ..." but "3 seats".
		if ((ticket.getCount() * ticket.getSeatQuantity()) > 1)
			sSeat = getResources().getString(PatronLegacyResourceIds.seats);
		else
			sSeat = getResources().getString(PatronLegacyResourceIds.seat);

		TextView txtSeats = (TextView) result.findViewById(ViewIds.confirmationTicketSeats);
		txtSeats.setText(Integer.toString((ticket.getCount() * ticket.getSeatQuantity())) + " " + sSeat);

		return result;
	}

	/**
	 * Hides the spinner before showing the dialog, so the user gets the summary back behind it and
	 * can try again.
	 */
	private void showFailure() {
		showContent();
		showMessage(getResources().getString(PatronLegacyResourceIds.processingFailed), getResources().getString(PatronLegacyResourceIds.weWereUnableToProcess));
	}

	/**
	 * A reply counts as success only if it is non-empty, parses, holds an "admitOne" object and
	 * that object has a non-empty "audit" value. Every other path, including a JSONException, ends
	 * in showFailure.
	 */
	private void handleResponse(String sResp) {
		boolean bWorked = false;
		if (!sResp.equals("")) {
			try {
				JSONObject jsOut = new JSONObject(sResp);
				JSONObject jsRes = jsOut.getJSONObject("admitOne");
				if (jsRes != null) {
					String sAudit = BookingParser.optText(jsRes, "audit", "");
					if (!sAudit.equals("")) {
						bWorked = true;
						String sCustom = BookingParser.optText(jsRes, "altRef", "");
						// -1 is passed on when the reply has no "pointsEarned" value.
						int iPoints = BookingParser.optInt(jsRes, "pointsEarned", -1);
						AppUtils.logPurchase("", session.selectedPerformance, session);
						// The booking is stored in the session before the list screen starts, so
						// BookingList can already show it.
						session.addBooking(sAudit, sCustom, iPoints, this);
						showContent();
						AppUtils.logAnalyticsEvent("booking_complete", sAudit, session);
						// Must be set before startActivity, because the pause that follows would
						// otherwise release the seats of the order that was just placed.
						leaving = true;
						Intent myInt = new Intent(this, BookingList.class);
						startActivity(myInt);
					}
				}
				if (bWorked == false)
					showFailure();
			} catch (JSONException e1) {
				e1.printStackTrace();
				showFailure();
			}
		} else
			showFailure();
	}

	/**
	 * Each call replaces the dialog field, so dismissDialog only closes the most recent dialog.
	 */
	private void showMessage(String sTitle, String sMessage) {
		dialog = AppUtils.createDialog(sTitle, sMessage, LayoutIds.dialog_close, this);
		dialog.show();
	}

    /**
     * Shows the holder row and fills in its label and display value. For expiry and start dates,
     * both parts must be non-empty to form "value/secondary" (e.g. "12" and "27" give "12/27"). A
     * card number always shows the masked raw value, and any value left empty shows the "not
     * applicable" text.
     */
    private void bindPaymentField(InputField field, int holderId, int headId, int valueId) {
        View holder = findViewById(holderId);
		holder.setVisibility(View.VISIBLE);
        TextView txtHead = (TextView) findViewById(headId);
        txtHead.setText(field.getLabel());
        TextView txtValue = (TextView) findViewById(valueId);
		String sValue;
		if ((field.getType() == CardField.ExpDate) || (field.getType() == CardField.StartDate)) {
			if ((!field.getValue().equals("")) && (!field.getSecondaryValue().equals("")))
				sValue = field.getValue() + "/" + field.getSecondaryValue();
			else
				sValue = "";
		} else {
			sValue = field.getValue();
		}
		if (field.getType() == CardField.CardNumber) {
			sValue = AppUtils.maskMiddle(field.getValue());
		}
		if (sValue.equals("")) {
			sValue = getResources().getString(PatronLegacyResourceIds.notApplicible);
		}
		txtValue.setText(sValue);
    }

	/**
	 * Uses the "back" dialog layout, not the "close" one that showFailure uses.
	 */
	private void showConnectionError() {
		showContent();
		dialog = AppUtils.createDialog(getResources().getString(PatronLegacyResourceIds.errorGettingData),
				getResources().getString(PatronLegacyResourceIds.youRequireInternetEvent),
				LayoutIds.dialog_back, this);
		dialog.show();
	}

    /**
     * Does nothing while the loader is already visible, so repeated calls neither restart the
     * animation nor change the title.
     */
    private void showLoading(String sLabel) {
        if (loadingLayout.getVisibility() == View.GONE) {
            buttonsBox.setVisibility(View.GONE);
            mainContent.setVisibility(View.GONE);
            loadingTitle.setText(sLabel);
            loadingLayout.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(loadingAnimation);
        }
    }

	private void dismissDialog() {
		if (this.dialog != null)
			this.dialog.dismiss();
	}

    /**
     * Reverses showLoading; it is safe to call when the loader is already hidden.
     */
    private void showContent() {
        loadingImage.clearAnimation();
        loadingLayout.setVisibility(View.GONE);
        buttonsBox.setVisibility(View.VISIBLE);
        mainContent.setVisibility(View.VISIBLE);
    }

	/**
	 * Switches to the loader first, so the buttons are hidden while the request runs. The network
	 * check result is also stored on the session for other screens.
	 */
	private void submitOrder() {
		showLoading(getResources().getString(PatronLegacyResourceIds.processingOrder));
		session.networkAvailable = AppUtils.isNetworkAvailable(getApplicationContext());
		if (session.networkAvailable) {
			ApiRequest request = new ApiRequest(session.getApiUrl(), 10000, session);
			request.putParam("f", "postOrder");
			// The parameter carries the current timestamp, so every order request is different
			// from the last.
			request.putParam("nocache", AppUtils.currentTimestamp());
			// The performance adds its own order fields, such as tickets and payment data, between
			// the fixed parameters.
			session.selectedPerformance.addOrderParams(request, session);
			request.putParam("returnType", "json");
			request.setStatusListener(errorListener);
			request.setResultListener(jsonListener);
			request.startRequest();
		} else
			showConnectionError();
	}

    /**
     * The special-session bar and its text appear only for a non-empty session name; the 3D bar
     * follows the performance's 3D flag.
     */
    private void bindBadges() {
        AppUtils.setVisible(findViewById(ViewIds.confirmationSpecialBar), !(session.selectedPerformance.getSessionName().equals("")));
        if (!session.selectedPerformance.getSessionName().equals("")) {
            TextView txtSpecialText = (TextView) findViewById(ViewIds.confirmationSpecialText);
            txtSpecialText.setText(session.selectedPerformance.getSessionName());
        }
        AppUtils.setVisible(findViewById(ViewIds.confirmationThreeDeeBar), session.selectedPerformance.getThreeD());
    }

	private void bindMovieDetails() {
		ImageView imgPoster = (ImageView) findViewById(ViewIds.confirmationPosterImage);
		// The poster URL is the event image base plus the showing code plus ".jpg"; without a
		// poster a placeholder drawable is shown instead.
		Boolean bHasImage = session.pendingShowing.getPosterExists();
		if (bHasImage) {
            String url = session.getEventImageUrl() + session.pendingShowing.getCode() + ".jpg";
            ImageLoader.getInstance().displayImage(url, imgPoster);
		} else
			imgPoster.setImageResource(DrawableIds.downloadholder);
        int r = 0;
		// The certificate drawable name is built as "cert_", then the country code, then the
		// lower-cased rating. getIdentifier returns 0 when no drawable has that name.
		String sRatingImg = "cert_" + session.countryCode + "_" + session.pendingShowing.getRating().toLowerCase(Locale.getDefault());
		r = getResources().getIdentifier(sRatingImg, "drawable", getPackageName());
        ImageView imgRating = (ImageView) findViewById(ViewIds.confirmationRating);
        imgRating.setImageResource(r);
        TextView txtTitle = (TextView) findViewById(ViewIds.confirmationTitle);
        txtTitle.setText(session.pendingShowing.getTitle());
        TextView txtHall = (TextView) findViewById(ViewIds.confirmationHall);
        txtHall.setText(session.selectedPerformance.getHall());
        TextView txtTime = (TextView) findViewById(ViewIds.confirmationTime);
        txtTime.setText(AppUtils.formatTime(AppUtils.parseDateTime(session.selectedPerformance.getTime())));
        TextView txtDate = (TextView) findViewById(ViewIds.confirmationDate);
        txtDate.setText(AppUtils.formatDate(AppUtils.parseDateTime(session.selectedPerformance.getTime()), false, session));
        View imgAcc = findViewById(ViewIds.confirmationAcc);
        AppUtils.setVisible(imgAcc, session.selectedPerformance.getHallAccessible());
        // The button label matches the branch NextClick will take, secure payment when useRedirect
        // is set and place order otherwise.
        TextView txtFurther = (TextView) findViewById(ViewIds.confirmationNextButton);
        if (session.useRedirect)
            txtFurther.setText(getResources().getString(PatronLegacyResourceIds.securePayment));
        else
            txtFurther.setText(getResources().getString(PatronLegacyResourceIds.placeOrder));
        bindBadges();
	}

    private void bindNavBar() {
        TextView txtNavBar = (TextView) findViewById(ViewIds.confirmationNavBarText);
        ImageView imgNavBar = (ImageView) findViewById(ViewIds.confirmationNavBarImage);
        AppUtils.showLogo(imgNavBar, txtNavBar, session, this);
    }

	/**
	 * Totals are recalculated first so that ticketCount, ticketsTotal, the prices, fee and total
	 * read below are current. The list is cleared because this runs on every resume and would
	 * otherwise add duplicate rows.
	 */
	private void bindSummary() {
		session.selectedPerformance.recalculateTotals(session.resultEmpty);
		ticketList.removeAllViews();
		List<TicketType2> myTickets = session.selectedPerformance.getSelectedTickets();
		for (TicketType2 MyTicket : myTickets) {
			ticketList.addView(buildTicketView(MyTicket));
		}
        // Gives text such as "3 tickets (5 seats)", using the plural only for counts above 1.
        String sum = Integer.toString(session.selectedPerformance.ticketCount) + " ";
		if (session.selectedPerformance.ticketCount > 1)
			sum = sum + getResources().getString(PatronLegacyResourceIds.tickets);
		else
			sum = sum + getResources().getString(PatronLegacyResourceIds.ticket);
        sum = sum + " (" + Integer.toString(session.selectedPerformance.ticketsTotal) + " ";
        if (session.selectedPerformance.ticketsTotal > 1)
            sum = sum + getResources().getString(PatronLegacyResourceIds.seats);
        else
            sum = sum + getResources().getString(PatronLegacyResourceIds.seat);
        sum = sum + ")";
        TextView txtSummeryTickets = (TextView) findViewById(ViewIds.confirmationSummeryTickets);
        txtSummeryTickets.setText(sum);
		TextView txtSummerySeats = (TextView) findViewById(ViewIds.confirmationSummerySeats);
		txtSummerySeats.setText(getResources().getString(PatronLegacyResourceIds.yourSeats) + ": " + session.selectedPerformance.label);
		TextView txtSummeryCost = (TextView) findViewById(ViewIds.confirmationSummeryCost);
		txtSummeryCost.setText(getResources().getString(PatronLegacyResourceIds.ticketCost) + " " + AppUtils.formatPrice(session.selectedPerformance.ticketsPrice, session));
		TextView txtSummeryBookingFee = (TextView) findViewById(ViewIds.confirmationSummeryBookingFee);
		txtSummeryBookingFee.setText(getResources().getString(PatronLegacyResourceIds.bookingFee) + " " + AppUtils.formatPrice(session.selectedPerformance.fee, session));
		// The charge row shows only when a first charge exists and is selected; otherwise it is
		// hidden.
		TicketType charge = session.selectedPerformance.getFirstCharge();
		if ((charge != null) && charge.isSelected()) {
			TextView txtSummeryBookingCharge = (TextView) findViewById(ViewIds.confirmationSummeryChargeFee);
			txtSummeryBookingCharge.setText(charge.getLabelWithPrice(session, session.selectedPerformance.ticketCount));
		} else {
			View vCharge = findViewById(ViewIds.confirmationSummeryChargeFee);
			vCharge.setVisibility(View.GONE);
		}
		TextView txtSummeryTotal = (TextView) findViewById(ViewIds.confirmationSummeryTotal);
		txtSummeryTotal.setText(getResources().getString(PatronLegacyResourceIds.totalCost) + " " + AppUtils.formatPrice(session.selectedPerformance.total, session));
        // Each known field type maps to its own row of holder, head and value views. Types with no
        // case keep holderId at -1 and are skipped, and rows with no matching field keep their
        // layout visibility.
        for (InputField field : session.selectedPerformance.formFields) {
            int holderId = -1;
            int detailId = -1;
            int valueId = -1;
            switch (field.getType()) {
                case CVV:
                    holderId = ViewIds.confirmationCVVHolder;
                    detailId = ViewIds.confirmationCVVHead;
                    valueId = ViewIds.confirmationCVVValue;
                    break;
                case CardNumber:
                    holderId = ViewIds.confirmationCardHolder;
                    detailId = ViewIds.confirmationCardHead;
                    valueId = ViewIds.confirmationCardValue;
                    break;
                case Email:
                    holderId = ViewIds.confirmationEmailHolder;
                    detailId = ViewIds.confirmationEmailHead;
                    valueId = ViewIds.confirmationEmailValue;
                    break;
                case ExpDate:
                    holderId = ViewIds.confirmationExpiryHolder;
                    detailId = ViewIds.confirmationExpiryHead;
                    valueId = ViewIds.confirmationExpiryValue;
                    break;
                case IssueNo:
                    holderId = ViewIds.confirmationIssueHolder;
                    detailId = ViewIds.confirmationIssueHead;
                    valueId = ViewIds.confirmationIssueValue;
                    break;
                case Loyalty:
                    holderId = ViewIds.confirmationLoyaltyHolder;
                    detailId = ViewIds.confirmationLoyaltyHead;
                    valueId = ViewIds.confirmationLoyaltyValue;
                    break;
                case Name:
                    holderId = ViewIds.confirmationNameHolder;
                    detailId = ViewIds.confirmationNameHead;
                    valueId = ViewIds.confirmationNameValue;
                    break;
                case StartDate:
                    holderId = ViewIds.confirmationStartHolder;
                    detailId = ViewIds.confirmationStartHead;
                    valueId = ViewIds.confirmationStartValue;
                    break;
                case Telephone:
                    holderId = ViewIds.confirmationPhoneHolder;
                    detailId = ViewIds.confirmationPhoneHead;
                    valueId = ViewIds.confirmationPhoneValue;
                    break;
            }
            if (holderId != -1)
                bindPaymentField(field, holderId, detailId, valueId);

        }
	}

    /**
     * Any of the three guards, a zero cache date, no selected performance or an empty handle,
     * leaves through clickBack. That sets leaving, so the pause that follows does not release
     * seats.
     */
    private void populateViews() {
        if (session.getCacheDate().getTime() == 0L) {
            clickBack(null);
        } else {
            Booking2 performance = session.selectedPerformance;
            if (performance == null) {
                clickBack(null);
            } else {
                if (performance.getHandle().equals("")) {
                    clickBack(null);
                } else {
                    AppUtils.setEventLabel(ViewIds.confirmationTitleBarType, ViewIds.confirmationTitleBarGlyph, session.pendingShowing.getType(), this);
                    bindMovieDetails();
                    bindSummary();
                }
            }
        }
    }

	/**
	 * Only asks for confirmation; the dialog's layout is expected to call CancelTickets or
	 * CloseDialog.
	 */
	public void CancelClick(View MyView) {
		dialog = AppUtils.createDialog(getResources().getString(PatronLegacyResourceIds.cancelTickets),
				getResources().getString(PatronLegacyResourceIds.wouldYouLikeToCancel),
				LayoutIds.dialog_canceltickets, this);
		dialog.show();
	}

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    public void clickBack(View v) { onBackPressed(); }

    /**
     * Has an empty body, so a refresh click does nothing on this screen.
     */
    public void clickRefresh(View v) { }

	/**
	 * Seats are released here before going back, because going back sets leaving and onPause will
	 * then skip its own release.
	 */
	public void CancelTickets(View MyView) {
		session.releaseSeats();
		clickBack(MyView);
	}

	public void CloseDialog(View myView) {
		dismissDialog();
	}

	/**
	 * With redirect, leaving is set so the held seats survive the move to the payment screen;
	 * without it, the order is posted from this screen.
	 */
	public void NextClick(View v) {
		if (session.useRedirect) {
			leaving = true;
			Intent myInt = new Intent(this, RedirectPayment.class);
			startActivity(myInt);
		} else {
            submitOrder();
		}
	}

	/**
	 * A session index of -1 means no special applies, and nothing is shown for it. A null entry
	 * from the list is also ignored.
	 */
	public void SpecialInfo(View MyView) {
		if (session.selectedPerformance.getSessionIndex() > -1) {
			PerformanceLink sesh = session.specials.get(session.selectedPerformance.getSessionIndex());
			if (sesh != null)
				showMessage(sesh.getName(), sesh.getDescription());
		}
	}

	public void ThreeDeeClick(View MyView) {
		showMessage(getResources().getString(PatronLegacyResourceIds.threeDeeFeature), session.threeDeeInfo);
	}

	/**
	 * Every back navigation, including clickBack and the guards in populateViews, goes through
	 * here and marks the exit as deliberate.
	 */
	@Override
	public void onBackPressed() {
		leaving = true;
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature to be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.activity_bookingconfirmation);
		// Views that depend on the booking are bound in onResume instead, so they reflect the
		// session each time the screen returns.
		session = AppStore.getInstance(this);
        bindNavBar();
	}

	/**
	 * Pausing for any reason other than a deliberate exit, such as the app going to the
	 * background, gives up the held seats.
	 */
	@Override
	public void onPause() {
		if (!leaving)
			session.releaseSeats();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The session is fetched again and leaving is cleared, so a screen that is returned to
		// starts out treated as not leaving.
		session = AppStore.getInstance(this);
		leaving = false;
        loadingLayout = (LinearLayout) findViewById(ViewIds.confirmationLoadingLayout);
        loadingImage = (ImageView) findViewById(ViewIds.confirmationLoadingImage);
        loadingTitle = (TextView) findViewById(ViewIds.confirmationLoadingTitle);
        loadingAnimation = AnimationUtils.loadAnimation(getApplicationContext(), AnimRes.rotate);
        buttonsBox = (LinearLayout) findViewById(ViewIds.confirmationButtonsBox);
        ticketList = (LinearLayout) findViewById(ViewIds.confirmationTicketList);
        mainContent = (ScrollView) findViewById(ViewIds.confirmationMainContent);
        // Runs after every view is looked up, because the binders and the guards' navigation
        // depend on those fields.
        populateViews();
	}
}
