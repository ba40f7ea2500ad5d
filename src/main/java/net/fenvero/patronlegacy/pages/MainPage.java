/*
 * Home screen activity that loads circuit configuration, then marketing info and the schedule,
 * from the API, and shows the result as buttons and featured rows. The chain runs loadCinemaData,
 * circuitResponseListener, onCinemaDataLoaded, then loadMarketingInfo and loadSchedule, and ends
 * in onScheduleLoaded, which saves settings and redraws the screen. All data lives in the shared
 * AppStore singleton, so the screens launched from here read the filters and pending showing that
 * the click handlers store there. Every failure path ends in a dialog held in one field, and the
 * public Close handlers decide what follows it, such as falling back to the cached JSON kept in
 * the "Prefs" preferences. onResume binds the views and lets refreshIfStale choose between reusing
 * the cached schedule and fetching again.
 */
package net.fenvero.patronlegacy.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Date;

import net.fenvero.patronlegacy.AnimRes;
import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.AppUtils;
import net.fenvero.patronlegacy.ApiRequest;
import net.fenvero.patronlegacy.ApiRequest.ResultListener;
import net.fenvero.patronlegacy.ApiRequest.StatusListener;
import net.fenvero.patronlegacy.ColorRes;
import net.fenvero.patronlegacy.DateRange;
import net.fenvero.patronlegacy.LayoutIds;
import net.fenvero.patronlegacy.ListingType;
import net.fenvero.patronlegacy.PatronLegacyResourceIds;
import net.fenvero.patronlegacy.RatingData;
import net.fenvero.patronlegacy.ViewIds;
import net.fenvero.patronlegacy.booking.BookingParser;
import net.fenvero.patronlegacy.booking.Film;
import net.fenvero.patronlegacy.booking.PerformanceLink;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainPage extends Activity 
{
	/**
	 * View fields are bound in onResume, not onCreate, so they are null until the first onResume
	 * has run.
	 */
	RelativeLayout loadingLayout,bookingButton,loyaltyButton,liveButton,customButton,comingSoonButton,loyaltyButtonLayout,bookingsButton,specialsButton;
	ImageView loadingImage;
	TextView loadingTitle,loyaltyButtonText,loyaltyButtonLabel,nowShowingText,showingTodayDate,featuredEventsTitle,websiteButton;
	LinearLayout featuredEventsLayout,homeLinksLayout;
	ScrollView scrollView;
	/**
	 * Only the most recently created dialog is kept, so dismissDialog closes that one alone and
	 * never an earlier one it replaced.
	 */
	AlertDialog dialog = null;
	private AppStore appState;
	Animation rotateAnimation;
	/**
	 * Set by showSiteMessage and read by CloseMessage to decide whether the no-cinemas dialog or
	 * the loyalty error follows the site message.
	 */
	private Boolean showNoCinemasOnClose = false;


	/**
	 * Failures of the circuit request show the update dialog when the server flags a required
	 * update, and the generic load error otherwise.
	 */
	private StatusListener circuitErrorListener = new StatusListener()
	{
		@Override
		public void onStatus(String message,Boolean updateRequired)
		{
			System.out.print(message);
			if (updateRequired)
			{
				showUpdateRequired();
			}
			else
			{
				showLoadError();
			}
		}
	};


	/**
	 * A null parsed result is treated as a failed load.
	 */
	private ResultListener circuitResponseListener = new ResultListener()
	{
		@Override
		public void onParsed(JSONObject result)
		{
			if (result!=null)
			{
				onCinemaDataLoaded(result.toString());
			}
			else
			{
				showLoadError();
			}
		}
	};

	private StatusListener marketingErrorListener = new StatusListener()
	{
		@Override
		public void onStatus(String message,Boolean updateRequired)
		{
			System.out.print(message);
			showLoadError();
		}
	};

	/**
	 * Marketing data is only merged into the shared state here and nothing is redrawn; the screen
	 * is refreshed when the schedule response arrives.
	 */
	private ResultListener marketingResponseListener = new ResultListener()
	{
		@Override
		public void onParsed(JSONObject result)
		{
			if (result!=null)
			{
				BookingParser.applyMarketing(result.toString(), appState);
			}
			else
			{
				showLoadError();
			}
		}
	};


	private StatusListener scheduleErrorListener = new StatusListener()
	{
		@Override
		public void onStatus(String message,Boolean updateRequired)
		{
			System.out.print(message);
			showLoadError();
		}
	};

	private ResultListener scheduleResponseListener = new ResultListener()
	{
		@Override
		public void onParsed(JSONObject result)
		{
			if (result!=null)
			{
				onScheduleLoaded(result.toString());
			}
			else
			{
				showLoadError();
			}
		}
	};


	/**
	 * A non-empty alert message is shown first, and isFirst is stored so CloseMessage can continue
	 * the same way later; with no message the next step runs at once. isFirst is true when no site
	 * code was configured, which leads to the no-cinemas dialog, and false after a schedule load,
	 * which leads to the loyalty error check.
	 */
	private void showSiteMessage(Boolean isFirst)
	{
		if (!appState.getAlertMessage().equals(""))
		{
			showNoCinemasOnClose = isFirst;
			hideLoadingScreen();
			// Colons are stripped from the title resource before it is used.
			dialog = AppUtils.createDialog(getResources().getString(PatronLegacyResourceIds.siteMessage).replace(":",""),appState.getAlertMessage(),LayoutIds.dialog_closemessage,this);
			dialog.show();
		}
		else
		{
			if (isFirst)
			{
				showNoCinemas();
			}
			else
			{
				showLoyaltyError();
			}
		}
	}



	/**
	 * When a cinema has just been chosen, its site is applied before the config is parsed, so that
	 * the site code check and the requests that follow use the new site.
	 */
	private void onCinemaDataLoaded(String circuitData)
	{
		if (appState.currentCinema!=null) appState.updateSiteFromCinema(this);
		if ( BookingParser.applyConfig(circuitData, appState, this))
		{
			// An empty site code after a successful config means no cinema is selected, so no
			// schedule can be requested.
			if (appState.getSiteCode().equals(""))
			{
				hideLoadingScreen();
				showSiteMessage(true);
			}
			else
			{
				loadMarketingInfo();
				loadSchedule();
			}
		}
		else
		{
			showLoadError();
		}
	}


	private void showNoCinemas()
	{
		hideLoadingScreen();
		dialog = AppUtils.createDialog(getResources().getString(PatronLegacyResourceIds.noLocalCinema),getResources().getString(PatronLegacyResourceIds.bespokeNoCinemas),LayoutIds.dialog_nocinemas, this);
		dialog.show();
	}


	/**
	 * The cache date is updated before saving so that refreshIfStale measures its 30 minutes from
	 * this load. Featured showings are picked before updateHomeViews, because that method shows or
	 * hides the featured section based on them.
	 */
	private void onScheduleLoaded(String scheduleData)
	{
		if (BookingParser.applyEvents(scheduleData, appState, this))
		{
			appState.updateCacheDate(this);
			hideLoadingScreen();
			updateNavBar();
			// Clearing the chosen cinema matters: refreshIfStale forces a new fetch whenever it is
			// non-null.
			appState.currentCinema = null;
			appState.pickFeaturedShowings();
			appState.saveSettings(this);
			updateHomeViews();
			showSiteMessage(false);
		}
		else
		{
			showLoadError();
		}
	}


	/**
	 * The cache date is reloaded so the message reflects what is actually stored; a time of 0
	 * means no data has ever been saved, otherwise the last site name and save date are shown.
	 */
	private void showLoadError()
	{
		hideLoadingScreen();
		appState.loadCacheDate(this);
		String detail = (appState.getCacheDate().getTime()==0 ? getResources().getString(PatronLegacyResourceIds.noStoredData) : getResources().getString(PatronLegacyResourceIds.lastStoredData) + " " + appState.getSiteName() + " " + getResources().getString(PatronLegacyResourceIds.onDate) + " "+AppUtils.formatDate(appState.getCacheDate(), true,appState));
		dialog = AppUtils.createDialog(getResources().getString(PatronLegacyResourceIds.errorGettingData),getResources().getString(PatronLegacyResourceIds.thisAppReliesOn) + " " +detail,LayoutIds.dialog_close, this);
		dialog.show();
	}


	/**
	 * Nothing is shown unless a loyalty setting exists, the result is not empty and loyalty is
	 * enabled; the server's result text becomes the message and the loyalty name fills the custom
	 * view.
	 */
	private void showLoyaltyError()
	{
		if ((!appState.loyaltySetting.equals(""))&&(!appState.resultEmpty)&&(appState.loyaltyEnabled))
		{
			hideLoadingScreen();
	        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(getResources().getString(PatronLegacyResourceIds.validationError));
			alertDialogBuilder.setMessage(appState.resultText);

			View dialogView = View.inflate(this, LayoutIds.dialog_loyaltyerror, null);
			TextView errorText = ((TextView)dialogView.findViewById(ViewIds.loyaltyErrorText));
			errorText.setText(appState.loyaltyName);

			alertDialogBuilder.setView(dialogView);
	        this.dialog = alertDialogBuilder.create();
	        this.dialog.show();
		}
	}



	/**
	 * The title is always updated, but the buttons and the spinner are only set up when the
	 * overlay is hidden. A second call, such as loadSchedule after loadCinemaData, only retitles
	 * the overlay without restarting the animation.
	 */
	private void showLoadingScreen(String title)
	{
		loadingTitle.setText(title);
		if (loadingLayout.getVisibility()==View.GONE)
		{
			AppUtils.setVisible(bookingButton, (appState.bookings.size()>0));

			AppUtils.setVisible(loyaltyButton, (appState.loyaltyEnabled && appState.useBarcodes));
			// Visibility is read back after setVisible so that the label is filled only when the
			// button is actually shown.
			if (loyaltyButton.getVisibility()==View.VISIBLE)
			{
				loyaltyButtonText.setText(appState.loyaltyName);
			}
			loadingLayout.setVisibility(View.VISIBLE);
			loadingImage.startAnimation(rotateAnimation);
		}
	}


	private void showUpdateRequired()
	{
		hideLoadingScreen();
		dialog = AppUtils.createDialog(getResources().getString(PatronLegacyResourceIds.updateRequired),getResources().getString(PatronLegacyResourceIds.forceUpdateText),LayoutIds.dialog_close,this);
		dialog.show();
	}



	/**
	 * Without a network the error dialog is shown at once and no request is made; the availability
	 * flag is also recorded in the shared state.
	 */
	private void refreshData()
	{
		scrollView.smoothScrollTo(0, 0);
		appState.networkAvailable = AppUtils.isNetworkAvailable(getApplicationContext());
		if (appState.networkAvailable)
		{
			loadCinemaData();
		}
		else
		{
			showLoadError();
		}
	}


	/**
	 * dialog is null until the first dialog has been created.
	 */
	private void dismissDialog()
	{
		if (dialog!=null)
		{
			dialog.dismiss();
		}
	}


	/**
	 * Public with a View parameter so it can serve as a layout onClick handler; after the dialog
	 * closes it tries to rebuild the screen from cached data.
	 */
	public void CloseDialog(View view)
	{
		dismissDialog();
		loadCachedData();
	}

	public void CloseLoyalty(View view)
	{
		dismissDialog();
	}

	/**
	 * Continues the chain that showSiteMessage chose when it opened the message.
	 */
	public void CloseMessage(View view)
	{
		dismissDialog();
		if (showNoCinemasOnClose)
		{
			showNoCinemas();
		}
		else
		{
			showLoyaltyError();
		}
	}


	public void clickCinemas(View view)
	{
		dismissDialog();
		startActivity(new Intent (this,CinemasList.class));
	}


	/**
	 * The first request of the load chain, keyed by circuit code. The nocache parameter carries
	 * the current timestamp so that each request differs.
	 */
	private void loadCinemaData()
	{
		showLoadingScreen(getResources().getString(PatronLegacyResourceIds.bespokeLoadingCinemaData));
		ApiRequest request = new ApiRequest(appState.getApiUrl(),10000, appState);
		request.putParam("c",appState.getCircuitCode());
		request.putParam("f","circuitInfo");
		request.putParam("v","6");
		request.putParam("platform", RatingData.toCode(appState.isAmazonBuild()));
		request.putParam("nocache",AppUtils.currentTimestamp());
		request.putParam("returnType","json");
		request.setStatusListener(circuitErrorListener);
		request.setResultListener(circuitResponseListener);
		request.startRequest();
	}

	/**
	 * Runs without a loading overlay and is keyed by site code rather than circuit code.
	 */
	private void loadMarketingInfo()
	{
		ApiRequest request = new ApiRequest(appState.getApiUrl(),10000, appState);
		request.putParam("s",appState.getSiteCode());
		request.putParam("f","getMarketingInfo");
		request.putParam("v","6");
		request.putParam("platform", RatingData.toCode(appState.isAmazonBuild()));
		request.putParam("nocache",AppUtils.currentTimestamp());
		request.putParam("returnType","json");
		request.setStatusListener(marketingErrorListener);
		request.setResultListener(marketingResponseListener);
		request.startRequest();
	}

	/**
	 * Retitles the overlay that loadCinemaData opened; the loyalty parameter is sent only when a
	 * loyalty setting exists.
	 */
	private void loadSchedule()
	{
		showLoadingScreen(getResources().getString(PatronLegacyResourceIds.loadingScheduleData));

		ApiRequest request = new ApiRequest(appState.getApiUrl(), 10000, appState);
		request.putParam("s",appState.getSiteCode());
		if (!appState.loyaltySetting.equals(""))
		{
			request.putParam("loy",appState.loyaltySetting);
		}
		request.putParam("f","schedule");
		request.putParam("v","6");
		request.putParam("platform", RatingData.toCode(appState.isAmazonBuild()));
		request.putParam("nocache",AppUtils.currentTimestamp());
		request.putParam("returnType","json");
		request.setStatusListener(scheduleErrorListener);
		request.setResultListener(scheduleResponseListener);

		request.startRequest();
	}

	/**
	 * The animation is cleared as well as the layout being hidden, so that the spinner does not
	 * keep running while it is invisible.
	 */
	private void hideLoadingScreen()
	{
		loadingImage.clearAnimation();
		loadingLayout.setVisibility(View.GONE);
	}


	/**
	 * Headers use the primary or secondary colour depending on the setting. Each section button is
	 * shown only when its data is present, and the featured section is hidden completely when no
	 * featured showings were picked.
	 */
	private void updateHomeViews()
	{
		int foreColor = (appState.isUsePriForHomeHeaders() ? ColorRes.pricolor : ColorRes.seccolor);
		nowShowingText.setTextColor(ContextCompat.getColor(this, foreColor));
		showingTodayDate.setText(AppUtils.currentDayMonth());

		if (appState.featuredShowings.size()>0)
		{
			featuredEventsTitle.setTextColor(ContextCompat.getColor(this, foreColor));
			featuredEventsTitle.setVisibility(View.VISIBLE);
			featuredEventsLayout.setVisibility(View.VISIBLE);
			populateFeaturedEvents();
		}
		else
		{
			featuredEventsLayout.setVisibility(View.GONE);
			featuredEventsTitle.setVisibility(View.GONE);
		}



		populateHomeLinks();

		// The live button needs both the event cinema flag and at least one event cinema showing.
		AppUtils.setVisible(liveButton, (appState.showEventCinema && (appState.eventCinemaShowings.size()>0)));
		AppUtils.setVisible(customButton, !appState.getCustomEvent().equals(""));
		AppUtils.setVisible(comingSoonButton, (appState.comingSoonShowings.size()>0));
		AppUtils.setVisible(specialsButton, (appState.specials.size()>0));
		AppUtils.setVisible(bookingsButton, (appState.bookings.size()>0));

		AppUtils.setVisible(loyaltyButtonLayout, appState.loyaltyEnabled);
		if (loyaltyButtonLayout.getVisibility()==View.VISIBLE)
		{
			loyaltyButtonLabel.setText(appState.loyaltyName);
		}

		websiteButton.setText(appState.getSiteWebsite());
	}


	/**
	 * Does nothing when nothing was ever cached, meaning a cache time of 0. Otherwise the stored
	 * circuit JSON and then the schedule JSON are parsed in turn. If either is missing or fails to
	 * parse, the screen is left as it was. The final hideLoadingScreen closes the overlay on those
	 * paths too.
	 */
	private void loadCachedData()
	{
		if (appState.getCacheDate().getTime()!=0)
		{
			showLoadingScreen(getResources().getString(PatronLegacyResourceIds.loadingCachedData));
			// The chosen cinema is cleared so the cached config is applied without switching site.
			appState.currentCinema = null;
			SharedPreferences settings = getSharedPreferences("Prefs", MODE_PRIVATE);
			String cinemaData = settings.getString("cinemaCache", "");
			if (!cinemaData.equals(""))
			{
				if (BookingParser.applyConfig(cinemaData, appState, this))
				{
					String scheduleData = settings.getString("scheduleCache", "");

					if (!scheduleData.equals(""))
					{
						if (BookingParser.applyEvents(scheduleData, appState, this))
						{
							hideLoadingScreen();
							updateNavBar();
							appState.pickFeaturedShowings();
							updateHomeViews();
							showSiteMessage(false);
						}
					}

				}
			}
			hideLoadingScreen();
		}
	}


	/**
	 * Looks the nav bar views up directly, so it works in onCreate before the fields are bound.
	 */
	private void updateNavBar()
	{
		TextView titleText = (TextView)findViewById(ViewIds.mainNavBarText);
		AppUtils.showLogo((ImageView)findViewById(ViewIds.mainNavBarImage), titleText, appState, this);
	}



	/**
	 * Back on the home screen ends the whole app process rather than only finishing this activity.
	 */
	@Override
	public void onBackPressed()
	{
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onBackPressed();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// requestWindowFeature must run before setContentView, or Android throws.
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.activity_mainpage);

		appState = AppStore.getInstance(this);
		updateNavBar();
	}
	
	
	/**
	 * Views are looked up again on every resume, and the screen is drawn from the current state
	 * before refreshIfStale possibly starts a new load.
	 */
	@Override
	public void onResume()
	{
		super.onResume();


		scrollView = (ScrollView)findViewById(ViewIds.mainScrollView);
		loadingLayout = (RelativeLayout) findViewById(ViewIds.mainLoadingLayout);
		loadingTitle = (TextView)findViewById(ViewIds.mainLoadingTitle);
		loadingImage = (ImageView)findViewById(ViewIds.mainLoadingImage);
		rotateAnimation = AnimationUtils.loadAnimation(getApplicationContext(), AnimRes.rotate);
		bookingButton = (RelativeLayout) findViewById(ViewIds.mainLoadingBookingButton);
		loyaltyButton = (RelativeLayout) findViewById(ViewIds.mainLoadingLoyaltyButton);
		loyaltyButtonText = (TextView)findViewById(ViewIds.mainLoadingLoyaltyButtonText);

		nowShowingText = (TextView)findViewById(ViewIds.mainNowShowingText);
		showingTodayDate = (TextView)findViewById(ViewIds.mainButtonShowingTodayDate);
		featuredEventsTitle = (TextView)findViewById(ViewIds.mainNowFeaturedEventsTitle);
		featuredEventsLayout = (LinearLayout)findViewById(ViewIds.mainNowFeaturedEventsLayout);
		homeLinksLayout = (LinearLayout)findViewById(ViewIds.mainHomeScreenLinksLayout);
		liveButton = (RelativeLayout)findViewById(ViewIds.mainButtonLive);
		customButton = (RelativeLayout)findViewById(ViewIds.mainButtonCustom);
		comingSoonButton = (RelativeLayout)findViewById(ViewIds.mainButtonComingSoon);
		loyaltyButtonLayout = (RelativeLayout)findViewById(ViewIds.mainButtonLoyalty);
		bookingsButton = (RelativeLayout) findViewById(ViewIds.mainButtonBookings);
		loyaltyButtonLabel = (TextView)findViewById(ViewIds.mainButtonLoyaltyText);
		specialsButton = (RelativeLayout)findViewById(ViewIds.mainButtonSpecials);
		websiteButton = (TextView)findViewById(ViewIds.mainWebsiteButton);

		updateHomeViews();
		appState = AppStore.getInstance(this);

        refreshIfStale();
	}
	




	/**
	 * Rebuilds the rows from scratch each time. Each row's tag holds its Film, which clickShowcase
	 * reads back.
	 */
	private void populateFeaturedEvents()
	{
		featuredEventsLayout.removeAllViews();
		for (Film featuredEvent : appState.featuredShowings)
		{
			View showcaseRow = View.inflate(this, LayoutIds.cell_showcase, null);
			featuredEvent.bindShowcase(showcaseRow, appState);
			showcaseRow.setTag(featuredEvent);
			featuredEventsLayout.addView(showcaseRow);
			featuredEventsLayout.invalidate();
		}
	}



	/**
	 * The layout is hidden when there are no links; links whose createView returns null are
	 * skipped.
	 */
	private void populateHomeLinks()
	{
		homeLinksLayout.removeAllViews();
		AppUtils.setVisible(homeLinksLayout, (appState.homeScreenLinks.size()>0));

		for (PerformanceLink homeScreenLink : appState.homeScreenLinks)
		{
			View view = homeScreenLink.createView(this, appState);
			if (view!=null)
			{
				homeLinksLayout.addView(view);
			}
		}
	}



	/**
	 * Each date button resets the film filter index, which NowShowing reads together with the date
	 * range.
	 */
	public void clickToday(View view)
	{
		appState.dateFilter = DateRange.Today;
		appState.filterIndex = 0;
		startActivity(new Intent (this,NowShowing.class));
	}

	public void clickSevenDays(View view)
	{
		appState.dateFilter = DateRange.SevenDays;
		appState.filterIndex = 0;
		startActivity(new Intent (this,NowShowing.class));
	}

	public void clickAll(View view)
	{
		appState.dateFilter = DateRange.All;
		appState.filterIndex = 0;
		startActivity(new Intent (this,NowShowing.class));
	}

	public void clickMovies(View view)
	{
		appState.mediaFilter = ListingType.Movies;
		startActivity(new Intent (this,EventList.class));
	}

	public void clickEventCinema(View view)
	{
		appState.mediaFilter = ListingType.EventCinema;
		startActivity(new Intent (this,EventList.class));
	}

	/**
	 * Hands the custom showing to EventDetails with no selected date.
	 */
	public void clickCustom(View view)
	{
		appState.selectedDate = "";
		appState.pendingShowing = appState.customShowing;
		startActivity(new Intent (this,EventDetails.class));
	}

	public void clickBack(View view)
	{
	}


	public void clickComingSoon(View view)
	{
		appState.mediaFilter = ListingType.ComingSoon;
		startActivity(new Intent (this,EventList.class));
	}

	/**
	 * The tag is the Film set in populateFeaturedEvents; a view without one only clears the
	 * selected date.
	 */
	public void clickShowcase(View view)
	{
		appState.selectedDate = "";
		Film featuredEvent = (Film)view.getTag();
		if (featuredEvent!=null)
		{
			appState.selectedDate = "";
			appState.pendingShowing = featuredEvent;
			startActivity(new Intent (this,EventDetails.class));
		}
	}



	public void clickLoyalty(View view)
	{
		startActivity(new Intent (this,LoyaltyCard.class));
	}

	public void clickBooking(View view)
	{
		startActivity(new Intent (this,BookingList.class));
	}

	public void clickRefresh(View view)
	{
		refreshData();
	}

	public void clickSettings(View view)
	{
		startActivity(new Intent (this,Settings.class));
	}

	public void clickSpecials(View view)
	{
		startActivity(new Intent (this,SpecialsList.class));
	}


	/**
	 * No browser is opened when buildUrl returns an empty string.
	 */
	public void clickWebsite(View view)
	{
		AppUtils.logAnalyticsEvent("open_web","from_main",appState);
		String url = AppUtils.buildUrl(appState.getSiteWebsite(), getResources().getString(PatronLegacyResourceIds.bespokeWebsite), true);
		if (!url.equals("")) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}


	/**
	 * A fetch happens when nothing is cached, when a cinema was just chosen, or when the cache has
	 * expired. With no site code the no-cinemas dialog is shown instead. For example, a cache
	 * saved 20 minutes ago gives 1,200,000 ms, which is below 1,800,000, so the cached data is
	 * reused and only the featured showings are picked again.
	 */
	private void refreshIfStale()
	{
		if (appState.getCacheDate().getTime()!=0)
		{
			if (appState.currentCinema==null)
			{
				if (appState.getSiteCode().equals("")) { showNoCinemas(); } else
				{
					// cached schedule is reused for 30 minutes
					long expiresAt = appState.getCacheDate().getTime() + 1800000L;
					long now = new Date().getTime();

					if (now > expiresAt)
					{
						refreshData();
					} else
					{
						appState.pickFeaturedShowings();
						updateHomeViews();
					}
				}
			} else
			{
				refreshData();
			}
		} else
		{
			refreshData();
		}
	}
}
