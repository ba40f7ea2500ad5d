/*
 * Shows one showing, the one held in the shared AppStore as pendingShowing, as a page with an info
 * tab and a performances tab. Each onResume looks up the views and calls initDetails. That goes
 * back at once if the cache date is zero or there is no pending showing; otherwise bindEventHeader
 * fills the poster, rating image and title. If details are already loaded they are bound straight
 * away; if not, loadEventInfo sends an eventInfo request whose JSON reply flows through
 * jsonCallback into BookingParser.applyEvent and then bindEventDetails. Tapping a performance in
 * the list goes through PerfItemClick, which either shows an explanatory dialog or stores the
 * booking as session.selectedPerformance and opens PerformanceDetails.
 */
package net.fenvero.patronlegacy.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.Locale;

import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.ApiRequest;
import net.fenvero.patronlegacy.AppUtils;
import net.fenvero.patronlegacy.EventType;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.adapter.PerformanceListAdapter;
import net.fenvero.patronlegacy.booking.Booking2;
import net.fenvero.patronlegacy.booking.BookingParser;
import net.fenvero.patronlegacy.booking.PerformanceLink;

import org.json.JSONObject;

public class EventDetails extends Activity{
	
	/**
	 * Shared AppStore instance, fetched again in both onCreate and onResume; pendingShowing,
	 * selectedDate and the booking flags read throughout this class all come from it.
	 */
	private AppStore session;

	/**
	 * These view fields are only assigned in onResume, so every method that touches them runs
	 * after that lookup.
	 */
	LinearLayout
		loadingLayout,
		tabsLayout;
	ImageView loadingImage;
	Animation spinAnimation;
	ScrollView infoScroller;
	ExpandableListView performancesList;
	TextView
			performancesButton,
			infoButton,
	        listAllButton;
	
	/**
	 * Redirect URL of the last tapped performance. PerfItemClick resets it to empty and
	 * GoToBooking opens it; an empty value means there is nothing to open.
	 */
	private String bookingUrl = "";
	/**
	 * Only the most recently shown dialog is kept, since each show overwrites this, so
	 * dismissDialog closes just that one.
	 */
	AlertDialog activeDialog = null;

	//region Callback methods
	private ApiRequest.StatusListener textCallback = new ApiRequest.StatusListener(){
		@Override
		public void onStatus(String value, Boolean success){
			// Every status report is handled as a failure, whatever the success flag says.
			System.out.print(value);
			showErrorDialog();
		}
	};

	private ApiRequest.ResultListener jsonCallback = new ApiRequest.ResultListener(){
		@Override
		public void onParsed(JSONObject parsedData){
			// A null parse result counts as a failure; otherwise the object is turned back into
			// text, because handleJsonResponse and applyEvent take a raw string.
			if (parsedData != null){
				handleJsonResponse(parsedData.toString());
			}
			else {
				showErrorDialog();
			}
		}
	};
	//endregion

	//region Other methods
	//get a notification of booking cutoff for a showing
	private Boolean isBookingClosed(Booking2 item) {
		// Closed means "now" is past the cutoff; when minsBeforeStart is zero or negative no
		// cutoff applies and the result is always false.
		Boolean closed = false;
		if (session.minsBeforeStart > 0){
			// The cutoff in epoch millis is the show time minus minsBeforeStart * 60000; for
			// example 15 minutes subtracts 900000 ms, so a 20:00 showing closes at 19:45.
			Long showTimeStamp = AppUtils.parseDateTime(item.getTime()).getTime();
			//now calculate showtimestamp - spend
			showTimeStamp += (long)(0.0 - (session.minsBeforeStart * 60000.0));
			Long nowStamp = new Date().getTime();
			if (nowStamp > showTimeStamp) {
				closed = true;
			}
		}
		return closed;
	}

	//Standard helper, used for most connection errors.
	private void showErrorDialog()
	{
		// Stops the spinner and brings the tabs back first, so the page behind the dialog is not
		// left on the loading view.
		showDefaultTab();
		activeDialog = AppUtils.createDialog(getResources().getString(R.string.errorGettingData), getResources().getString(R.string.youRequireInternetEvent), R.layout.dialog_back, this);
		activeDialog.show();
	}

	private void showRow(int targetHolder, int targetText, String storedString){
		// An empty value leaves the row as the layout set it; this method only ever makes rows
		// visible and never hides them.
		if (!storedString.equals("")){
			findViewById(targetHolder).setVisibility(View.VISIBLE);
			TextView rowText = (TextView)findViewById(targetText);
			rowText.setText(storedString);
		}
	}

	/**
	 * Passing enabled as false makes the tab ignore taps; it is still drawn with the given
	 * background and text colour.
	 */
	private void styleTab(TextView target, Boolean enabled, int background, int text){
		target.setBackgroundResource(background);
		target.setTextColor(ContextCompat.getColor(this, text));
		target.setClickable(enabled);
	}
	
	private void handleJsonResponse(String rawData){
		// When applyEvent does not report success, the raw reply is logged before the error dialog
		// is shown.
		Boolean updateComplete = BookingParser.applyEvent(rawData, session);
		if (updateComplete){
			bindEventDetails();
			showDefaultTab();
		}
		else{
			//log the raw response on failure
			Log.d("A1 JSON DUMP", rawData);
			showErrorDialog();
		}
	}

	private void showDialog(String dialogTitle, String Message) {
		activeDialog = AppUtils.createDialog(dialogTitle, Message, R.layout.dialog_close, this);
		activeDialog.show();
	}

	private void showSpecialInfo(PerformanceLink item) {
		showDialog(item.getName(), item.getDescription());
	}

	private void showExternalBookingDialog() {
		// Uses the same tab reset as the error path, so the spinner is cleared before the external
		// booking dialog appears.
		showDefaultTab();
		activeDialog = AppUtils.createDialog(getResources().getString(R.string.bespokeExternalBooking), getResources().getString(R.string.bespokePerformanceIsExternal), R.layout.dialog_externalbooking, this);
		activeDialog.show();
	}

	private void dismissDialog(){
		// No dialog may have been shown yet, so a null reference is skipped.
		if (activeDialog != null) {
			activeDialog.dismiss();
		}
	}

	private void loadEventInfo(){
		// The result is stored in the session; when offline no request is sent and the error
		// dialog is shown straight away.
		session.networkAvailable = AppUtils.isNetworkAvailable( getApplicationContext() );
		if (session.networkAvailable){
			showLoading();
			// The reply comes back asynchronously through textCallback or jsonCallback; the
			// current timestamp under nocache makes each request's parameters different.
			ApiRequest request = new ApiRequest(session.getApiUrl(), 10000,this.session);
			request.putParam("s", session.getSiteCode());
			request.putParam("e", session.pendingShowing.getCode());
			request.putParam("cs", session.pendingShowing.comingSoonFlag());
			request.putParam("f", "eventInfo");
			request.putParam("nocache", AppUtils.currentTimestamp());
			request.putParam("returnType", "json"); //text|json(objects)
			request.setStatusListener(textCallback);
			request.setResultListener(jsonCallback);
			request.startRequest();
		}
		else{
			showErrorDialog();
		}
	}

	/**
	 * Coming-soon events open on the info tab, because clickEventInfoTab also disables their
	 * performances tab; every other type opens on the performances tab.
	 */
	private void showDefaultTab(){
		loadingImage.clearAnimation();
		loadingLayout.setVisibility(View.GONE);
		tabsLayout.setVisibility(View.VISIBLE);
		if(session.pendingShowing.getType() == EventType.ComingSoon){
			clickEventInfoTab(null);
		}
		else { clickPerformancesTab(null); }
	}

	private void populatePerformances(){
        PerformanceListAdapter performanceAdapter;
        // The adapter is built from the showing's dates; the list-all button appears only while a
        // date filter (a non-empty selectedDate) is set.
        performanceAdapter = new PerformanceListAdapter(this, session.pendingShowing.getDates(), session);
        performancesList.setAdapter(performanceAdapter);
        AppUtils.setVisible(listAllButton, !session.selectedDate.equals(""));
    }

	private void setupNavBar(){
		TextView nbText = (TextView) findViewById(R.id.detailsListNavBarText);
		AppUtils.showLogo((ImageView)findViewById(R.id.detailsListNavBarImage), nbText, session, this);
	}

	private void initDetails(){
		// A cache time of 0 means no data has been loaded. Both early exits go back through
		// clickBack, so nothing below runs with missing data.
		if (session.getCacheDate().getTime() == 0L) {
			//toss back, as we have no cached data.
			EventDetails.this.clickBack(null);
		}
		else {
			if (session.pendingShowing == null) {
				//toss back, as we have no valid showing
				EventDetails.this.clickBack(null);
			}
			else {
				AppUtils.setEventLabel(R.id.detailsTitleBarType, R.id.detailsTitleBarGlyph, session.pendingShowing.getType(), this);
				bindEventHeader();
			}
		}
	}

	private void showLoading(){
		// Only acts when loading is hidden, so repeated calls do not restart the spin animation.
		if (loadingLayout.getVisibility() == View.GONE){
			tabsLayout.setVisibility(View.GONE);
			infoScroller.setVisibility(View.GONE);
			performancesList.setVisibility(View.GONE);
			listAllButton.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			loadingImage.startAnimation(spinAnimation);
		}
	}

	private void bindEventHeader() {
		// A tab is chosen before loading; if loadEventInfo runs afterwards, showLoading hides the
		// tabs again until the reply arrives.
		if(session.pendingShowing.getType() == EventType.ComingSoon){
			clickEventInfoTab(null);
		}
		else {
			clickPerformancesTab(null);
		}
		session.pendingShowing.lookupCertificate(session);
		ImageView posterImage = (ImageView) findViewById(R.id.eventPosterImage);
		if (session.pendingShowing.getPosterExists()){
			String fullPath;
			fullPath = session.getEventImageUrl() + session.pendingShowing.getCode() + ".jpg";
			ImageLoader.getInstance().displayImage(fullPath, posterImage);
		}
		else {posterImage.setImageResource(R.drawable.downloadholder);}
		//set the rating button...
		String imageName = "cert_" + session.countryCode + "_" +session.pendingShowing.getRating().toLowerCase(Locale.getDefault());
		// The drawable name is "cert_" + countryCode + "_" + the lowercased rating, so countryCode
		// "uk" and rating "PG" look up cert_uk_pg; getIdentifier returns 0 when no such drawable
		// exists.
		int imageId =this.getResources().getIdentifier(imageName, "drawable", this.getPackageName());
		ImageView ratingButton = (ImageView) findViewById(R.id.eventRatingButton);
		ratingButton.setImageResource(imageId);
		TextView titleText = (TextView) findViewById(R.id.eventTitle);
		titleText.setText(session.pendingShowing.getTitle());
		// Details already held in memory are bound without a network request.
		if (session.pendingShowing.detailsLoaded){
			//if we already have the details, we need to bind them...
			bindEventDetails();
		}
		else{
			loadEventInfo();
		}
	}
	
	private void bindEventDetails(){
		// An empty trailer ID hides both the trailer blanker and the YouTube box.
		AppUtils.setVisible(findViewById(R.id.eventTrailerBlanker), !session.pendingShowing.trailer.equals(""));
		AppUtils.setVisible(findViewById(R.id.eventYouTubeBox), !session.pendingShowing.trailer.equals(""));
		showRow(R.id.eventGenreHolder, R.id.eventGenreText, session.pendingShowing.genre);
		// This row always shows, because the value always holds at least the space and the minutes
		// suffix.
		showRow(R.id.eventRunningTimeHolder, R.id.eventRunningTimeText, session.pendingShowing.getRunTime() + " " + getResources().getString(R.string.mins));
		showRow(R.id.eventReleaseDateHolder, R.id.eventReleaseDateText, session.pendingShowing.releaseDate);
		showRow(R.id.eventRatingAdviceHolder, R.id.eventRatingAdviceText, session.pendingShowing.ratingAdvice);
		showRow(R.id.eventCastHolder, R.id.eventCastText, session.pendingShowing.cast);
		showRow(R.id.eventDirectorHolder, R.id.eventDirectorText, session.pendingShowing.director);
		showRow(R.id.eventProducerHolder, R.id.eventProducerText, session.pendingShowing.producer);
		showRow(R.id.eventWriterHolder, R.id.eventWriterText, session.pendingShowing.writer);
		showRow(R.id.eventDistributorHolder, R.id.eventDistributorText, session.pendingShowing.distributor);
		showRow(R.id.eventSynoposisHolder, R.id.eventSynoposisText, session.pendingShowing.synopsis);
		//change glyph + text for certificate
		if (!session.pendingShowing.getRating().equals("")){
			findViewById(R.id.eventRatingBox).setVisibility(View.VISIBLE);
			String imageName = "cert_" + session.countryCode + "_" +session.pendingShowing.getRating().toLowerCase(Locale.getDefault());
			int imageId =this.getResources().getIdentifier(imageName, "drawable", this.getPackageName());
			ImageView ratingGlyph = (ImageView) findViewById(R.id.eventRatingBoxGlyph);
			ratingGlyph.setImageResource(imageId);
			//set rating text
			TextView ratingText = (TextView) findViewById(R.id.eventRatingBoxBody);
			ratingText.setText(session.pendingShowing.certText);
			//show link button
			AppUtils.setVisible(findViewById(R.id.eventRatingMoreInfo), !session.pendingShowing.certUrl.equals(""));
		}
		else {
			findViewById(R.id.eventRatingBox).setVisibility(View.GONE);
		}
		// The performance list is rebuilt last, after the details are bound, so it shows the
		// showing's current dates.
		populatePerformances();
	}
	
	//endregion

	/*
	* Dialog handling
	* */
	public void CloseDialog(View view) {
		dismissDialog();
	}

	public void GoToBooking(View view) {
		// Nothing opens when there is no stored redirect, or when buildUrl gives back an empty
		// string.
		if (!bookingUrl.equals("")) {
			String targetUrl = AppUtils.buildUrl(bookingUrl, session.getSiteWebsite(), false);
			if (!targetUrl.equals("")){
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
				startActivity(intent);
			}
		}
	}

    public void ListAllDates(View view)
    {
        // Clearing the date filter lists every date, and populatePerformances then hides the
        // list-all button.
        session.selectedDate = "";
        populatePerformances();
    }

    public void PerfItemClick(View view) {
        // Cleared on every tap, so only a redirect from this tap can reach GoToBooking; in
        // info-only mode a tap does nothing else.
        bookingUrl = "";
        if (!session.infoOnly) {
            // The row's tag carries its Booking2; a missing tag leads to the generic error dialog.
            Booking2 bItem = (Booking2) view.getTag();
	        String dialogMessage;
	        if (bItem != null) {
		        //region Confirm that this site is within scope for this booking app.
		        if (!session.bookingEnabled) {
			        dialogMessage = this.getResources().getString(R.string.bookingForThisSite);
			        if (!this.session.siteAlert.equals("")) {
				        dialogMessage += (" " + getResources().getString(R.string.siteMessage) + " " + session.siteAlert);
			        }
			        showDialog(getResources().getString(R.string.siteMessage), dialogMessage);
			        return;
		        }
		        //endregion
		        //performances with a redirect are linked out.
		        if (!bItem.getRedirect().equals("")) {
			        bookingUrl = bItem.getRedirect();
			        showExternalBookingDialog();
		        }
		        else {
			        if (bItem.getAvailable()) {
				        //if the booking is not locked - show detail page
				        //else a message informing that the show is not available for booking.
				        if (!isBookingClosed(bItem)) {
					        AppUtils.logAnalyticsEvent("load_performance", bItem.getCode(), session);
					        // PerformanceDetails is handed its performance through
					        // session.selectedPerformance, so this must be set before the activity
					        // starts.
					        session.selectedPerformance = bItem;
					        Intent intent = new Intent(this, PerformanceDetails.class);
					        startActivity(intent);
				        }
				        else {
					        // The minutes are cut to a whole number for the message, for example
					        // 30.
					        dialogMessage = getResources().getString(R.string.youCanOnlyBookStart) + " " + Integer.toString((int) session.minsBeforeStart);
					        dialogMessage += (" " + getResources().getString(R.string.youCanOnlyBookEnd));
					        showDialog(getResources().getString(R.string.bookingLocked), dialogMessage);
				        }
			        }
			        else {
				        showDialog(getResources().getString(R.string.showSoldOut), getResources().getString(R.string.sorryButThisShow));
			        }
		        }
	        }
            else { showDialog("Error", "Unknown Error"); }
        }
    }

    public void SpecialInfo(View view) {
        // The tag is an Integer index into session.specials; a value of -1 or lower means the row
        // has no special.
        int sIndex = (Integer) view.getTag();
        if (sIndex > -1) {
            PerformanceLink targetItem = session.specials.get(sIndex);
            if (targetItem != null) {
                showSpecialInfo(targetItem);
            }
        }
    }

	/*
	* Nav bar handling
	* */

	public void clickBack(View view) {
		EventDetails.this.onBackPressed();
	}

	public void clickEventInfoTab(View view){
		// For coming-soon events the performances tab is greyed out and made unclickable, so the
		// info tab is the only one that works.
		if(session.pendingShowing.getType() == EventType.ComingSoon){
			styleTab(performancesButton, false, R.drawable.buttonback_soldfill, R.color.textonsold);
		}
		else {
			styleTab(performancesButton, true, R.drawable.buttonback_secfill, R.color.pricolor);
		}
		styleTab(infoButton, true, R.drawable.buttonback_prifill, R.color.seccolor);
		infoScroller.setVisibility(View.VISIBLE);
		performancesList.setVisibility(View.GONE);
        listAllButton.setVisibility(View.GONE);
	}

	public void clickPerformancesTab(View view){
		styleTab(performancesButton, true, R.drawable.buttonback_prifill, R.color.seccolor);
		styleTab(infoButton, true, R.drawable.buttonback_secfill, R.color.pricolor);
		infoScroller.setVisibility(View.GONE);
		performancesList.setVisibility(View.VISIBLE);
        // As in populatePerformances, list-all shows only while a date filter is active.
        AppUtils.setVisible(listAllButton, !session.selectedDate.equals(""));
    }

	public void clickRefresh(View view) {
	}

	public void clickShare(View view) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT,  getResources().getString(R.string.share));
		// The shared text is the title, the "showing at" phrase, the site name and the site's web
		// address built by buildUrl.
		intent.putExtra(Intent.EXTRA_TEXT, session.pendingShowing.getTitle() + " " + getResources().getString(R.string.showingAt)+" " +session.getSiteName()+ " " + AppUtils.buildUrl(session.getSiteWebsite(), getResources().getString(R.string.bespokeWebsite),true));
		startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
	}

	/*
	* website handling
	* */
	public void clickPoster(View view) {
		if (!session.pendingShowing.trailer.equals("")) {
			// The trailer ID is added to a mobile YouTube watch URL and then passed through
			// buildUrl, like the other outgoing links.
			String targetUrl = AppUtils.buildUrl("http://m.youtube.com/watch?v=" + session.pendingShowing.trailer, session.getSiteWebsite(), false);
			if (!targetUrl.equals("")){
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
				startActivity(intent);
			}
		}
	}

	public void clickRating(View view){
		if(!session.pendingShowing.certUrl.equals("")){
			// The certificate link opens only when certUrl is set and buildUrl gives back a
			// non-empty URL.
			String targetUrl = AppUtils.buildUrl(session.pendingShowing.certUrl, session.getSiteWebsite(), false);
			if (!targetUrl.equals("")){
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
				startActivity(intent);
			}
		}
	}

	/*
	* Lifecycle methods
	* */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// no title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Android needs window features to be requested before setContentView, which is why the
		// no-title request comes first.
		setContentView(R.layout.activity_eventdetails);
		session = AppStore.getInstance(this);
		setupNavBar();
	}

	@Override
	public void onResume(){
		super.onResume();
		// Views are looked up and the whole page is bound again on every resume, so a showing
		// whose details are not loaded sends a new request each time the page returns.
		session = AppStore.getInstance(this);

		loadingLayout = (LinearLayout) findViewById(R.id.eventLoadingLayout);
		loadingImage = (ImageView) findViewById(R.id.eventLoadingImage);
		spinAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
		tabsLayout = (LinearLayout) findViewById(R.id.eventTabsLayout);

		infoScroller = (ScrollView) findViewById(R.id.eventInfoScroller);
		performancesList = (ExpandableListView) findViewById(R.id.eventPerformancesList);

		performancesButton = (TextView) findViewById(R.id.eventPerformancesButton);
		infoButton = (TextView) findViewById(R.id.eventInfoButton);

        listAllButton = (TextView) findViewById(R.id.eventListAllButton);

		initDetails();
	}
}
