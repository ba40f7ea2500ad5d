package net.fenvero.patronlegacy.pages;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.AppUtils;
import net.fenvero.patronlegacy.LayoutIds;
import net.fenvero.patronlegacy.ViewIds;
import net.fenvero.patronlegacy.adapter.SpecialsAdapter;
import net.fenvero.patronlegacy.booking.PerformanceOption;

/**
 * Lists specials from the shared AppStore. The list is rebuilt on every resume.
 */
public class SpecialsList extends Activity {
	
    private AppStore state;
    private ExpandableListView showingsList;
    
    private void setupNavBar() {
    	TextView navBarText = (TextView)findViewById(ViewIds.specialsListNavBarText);    	
    	ImageView navBarImage = (ImageView)findViewById(ViewIds.specialsListNavBarImage); 
		AppUtils.showLogo(navBarImage, navBarText, state, this);
    }

    private void loadShowings() {
    	
    	// A cache date of time 0 means no cinema data has been loaded, so the screen is left
    	// instead of showing an empty list.
    	if(state.getCacheDate().getTime()==0) {
        	// Return to start page
    		clickBack(null);
        } else {
        	// Find the list and set up the adapter
        	showingsList = (ExpandableListView)findViewById(ViewIds.specialsList);  
        	setupAdapter();
        }
    }
    
    private void setupAdapter() {
        // Create the header
    	if (showingsList.getHeaderViewsCount()<1) {    	
	     	View headerView = View.inflate(this, LayoutIds.header_specials, null); 
	    	// false makes the header row not selectable.
	    	showingsList.addHeaderView(headerView, null, false);
    	}
    	
    	// Pass the appstore and options list to the adapter
    	SpecialsAdapter specialsAdapter = new SpecialsAdapter(this, state.specials, state);
    	showingsList.setAdapter(specialsAdapter);
    	
    }
    
    // Click to show event
    public void chooseShowing(View view) {
    	PerformanceOption tag = (PerformanceOption)view.getTag();
    	// Views without a PerformanceOption tag are ignored.
    	if (tag!=null) {
    		// Both values are stored on the shared store before EventDetails is started.
    		state.pendingShowing = tag.getFilm();
    		state.selectedDate=tag.getSortKey(); 
    		AppUtils.logAnalyticsEvent("load_event", "from_specials_" + state.pendingShowing.getCode(), state);
    	    startActivity(new Intent(this, EventDetails.class));
    	}
    }
    
    // Click back button
    public void clickBack(View view) {
    	onBackPressed();
    }


       
    public void clickRefresh(View view) {
    }
    
    // Back Key (Virtual Button)
	@Override
	public void onBackPressed(){
		// Handle return 
		super.onBackPressed();
	}
    
    // Click/Tap Offer More Info Button
    public void clickMoreInfo(View view) {
    	// The tag holds the offer link. An empty built URL opens nothing.
    	String tag = (String)view.getTag();
    	if (tag!=null) {
    		String url = AppUtils.buildUrl(tag, state.getSiteWebsite(), false);
			if (!url.equals("")) {
				Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
		    	startActivity(intent);    		
			}
    	}
    }

    // On Screen Creation
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Create layout
    	super.onCreate(savedInstanceState);
        // Must precede setContentView, as in Settings.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.activity_specialslist);
    	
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
    	
    	// Fill the Events List
    	loadShowings();
    	
    }
    
    
    
}
