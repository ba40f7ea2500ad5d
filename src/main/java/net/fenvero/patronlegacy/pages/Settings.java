/*
 * Runs the settings screen: it edits the name, email and phone kept in the "Prefs" shared
 * preferences, shows the loyalty card state, the site header and the analytics opt-in or opt-out
 * button, and offers to clear stored data. onResume fetches the AppStore and preferences, looks up
 * the views, then calls refreshViews, which fills the fields and installs focus listeners so each
 * field is saved when it loses focus. The public methods taking a View are click handlers for
 * dialogs and navigation. Clearing takes two steps: showDialog records pendingClear, then
 * ConfirmDelete dispatches on it.
 */
package net.fenvero.patronlegacy.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.AppUtils;
import net.fenvero.patronlegacy.ColorRes;
import net.fenvero.patronlegacy.DrawableIds;
import net.fenvero.patronlegacy.LayoutIds;
import net.fenvero.patronlegacy.PatronLegacyResourceIds;
import net.fenvero.patronlegacy.ViewIds;

public class Settings extends Activity {
	
	
	// Class Variables
	private AlertDialog dialog = null;
	/**
	 * Stays null until onResume runs, so every save and clear method relies on onResume having run
	 * first.
	 */
	private SharedPreferences prefs = null;
	/**
	 * Replaced with AppStore.getInstance on every onResume, so values changed on other screens are
	 * picked up.
	 */
	private AppStore state;
	private EditText nameField;
	private EditText emailField; 
	private EditText phoneField; 
	private ImageView emailGlyph; 
	private ImageView phoneGlyph;
	private ImageView loyaltyGlyph;
	private TextView loyaltyNumberText;
	private RelativeLayout loyaltyHolder;
	private TextView loyaltyLabel;
	private LinearLayout siteInfoBox;
	private TextView cinemaNameText;
	private TextView optOutButton;
	private TextView versionText;
	/**
	 * Written by showDialog and read by ConfirmDelete to pick which clear runs; it is not reset
	 * after a clear.
	 */
	private ClearTarget pendingClear = null;
	
	private enum ClearTarget {UserDetails, CinemaData, Bookings};
	
	/**
	 * Reads everything from prefs and state, so it must run after onResume has set prefs and every
	 * view field; the clear methods call it again so emptied values show at once.
	 */
	private void refreshViews() {
		// Setup name Field
		nameField.setText(prefs.getString("settingName", ""));
		// setOnFocusChangeListener replaces any earlier listener, so calling refreshViews again
		// does not stack saves.
		this.nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				// Perform Action on Focus Change
				if (hasFocus==false) {saveName();};
			}
		});
	
		// Setup Email Field
		emailField.setText(prefs.getString("settingEmail", ""));
		this.emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				// Perform Action on Focus Change
				if (hasFocus==false) {saveEmail();};
			}
		});
		// Sets the glyph for the restored email before the user edits anything.
		updateEmailGlyph();		

		// Setup Telephone Field
		phoneField.setText(prefs.getString("settingTelephone", ""));
		this.phoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				// Perform Action on Focus Change
				if (hasFocus==false) {savePhone();};
			}
		});
		updatePhoneGlyph();
		
		// Setup Loyalty Holder
		if (state.loyaltyEnabled) {
			loyaltyHolder.setVisibility(View.VISIBLE);
			loyaltyLabel.setText(state.loyaltyName);
			String addText = "";
			// Picks the loyalty text: an empty setting gives the addYour string plus the scheme
			// name, e.g. "Club" gives the addYour string followed by " Club"; a set value with
			// resultEmpty true shows the stored value itself; otherwise the editYour string plus
			// the name.
			if (state.loyaltySetting.equals("")) {
				addText = getResources().getString(PatronLegacyResourceIds.addYour) + " " + state.loyaltyName;
			} else {
				if (state.resultEmpty) {
					addText = state.loyaltySetting;
				} else {
					addText = getResources().getString(PatronLegacyResourceIds.editYour) + " " + state.loyaltyName;
				}
			}
			loyaltyNumberText.setText(addText);
			updateLoyaltyGlyph();
		} else {
			loyaltyHolder.setVisibility(View.GONE);
		}
		
		// Setup Site Header
		AppUtils.setVisible(siteInfoBox, !state.isSingleSite());
		if (!state.isSingleSite()) {
			cinemaNameText.setText(state.getSiteName());
		}
		
		// Update analytics opt out button
		updateOptOutButton();
		
		// Display version text
		versionText.setText(getResources().getString(PatronLegacyResourceIds.appVersion) + " " + AppUtils.getVersionName(this));
		
	}
	
	/**
	 * Stores the target before showing the dialog so the confirm handler knows what to clear; the
	 * dialog field is overwritten, so only the newest dialog can be dismissed.
	 */
	private void showDialog(ClearTarget clear, String title) {
		// Build the confirmation dialog for clearing data
		pendingClear = clear;
		dialog = AppUtils.createDialog(title, getResources().getString(PatronLegacyResourceIds.clickBelowToClear), LayoutIds.dialog_confirmdelete, this);	
		dialog.show();
	}
	
	/**
	 * Null check covers a close request before any dialog was created.
	 */
	private void dismissDialog() {
		if (dialog!=null) {
			dialog.dismiss();
		}
	}
	
	private void setupNavBar() {
		TextView navBarText = (TextView)findViewById(ViewIds.settingsListNavBarText);    	
		ImageView navBarImage = (ImageView)findViewById(ViewIds.settingsListNavBarImage); 
		AppUtils.showLogo(navBarImage, navBarText, state, this);
	}
	
	private Boolean updateEmailGlyph() {
		// An empty field counts as valid, so the user can blank the email. An invalid entry turns
		// the glyph into a clickable info icon. The Boolean result lets saveEmail decide whether
		// to store.
		Boolean valid = (AppUtils.isValidEmail(emailField.getText().toString()) || emailField.getText().toString().equals(""));
		if (valid) {
			emailGlyph.setImageResource(DrawableIds.tick_pri);
			emailGlyph.setClickable(false);
			emailGlyph.setBackgroundColor(ContextCompat.getColor(this, ColorRes.seccolor));
		} else {
			emailGlyph.setImageResource(DrawableIds.info_sold);
			emailGlyph.setClickable(true);
			emailGlyph.setBackgroundResource(DrawableIds.buttonback_onsec);	
		}
		return valid;				
	}

	private Boolean updatePhoneGlyph() {
		// Same pattern as the email glyph, using isNumeric; empty text is also valid.
		Boolean valid = (AppUtils.isNumeric(phoneField.getText().toString()) || phoneField.getText().toString().equals(""));
		if (valid) {
			phoneGlyph.setImageResource(DrawableIds.tick_pri);
			phoneGlyph.setClickable(false);
			phoneGlyph.setBackgroundColor(ContextCompat.getColor(this, ColorRes.seccolor));
		} else {
			phoneGlyph.setImageResource(DrawableIds.info_sold);
			phoneGlyph.setClickable(true);
			phoneGlyph.setBackgroundResource(DrawableIds.buttonback_onsec);	
		}
		return valid;				
	}

	private void updateLoyaltyGlyph() {
		// Shows the clickable info icon only when a loyalty value is stored and resultEmpty is
		// false; an empty setting always gets the tick.
		if (!state.resultEmpty && (!state.loyaltySetting.equals(""))) {
			loyaltyGlyph.setImageResource(DrawableIds.info_sold);
			loyaltyGlyph.setClickable(true);
			loyaltyGlyph.setBackgroundResource(DrawableIds.buttonback_onsec);	
		} else {
			loyaltyGlyph.setImageResource(DrawableIds.tick_pri);
			loyaltyGlyph.setClickable(false);
			loyaltyGlyph.setBackgroundColor(ContextCompat.getColor(this, ColorRes.seccolor));
		}
	}
	
	/**
	 * Blanks five keys, including settingLoyalty and marketing, then resets loyalty in the
	 * AppStore before refreshing, so refreshViews sees both cleared.
	 */
	private void clearUserDetails() {
		Editor editor=prefs.edit();
        editor.putString("settingName","");
        editor.putString("settingEmail","");
        editor.putString("settingTelephone","");
        editor.putString("settingLoyalty","");
        editor.putString("marketing","");
        // commit writes synchronously, so the refreshViews call that follows reads the blanks.
        editor.commit();
        state.resetLoyalty(this);
		refreshViews();
		dismissDialog();
	}
	
	private void clearCinemaData() {
		state.clearCache(this);
		refreshViews();
		dismissDialog();
	}

	private void clearBookings() {
		state.resetBookings(this);
		refreshViews();
		dismissDialog();
	}
	
	private void updateOptOutButton() {
		if (!state.isAnalyticsEnabled()) {
			optOutButton.setText(getResources().getString(PatronLegacyResourceIds.optIn));
			optOutButton.setTextColor(ContextCompat.getColor(this, ColorRes.seccolor));
			optOutButton.setBackgroundResource(DrawableIds.buttonback_prifill);
		} else {
			optOutButton.setText(getResources().getString(PatronLegacyResourceIds.optOut));
			optOutButton.setTextColor(ContextCompat.getColor(this, ColorRes.textonsold));
			optOutButton.setBackgroundResource(DrawableIds.buttonback_soldfill);
		}
	}

	// Back Key (Virtual Button)
	@Override
	public void onBackPressed(){
		// Handle return to previous activity		
		super.onBackPressed();
	}
	
	// On Screen Creation
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Create layout
    	super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.activity_settings);
    	
    	// Grab the application store.
    	state=AppStore.getInstance(this);
    	
        // Setup Navbar
    	setupNavBar();
    	
    }
    
    // When screen becomes active
    @Override
    public void onResume() {
    	// Call superclass
    	super.onResume();
    	
    	// Reset Appstore
    	state=AppStore.getInstance(this);
    	
    	// Read Saved User Details
        prefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
    	
        // Get local Variables
    	nameField = (EditText)findViewById(ViewIds.settingsNameEdit);
    	// Views are looked up on every resume rather than once in onCreate; refreshViews assumes
    	// all of them are set.
    	emailField = (EditText)findViewById(ViewIds.settingsEmailEdit);
    	phoneField = (EditText)findViewById(ViewIds.settingsPhoneEdit);
    	loyaltyNumberText = (TextView)findViewById(ViewIds.settingsLoyaltyNumber);
    	loyaltyHolder = (RelativeLayout)findViewById(ViewIds.settingsLoyaltyHolder);
    	loyaltyLabel = (TextView)findViewById(ViewIds.settingsLoyaltyLabel);
    	emailGlyph = (ImageView)findViewById(ViewIds.settingsEmailGlyph);
    	phoneGlyph = (ImageView)findViewById(ViewIds.settingsPhoneGlyph);
    	loyaltyGlyph = (ImageView)findViewById(ViewIds.settingsLoyaltyGlyph);
    	siteInfoBox = (LinearLayout)findViewById(ViewIds.settingsSiteInfoBox);
    	cinemaNameText = (TextView)findViewById(ViewIds.settingCinemaName);
    	optOutButton = (TextView)findViewById(ViewIds.settingOptOutButton);
    	versionText = (TextView)findViewById(ViewIds.versionNumber);
    	
    	// Update views
    	refreshViews();
    	
    }
       
    // Save name when the field loses focus
    public void saveName() {
		Editor editor=prefs.edit();
        editor.putString("settingName",nameField.getText().toString());
        editor.commit();
		hideKeyboard();
    }

    // Save email when the field loses focus (only if valid)
    public void saveEmail() {
    	// The glyph check both updates the icon and gates the save; invalid text is not stored, so
    	// prefs keeps the previous email.
    	if (updateEmailGlyph()) {
    		Editor editor=prefs.edit();
    		editor.putString("settingEmail",emailField.getText().toString());
    		editor.commit();
    	}
    	hideKeyboard();
    }

    // Save phone when the field loses focus (only if valid)
    public void savePhone() {
    	// Non-numeric text is left unsaved and the earlier phone value stays in prefs.
    	if (updatePhoneGlyph()) {
    		Editor editor=prefs.edit();
    		editor.putString("settingTelephone",phoneField.getText().toString());
    		editor.commit();
    	}
    	hideKeyboard();
    }

    // Hide the keyboard
    private void hideKeyboard() {
    	InputMethodManager imm = (InputMethodManager)getSystemService(
    			INPUT_METHOD_SERVICE);
    	// All the fields share one window, so the name field's token hides the keyboard whichever
    	// field was focused.
    	imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);    	
    }
    
    public void clickRefresh(View view) {
    }
    
    // Clear the data chosen in the confirmation dialog
    public void ConfirmDelete(View view) {
    	// Runs the clear chosen by the most recent showDialog; each clear method also refreshes
    	// the views and closes the dialog.
    	switch (pendingClear) {
    		case UserDetails: { clearUserDetails(); break; }
    		case CinemaData: { clearCinemaData(); break; }
    		case Bookings: { clearBookings(); break; }
    	}
    }

    // Close the open dialog
    public void CloseDialog(View view) {
    	dismissDialog();
    }
    
    // Show loyalty error
    public void loyaltyError(View view) {
    	hideKeyboard();
    	// The message is the AppStore's resultText, with the loyalty scheme name as the title.
    	dialog = AppUtils.createDialog(state.loyaltyName, state.resultText, LayoutIds.dialog_close, this);	
    	dialog.show();    	
    }
    
    // Click Edit Loyalty Card
    public void LoyaltyAddClick(View view) {
    	// Loyalty editing happens on its own screen; onResume then redraws the loyalty row when
    	// the user returns.
    	startActivity(new Intent(this, LoyaltyCard.class));    	
    }
    
    // Show email error
    public void emailError(View view) {
    	hideKeyboard();
    	dialog = AppUtils.createDialog(getResources().getString(PatronLegacyResourceIds.emailAddress), getResources().getString(PatronLegacyResourceIds.emailAddressIncorrect), LayoutIds.dialog_close, this);	
    	dialog.show();    	
    }

    // Show phone error
    public void telephoneError(View view) {
    	hideKeyboard();
    	dialog = AppUtils.createDialog(getResources().getString(PatronLegacyResourceIds.telephone), getResources().getString(PatronLegacyResourceIds.telephoneNumberMust), LayoutIds.dialog_close, this);	
    	dialog.show();    	
    }
    
    // Click back button
    public void clickBack(View view) {
    	// Routes the on-screen back control through the same path as the hardware back key.
    	onBackPressed();
    }
    
    // Click change Cinema
    public void changeCinema(View view) {
    	startActivity(new Intent(this, CinemasList.class));
    }
    
    // Open the vendor website
    public void admitOneClick(View view) {
    	// The analytics event is logged before the browser intent is started.
    	AppUtils.logAnalyticsEvent("open_web", "to_admitone", state);
		Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.vendor.example"));
    	startActivity(intent);    	
    }
    
    // Clear User details
    public void clickClearUser(View view) {
    	showDialog(ClearTarget.UserDetails, getResources().getString(PatronLegacyResourceIds.clearUserContact));
    }
    
    // Clear local cinema cache
    public void clickClearCinema(View view) {
    	showDialog(ClearTarget.CinemaData, getResources().getString(PatronLegacyResourceIds.clearCinemaCache));
    }
    
    // Clear All Bookings
    public void clickClearBookings(View view) {
    	showDialog(ClearTarget.Bookings, getResources().getString(PatronLegacyResourceIds.clearUserBooking));    	
    }
    
    // Toggle Opt Out Click
    public void optOutClick(View view) {
    	// Flips the stored analytics flag, then redraws the button from the new value: disabled
    	// shows optIn on a filled primary background, enabled shows optOut.
    	state.setAnalyticsEnabled(!state.isAnalyticsEnabled(), this);
    	updateOptOutButton(); 
    }
    
    // Privacy Policy Click
    public void privacyClick(View view) {
    	// Opens the browser only when a policy URL is configured and buildUrl, given the site
    	// website, returns a non-empty result; otherwise the tap does nothing.
    	if (!state.privacyPolicyUrl.equals("")) {
    		String url = AppUtils.buildUrl(state.privacyPolicyUrl, state.getSiteWebsite(), true);
			if (!url.equals("")) {
				Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
    	}
    }

    
}
