/*
 * Shows the venues in AppStore.cinemas and lets the user choose one or open its map, contact entry
 * or website. In single-site mode it shows only the venue whose code matches the site code, in a
 * scroll view in place of the list; otherwise a tap in the list sets selectedCinema and opens an
 * options dialog. The action methods all work on selectedCinema and do nothing but close the
 * dialog when it is null. Choosing a venue stores it as currentCinema in the shared store and
 * returns to MainPage.
 */
package net.fenvero.patronlegacy.pages;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.AppUtils;
import net.fenvero.patronlegacy.LocationHelper;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.adapter.CinemaAdapter;
import net.fenvero.patronlegacy.booking.Venue;

public class CinemasList extends Activity {

    ListView cinemaList;
    ScrollView singleCinemaScroller;
    AlertDialog dialog = null;
    private AppStore appState;
    /**
     * Set by a list tap or by the single-site match; read by every action method.
     */
    private Venue selectedCinema = null;
    /**
     * Created only in mapTask, and only when a GPS provider exists.
     */
    LocationHelper locationHelper;

    private void showCinemaOptions() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(selectedCinema.getName());
        View dialogView = View.inflate(this, R.layout.dialog_chosencinema, null);
        // The map button needs both coordinates; a latitude with an empty longitude still hides
        // it.
        if (selectedCinema.getLatitude().equals("") || selectedCinema.getLongitude().equals("")) {
            dialogView.findViewById(R.id.chooseCinemaMapButton).setVisibility(View.GONE);
        }
        if (selectedCinema.getTelephone().equals("")) {
            dialogView.findViewById(R.id.chooseCinemaPhoneButton).setVisibility(View.GONE);
        }
        if (selectedCinema.getWebsite().equals("")) {
            dialogView.findViewById(R.id.chooseCinemaWebButton).setVisibility(View.GONE);
        }
        dialogBuilder.setView(dialogView);
        dialog = dialogBuilder.create();
        dialog.show();
    }

    private void dismissDialog() {
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }

    private void setupNavBar() {
        TextView tvHeadingText = (TextView) findViewById(R.id.cinemaNavBarText);
        ImageView navLogo = (ImageView) findViewById(R.id.cinemaNavBarImage);
        AppUtils.showLogo(navLogo, tvHeadingText, appState, this);
    }

    private void refreshView() {
        // A cache time of 0 together with an empty venue list means nothing has been loaded, so
        // the screen returns at once; either condition alone lets it continue.
        if (appState.getCacheDate().getTime() == 0 && appState.cinemas.size() < 1) {
            clickBack(null);
        } else {
            if (!appState.getSiteCode().equals("")) {

            }
            if (appState.isSingleSite()) {
                // The loop does not break, so if several venues share the site code the last one
                // is kept; a null result sends the user back.
                for (Venue v : appState.cinemas) {
                    if (v.getCode().equals(appState.getSiteCode())) {
                        selectedCinema = v;
                    }
                }
                if (selectedCinema == null) {
                    clickBack(null);
                } else {
                    cinemaList.setVisibility(View.GONE);
                    singleCinemaScroller.setVisibility(View.VISIBLE);
                    showCinemaDetails();
                }
            } else {
                cinemaList.setVisibility(View.VISIBLE);
                singleCinemaScroller.setVisibility(View.GONE);
                showCinemaList();
            }
        }
    }

    private void showCinemaList() {
        // refreshView runs on every resume, so the header is added only once; it takes position 0
        // in the click handler.
        if (cinemaList.getHeaderViewsCount() < 1) {
            View headerView = View.inflate(this, R.layout.header_cinemas, null);
            cinemaList.addHeaderView(headerView, null, false);
        }
        CinemaAdapter adapter = new CinemaAdapter(this, appState.cinemas, appState);
        cinemaList.setAdapter(adapter);
        cinemaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Position 1 maps to venue index 0 because of the header; positions past the end
                // of the list are ignored.
                if (position > 0){
                    position--;
                }
                if (position >= appState.cinemas.size()){
                    return;
                }
                selectedCinema = appState.cinemas.get(position);
                if (selectedCinema != null) {
                   showCinemaOptions();
                }
            }
        });
    }

    private void showCinemaDetails() {
        TextView name = (TextView) findViewById(R.id.singleCinemaName);
        name.setText(selectedCinema.getName());
        TextView address1 = (TextView) findViewById(R.id.singleCinemaAddress1);
        address1.setText(selectedCinema.getAddress1());
        TextView address2 = (TextView) findViewById(R.id.singleCinemaAddress2);
        address2.setText(selectedCinema.getAddress2());
        TextView phone = (TextView) findViewById(R.id.singleCinemaPhone);
        // Empty values still fill the text fields, but the matching buttons below are hidden; the
        // map button needs both coordinates.
        phone.setText(getResources().getString(R.string.bespokePhonePrefix) + " " + selectedCinema.getTelephone());
        TextView website = (TextView) findViewById(R.id.singleCinemaWebsite);
        website.setText(selectedCinema.getWebsite());
        if (selectedCinema.getTelephone().equals("")) {
            findViewById(R.id.singleCinemaPhoneButton).setVisibility(View.GONE);
        }
        if (selectedCinema.getWebsite().equals("")) {
            findViewById(R.id.singleCinemaWebButton).setVisibility(View.GONE);
        }
        if (selectedCinema.getLatitude().equals("") || selectedCinema.getLongitude().equals("")) {
            findViewById(R.id.singleCinemaMapButton).setVisibility(View.GONE);
        }
    }

    /**
     * Stores the venue as currentCinema in the shared store, then goes to MainPage through
     * onBackPressed, which also closes the dialog.
     */
    public void chooseTask(View v) {
        if (selectedCinema != null) {
            appState.currentCinema = selectedCinema;
            clickBack(v);
        }
    }

    public void clickBack(View v) {
        onBackPressed();
    }

    public void clickRefresh(View v) {
    }

    public void mapTask(View v) {
        if (selectedCinema != null) {
            // On Android 6.0 and later the fine-location permission is requested at run time;
            // requestPermissions returns at once and the answer arrives later, so the code below
            // runs without waiting for it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (!AppUtils.hasLocationPermission(this)) {
                    String[] PERMISSIONS_LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};
                    ActivityCompat.requestPermissions(this, PERMISSIONS_LOCATION, 18);
                }
            }
            if (selectedCinema.getLatitude().equals("") || selectedCinema.getLongitude().equals("")) {
                //NO LAT LONG
            } else {
                AppUtils.logAnalyticsEvent("cinema_list", "map_event", appState);
                // Unparsable coordinates become 0.0.
                double lon = AppUtils.parseDoubleOrDefault(selectedCinema.getLongitude(), 0.0);
                double lat = AppUtils.parseDoubleOrDefault(selectedCinema.getLatitude(), 0.0);
                LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                List<String> providers = mlocManager.getAllProviders();
                // With a GPS provider, directions run from the current fix to the venue, labelled
                // with its URL-encoded name so spaces and symbols keep the query intact; without a
                // fix the helper is asked to prompt for location. Without a GPS provider only the
                // venue coordinates are queried.
                if (providers.contains(LocationManager.GPS_PROVIDER)) {
                    locationHelper = new LocationHelper(this);
                    if (locationHelper.hasLocation()) {
                        String currentLat = Double.toString(locationHelper.getLatitude());
                        String currentLong = Double.toString(locationHelper.getLongitude());
                        Intent calcDirection = new Intent(
                                android.content.Intent.ACTION_VIEW,
                                Uri.parse(String.format("https://maps.google.com/maps?f=d&saddr=%s,%s&daddr=%s,%s(%s)", currentLat, currentLong, lat, lon, Uri.encode(selectedCinema.getName()))));
                        startActivity(calcDirection);
                    } else {
                        locationHelper.promptEnableLocation();
                    }
                } else {
                    Intent calcDirection = new Intent(
                            android.content.Intent.ACTION_VIEW,
                            Uri.parse(String.format("https://maps.google.com?q=%s,%s", lat, lon)));
                    startActivity(calcDirection);
                }
            }
        }
        // Runs whether or not an action was started; the null check in dismissDialog covers
        // single-site mode, where no options dialog is shown.
        dismissDialog();
    }

    /**
     * Closes any open dialog, then starts MainPage with FLAG_ACTIVITY_CLEAR_TOP instead of
     * finishing this activity.
     */
    @Override
    public void onBackPressed() {
        dismissDialog();
        Intent mainPageIntent = new Intent(this, MainPage.class);
        mainPageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainPageIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window features must be requested before setContentView.
        setContentView(R.layout.activity_cinemaslist);
        appState = AppStore.getInstance(this);
        setupNavBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are looked up before refreshView, which shows or hides them.
        cinemaList = (ListView) findViewById(R.id.cinemasList);
        singleCinemaScroller = (ScrollView) findViewById(R.id.cinemasSingleSiteScroller);
        appState = AppStore.getInstance(this);
        refreshView();
    }

    /**
     * Starts an insert-contact Intent prefilled with the venue name and phone number rather than
     * dialling it.
     */
    public void telephoneTask(View v) {
        if (selectedCinema != null) {
            // On Android 6.0 and later WRITE_CONTACTS is requested if missing; as in mapTask, the
            // request does not block.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (!AppUtils.hasContactsPermission(this)) {
                    String[] PERMISSIONS_CONTACTS = {Manifest.permission.WRITE_CONTACTS};
                    ActivityCompat.requestPermissions(this, PERMISSIONS_CONTACTS, 456);
                }
            }
            if (selectedCinema.getTelephone().equals("")) {
                //NO PHONE
            } else {
                AppUtils.logAnalyticsEvent("cinema_list", "phone_event", appState);
                // Removes surrounding whitespace, inner spaces and parentheses, so " (01) 234 567"
                // becomes "01234567"; dashes and plus signs are kept.
                String cleanPhone = selectedCinema.getTelephone().trim().replace(" ", "").replace("(", "").replace(")", "");
                Intent addContact = new Intent(Intent.ACTION_INSERT);
                addContact.setType(ContactsContract.Contacts.CONTENT_TYPE);
                addContact.putExtra(ContactsContract.Intents.Insert.NAME, selectedCinema.getName());
                addContact.putExtra(ContactsContract.Intents.Insert.PHONE, cleanPhone);
                startActivity(addContact);
            }
        }
        dismissDialog();
    }

    public void webTask(View v) {
        if (selectedCinema != null) {
            if (selectedCinema.getWebsite().equals("")) {
                //NO WEBSITE
            } else {
                AppUtils.logAnalyticsEvent("open_web", "from_cinemas", appState);
                // The venue website goes through AppUtils.buildUrl together with the site website,
                // and the result is opened with ACTION_VIEW.
                String fullUrl = AppUtils.buildUrl(selectedCinema.getWebsite(), appState.getSiteWebsite(), true);
                Intent viewWebsite = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(fullUrl));
                startActivity(viewWebsite);
            }
        }
        dismissDialog();
    }
}
