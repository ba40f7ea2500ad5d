/*
 * An Android screen that downloads the seat layout for the performance held in the shared
 * AppStore, draws it as a grid of seat views, and lets the user pick a block of seats.
 * refreshContent returns to the previous screen when the store lacks data; otherwise fetchSeatPlan
 * requests the plan, and parsePlan reads its flags and seat string into buildSeats and then
 * drawSeatPlan. A tap on an available seat runs the block, sofa and singleton checks, which leave
 * seatsParam holding slash-joined seat ids for the swapSeats request; its reply updates the seat
 * map and redraws the plan. Seats held by the store are released in onPause unless leavingPage
 * marks a deliberate exit.
 */
package net.fenvero.patronlegacy.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fenvero.patronlegacy.AnimRes;
import net.fenvero.patronlegacy.ApiRequest;
import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.AppUtils;
import net.fenvero.patronlegacy.DrawableIds;
import net.fenvero.patronlegacy.LayoutIds;
import net.fenvero.patronlegacy.PatronLegacyResourceIds;
import net.fenvero.patronlegacy.ViewIds;
import net.fenvero.patronlegacy.booking.BookingParser;
import net.fenvero.patronlegacy.booking.Seat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scale, grid extents, seat map and selection live in static fields of Seat, so each draw resets
 * them before it rebuilds the views.
 */
public class SeatPlan extends Activity {

    private AppStore store;

    LinearLayout loadingLayout;
    ImageView loadingImage;
    TextView loadingTitle;
    Animation loadingAnimation;

    LinearLayout buttonsBox;
    RelativeLayout mainContent;
    TextView yourSeatsText;

    ImageView zoomInButton;
    ImageView zoomOutButton;

    LinearLayout helpLayout;
    FrameLayout seatPlanLayout;

    private List<Seat> seats;
    /**
     * Becomes true after the first full draw; from then on refreshContent only redraws the label
     * instead of fetching the plan again, so returning to this screen keeps the current plan.
     */
    private Boolean seatsSelected = false;

    private Boolean hasSofaSeats = false;
    private Boolean hasRestrictedSeats = false;
    private Boolean hasWheelchairSeats = false;

    /**
     * These three flags come from the plan response and stay false until parsePlan succeeds;
     * absent keys also read as false.
     */
    private Boolean screenPositionTop = false;
    private Boolean allowSingletons = false;
    private Boolean allowSplitSofas = false;
    /**
     * Raw seat string from the server, split on "~" into one entry per seat by buildSeats.
     */
    private String plan = "";
    /**
     * Overwritten by every checkSeatsAvailable call, so swapSeats sends the block from the last
     * check made in onSeatClick, which may be the shifted block rather than the tapped one.
     */
    private String seatsParam = "";

    /**
     * Set by onBackPressed and NextClick so that onPause keeps the held seats; onResume clears it
     * again.
     */
    private Boolean leavingPage = false;
    AlertDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.activity_seatplan);
        store = AppStore.getInstance(this);
        setupNavBar();
    }

    @Override
    public void onPause() {
        // Any other pause, such as switching apps, releases the seats through the store.
        if (!leavingPage) {
            store.releaseSeats();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The views are looked up on every resume, before refreshContent, which needs
        // yourSeatsText and the loading views.
        store = AppStore.getInstance(this);
        leavingPage = false;
        loadingLayout = (LinearLayout) findViewById(ViewIds.seatPlanLoadingLayout);
        loadingImage = (ImageView) findViewById(ViewIds.seatPlanLoadingImage);
        loadingTitle = (TextView) findViewById(ViewIds.seatPlanLoadingTitle);
        loadingAnimation = AnimationUtils.loadAnimation(getApplicationContext(), AnimRes.rotate);
        buttonsBox = (LinearLayout) findViewById(ViewIds.seatPlanButtonsBox);
        mainContent = (RelativeLayout) findViewById(ViewIds.seatPlanMainContent);
        yourSeatsText = (TextView) findViewById(ViewIds.seatPlanYourSeats);
        helpLayout = (LinearLayout) findViewById(ViewIds.seatPlanHelpLayout);
        zoomOutButton = (ImageView) findViewById(ViewIds.seatPlanZoomOutButton);
        zoomInButton = (ImageView) findViewById(ViewIds.seatPlanZoomInButton);
        seatPlanLayout = (FrameLayout) findViewById(ViewIds.seatPlanSeatPlan);
        refreshContent();
    }

    public void clickRefresh(View view) {
    }

    public void clickBack(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Set before super so the onPause that follows finishing sees the flag and skips the
        // release.
        leavingPage = true;
        super.onBackPressed();
    }

    private void setupNavBar() {
        TextView logoText = (TextView) findViewById(ViewIds.seatPlanNavBarText);
        ImageView logoImage = (ImageView) findViewById(ViewIds.seatPlanNavBarImage);
        AppUtils.showLogo(logoImage, logoText, store, this);
    }

    public void CancelClick(View view) {
        // The dialog is kept in the field so that closeDialog can dismiss it later.
        dialog = AppUtils.createDialog(getResources().getString(PatronLegacyResourceIds.cancelTickets), getResources().getString(PatronLegacyResourceIds.wouldYouLikeToCancel), LayoutIds.dialog_canceltickets, this);
        dialog.show();
    }

    public void CancelTickets(View view) {
        // The seats are released here; clickBack then sets leavingPage, so onPause does not
        // release them a second time.
        store.releaseSeats();
        clickBack(view);
    }

    private void refreshContent() {
        // Three guards: a zero cache time, no selected performance, or an empty handle each send
        // the user back and stop before anything is drawn.
        if (store.getCacheDate().getTime() == 0) {
            clickBack(null);
            return;
        }

        if (store.selectedPerformance == null) {
            clickBack(null);
            return;
        }

        if (store.selectedPerformance.getHandle().equals("")) {
            clickBack(null);
            return;
        }

        AppUtils.setEventLabel(ViewIds.seatPlanTitleBarType, ViewIds.seatPlanTitleBarGlyph, store.pendingShowing.getType(), this);

        yourSeatsText.setText(" ");
        // After a draw only the label is refreshed; before any draw the plan is fetched, and the
        // label stays blank until drawSeatPlan fills it.
        if (seatsSelected) {
            yourSeatsText.setText(getResources().getString(PatronLegacyResourceIds.yourSeats) + ": " + store.selectedPerformance.label);
        } else {
            fetchSeatPlan();
        }
    }

    public void ClickHelp(View view) {
        helpLayout.setVisibility(View.VISIBLE);
        // Each legend entry is shown only if buildSeats found a seat of that kind in the current
        // plan.
        AppUtils.setVisible(findViewById(ViewIds.seatPlanSofaSeat), hasSofaSeats);
        AppUtils.setVisible(findViewById(ViewIds.seatPlanRestrictedSeat), hasRestrictedSeats);
        AppUtils.setVisible(findViewById(ViewIds.seatPlanWheelchairSeat), hasWheelchairSeats);
    }

    public void CloseHelp(View view) {
        helpLayout.setVisibility(View.GONE);
    }

    public void NextClick(View view) {
        // The block checked starts at the performance's first seat number and spans ticketsTotal
        // seats, the same span onSeatClick uses.
        if (canSelectSofaSeats(store.selectedPerformance.getFirstSeatNumber())) {
            leavingPage = true;
            Intent myIntent = new Intent(this, BookingDetails.class);
            startActivity(myIntent);
        } else {
            showNotAvailable("You cannot split seats across linked seats. Please select different seats.");
        }
    }

    public void ClickZoomIn(View view) {
        showLoading(getResources().getString(PatronLegacyResourceIds.loadingSeatPlan));
        // Zoom steps the text size by 10; from the default 30, one zoom in gives 40.
        Seat.setScale(Seat.textSize + 10, store);
        updateZoomButtons();
        // Passing false skips the fit-to-width shrink, so the chosen zoom is kept.
        drawSeatPlan(false);
    }

    public void ClickZoomOut(View view) {
        showLoading(getResources().getString(PatronLegacyResourceIds.loadingSeatPlan));
        Seat.setScale(Seat.textSize - 10, store);
        updateZoomButtons();
        drawSeatPlan(false);
    }

    private void showNotAvailable(String message) {
        showDialog(getResources().getString(PatronLegacyResourceIds.notAvailable), message);
    }

    private void showDialog(String header, String message) {
        dialog = AppUtils.createDialog(header, message, LayoutIds.dialog_close, this);
        dialog.show();
    }

    private void updateZoomButtons() {
        // With steps of 10 from 30, the buttons keep the size between 20 and 70: zoom out hides at
        // 20, zoom in hides at 70.
        AppUtils.setVisible(zoomOutButton, (Seat.textSize > 20));
        AppUtils.setVisible(zoomInButton, (Seat.textSize < 70));
    }

    private void buildSeats(boolean refreshed) {
        // Extents start at 1 and only grow in the loop, so the grid is at least one row by one
        // column.
        Seat.maxColumns = 1;
        Seat.maxRows = 1;
        hasSofaSeats = false;
        hasRestrictedSeats = false;
        hasWheelchairSeats = false;

        seats = new ArrayList<Seat>();
        // Each "~" piece becomes one Seat built with its position i, so a seat's index in the list
        // matches its position in the plan string.
        final String[] splitSeats = plan.split("~");
        // The seat map is assigned before any Seat is constructed.
        Seat.seatMap = store.selectedPerformance.getSeatMap();
        int previousColumn = 0;

        for (int i = 0; i < splitSeats.length; i++) {
            final Seat seat = new Seat(splitSeats[i], i);
            if (seat.getColumn() > Seat.maxColumns) {
                Seat.maxColumns = seat.getColumn();
            }
            if (seat.getRow() > Seat.maxRows) {
                Seat.maxRows = seat.getRow();
            }
            // A seat whose column is exactly one past the previous seat's column, for example 5
            // after 4, is marked unselected.
            if (seat.getColumn() == previousColumn + 1) {
                seat.setSelected(false);
            }

            seats.add(seat);
            previousColumn = seat.getColumn();

            if (seat.isSofaMiddle()) {
                hasSofaSeats = true;
            }
            if (seat.isRestricted()) {
                hasRestrictedSeats = true;
            }
            if (seat.isWheelchair()) {
                hasWheelchairSeats = true;
            }
        }

        drawSeatPlan(refreshed);
    }

    private void drawSeatPlan(boolean refreshed) {
        // Only the first draw after parsePlan fits the plan: the scale drops by 10 while the plan
        // is at least the display width minus 10 pixels, stopping at 20. For example, on a 1080
        // pixel display, a plan 1100 wide at size 30 drops to 20 and stops there.
        if (refreshed) {
            // shrink the plan until it fits the screen width
            while (Seat.getScreenWidth() >= getResources().getDisplayMetrics().widthPixels - 10) {
                if (Seat.textSize <= 20) {
                    break;
                }
                Seat.setScale(Seat.textSize - 10, store);
            }
            updateZoomButtons();
        }

        // The label and the static selection state are cleared before the views are rebuilt; the
        // label is filled again from Seat at the end of the draw.
        store.selectedPerformance.label = "";
        Seat.selectedSeats = new ArrayList();
        Seat.rowLabel = "";

        seatPlanLayout.removeAllViews();

        final Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/admitone.ttf");
        final Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/reg.ttf");
        // The container is sized to the plan dimensions at the current scale, so the scroll area
        // matches the grid.
        final ViewGroup.LayoutParams layoutParams = seatPlanLayout.getLayoutParams();
        layoutParams.width = Seat.getScreenWidth();
        layoutParams.height = Seat.getScreenHeight();

        // Holds the rows already labelled, so each distinct row gets one label, added at its first
        // seat in list order.
        final List rowsDrawn = new ArrayList();

        for (Seat seat : seats) {
            if (rowsDrawn.indexOf(seat.getRow()) < 0) {
                seatPlanLayout.addView(seat.createRowLabelView(this, regularFont));
                rowsDrawn.add(seat.getRow());
            }
            final ImageView seatView = seat.createSeatView(typeFace, this, store);
            // Only available seats get a background and a click listener; the others are drawn but
            // ignore taps.
            if (seat.isAvailable()) {
                seatView.setBackgroundResource(DrawableIds.buttonback_onsec);
                seatView.setClickable(true);
                seatView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSeatClick(v);
                    }
                });
            }

            seatPlanLayout.addView(seatView);
        }

        // The screen label is added last, so it is drawn above the seats in the FrameLayout.
        seatPlanLayout.addView(Seat.createScreenLabel(this, regularFont, screenPositionTop));
        store.selectedPerformance.label = Seat.getSelectedSeatsText(this);

        yourSeatsText.setText(getResources().getString(PatronLegacyResourceIds.yourSeats) + ": " + store.selectedPerformance.label);
        // Marks the plan as drawn so later resumes skip the fetch.
        seatsSelected = true;
        hideLoading();
    }

    /**
     * Walks ticketsTotal consecutive list indexes from seatNo, joining their ids with "/" and no
     * trailing slash. For example, 3 tickets from index 5 gives "id5/id6/id7". The block fails if
     * it runs past the end of the list, or if any seat is unavailable or is selected at a position
     * other than the first. On failure the loop stops, and seatsParam keeps the ids gathered up to
     * that point.
     */
    private Boolean checkSeatsAvailable(int seatNo) {
        Boolean areSeatsAvailable = true;
        String paramString = "";

        for (int i = seatNo; i < seatNo + store.selectedPerformance.ticketsTotal; i++) {
            if (i < seats.size()) {
                final Seat seat = seats.get(i);
                if (i == seatNo + store.selectedPerformance.ticketsTotal - 1) {
                    paramString = paramString + seat.getSeatId();
                } else {
                    paramString = paramString + seat.getSeatId() + "/";
                }
                if (!seat.isAvailable() || (seat.isSelected() && i != seatNo)) {
                    areSeatsAvailable = false;
                    break;
                }
            } else {
                areSeatsAvailable = false;
                break;
            }
        }
        seatsParam = paramString;
        return areSeatsAvailable;
    }

    /**
     * When split sofas are not allowed, a block with no sofa-middle seat passes. Otherwise it
     * passes only when its first seat is a sofa middle and its last seat is not. For example, with
     * 2 tickets at index 4, it passes if seat 4 is a sofa middle and seat 5 is not. In onSeatClick
     * this runs only after checkSeatsAvailable has confirmed that every index in the block is
     * inside the list.
     */
    private Boolean canSelectSofaSeats(int seatNo) {
        if (allowSplitSofas) {
            return true;
        }

        Boolean hasSplits = false;

        for (int i = seatNo; i < seatNo + store.selectedPerformance.ticketsTotal; i++) {
            if (seats.get(i).isSofaMiddle()) {
                hasSplits = true;
                break;
            }
        }
        if (!hasSplits) {
            return true;
        }

        Boolean hasSeatSelectedToLeft = false;
        Boolean hasSeatSelectedToRight = false;

        if (seatNo < seats.size()) {
            hasSeatSelectedToLeft = seats.get(seatNo).isSofaMiddle();
        }
        int seatNoToRight = seatNo + (store.selectedPerformance.ticketsTotal - 1);
        if (seatNoToRight < seats.size()) {
            hasSeatSelectedToRight = seats.get(seatNoToRight).isSofaMiddle();
        }

        return hasSeatSelectedToLeft && !hasSeatSelectedToRight;
    }

    /**
     * Returns false when the tapped seat is already selected. Otherwise it looks one seat left: if
     * that seat is available and unselected, the result is whether the seat two to the left is
     * unavailable. Example: seats [taken, free, tapped] at indexes 0 to 2 gives true. If the left
     * neighbour is available but selected, or the index runs off the start, the earlier true value
     * stands.
     */
    private Boolean leavesSingletonLeft(int seatNo) {
        Boolean hasSeatSelectedToLeft = false;

        if (!seats.get(seatNo).isSelected()) {
            seatNo--;
            if (seatNo > -1) {
                hasSeatSelectedToLeft = seats.get(seatNo).isAvailable();
                if (hasSeatSelectedToLeft) {
                    if (!seats.get(seatNo).isSelected()) {
                        seatNo--;
                        if (seatNo > -1) {
                            hasSeatSelectedToLeft = !seats.get(seatNo).isAvailable();
                        }
                    }
                }
            }
        }

        return hasSeatSelectedToLeft;
    }

    /**
     * Looks at the seat just past the block. If that seat is available, the result is true when
     * the next seat is unavailable or selected, or when the block ends one seat before the end of
     * the list.
     */
    private Boolean leavesSingletonRight(int seatNo) {
        Boolean hasSeatSelectedToRight = false;

        seatNo += store.selectedPerformance.ticketsTotal;
        if (seatNo < seats.size()) {
            hasSeatSelectedToRight = seats.get(seatNo).isAvailable();
        }
        if (hasSeatSelectedToRight) {
            seatNo++;
            if (seatNo < seats.size()) {
                hasSeatSelectedToRight = !seats.get(seatNo).isAvailable() || seats.get(seatNo).isSelected();
            }
        }

        return hasSeatSelectedToRight;
    }

    /**
     * The view tag holds the seat's list index. Checks run in order: the block must be free, then
     * pass the sofa rule, then singleton gaps are tested left before right. A gap leads to a retry
     * of the block shifted one seat toward it, and only a passing shifted block is sent.
     */
    private void onSeatClick(View view) {
        String errorMessage = "";
        int seatNo = ((Integer) view.getTag());

        if (checkSeatsAvailable(seatNo)) {
            if (canSelectSofaSeats(seatNo)) {
                if (!allowSingletons && leavesSingletonLeft(seatNo)) {
                    // Example: 2 tickets tapped at 5, with seat 4 free and seat 3 taken. The block
                    // shifts to 4 and 5, and seatsParam becomes "id4/id5" before the swap request.
                    if (checkSeatsAvailable(seatNo - 1)) {
                        swapSeats();
                        return;
                    } else {
                        errorMessage = getResources().getString(PatronLegacyResourceIds.notEnoughSeats);
                    }
                } else if (!allowSingletons && leavesSingletonRight(seatNo)) {
                    if (checkSeatsAvailable(seatNo + 1)) {
                        swapSeats();
                        return;
                    } else {
                        errorMessage = getResources().getString(PatronLegacyResourceIds.notEnoughSeats);
                    }
                } else {
                    swapSeats();
                    return;
                }
            } else {
                errorMessage = "You cannot split seats across linked seats. Please select different seats.";
            }
        } else {
            errorMessage = getResources().getString(PatronLegacyResourceIds.notEnoughSeats);
        }

        showNotAvailable(errorMessage);
    }

    private void swapSeats() {
        // The network state is stored on the store, and without a connection the back dialog
        // replaces the request.
        store.networkAvailable = AppUtils.isNetworkAvailable(getApplicationContext());

        if (store.networkAvailable) {
            showLoading(getResources().getString(PatronLegacyResourceIds.loadingSeatPlan));
            // The "f" parameter names the server function, and "nocache" carries the current
            // timestamp so each request differs.
            final ApiRequest api = new ApiRequest(store.getApiUrl(), 10000, store);
            api.putParam("c", store.getCircuitCode());
            api.putParam("s", store.getSiteCode());
            api.putParam("p", store.selectedPerformance.getCode());
            api.putParam("st", store.selectedPerformance.selectedGroup);
            api.putParam("hdl", store.selectedPerformance.getHandle());
            api.putParam("seats", seatsParam);
            api.putParam("f", "swapSeats");
            api.putParam("v", "6");
            api.putParam("nocache", AppUtils.currentTimestamp());
            api.putParam("returnType", "json");
            // Both listeners are attached before startRequest so that no reply is missed.
            api.setStatusListener(this.layoutErrorListener);
            api.setResultListener(this.layoutJsonListener);
            api.startRequest();
        } else {
            showNetworkError();
        }
    }

    private void showNetworkError() {
        hideLoading();
        // Hides the loader first so that only the error dialog shows.
        dialog = AppUtils.createDialog(getResources().getString(PatronLegacyResourceIds.errorGettingData), getResources().getString(PatronLegacyResourceIds.youRequireInternetEvent), LayoutIds.dialog_back, this);
        dialog.show();
    }

    private void fetchSeatPlan() {
        store.networkAvailable = AppUtils.isNetworkAvailable(getApplicationContext());

        if (store.networkAvailable) {
            showLoading(getResources().getString(PatronLegacyResourceIds.loadingSeatPlan));
            final ApiRequest api = new ApiRequest(store.getApiUrl(), 10000, store);
            api.putParam("s", store.getSiteCode());
            // Only the site and plan code are sent; the performance's handle and seats are not
            // part of this request.
            api.putParam("pln", store.selectedPerformance.getPlanCode());
            api.putParam("f", "seatPlanLayout");
            api.putParam("nocache", AppUtils.currentTimestamp());
            api.putParam("returnType", "json");
            api.setStatusListener(this.planErrorListener);
            api.setResultListener(this.planJsonListener);
            api.startRequest();
        } else {
            showNetworkError();
        }
    }

    /**
     * A null reply is treated the same as a network failure.
     */
    private ApiRequest.ResultListener layoutJsonListener = new ApiRequest.ResultListener() {
        @Override
        public void onParsed(JSONObject jsonMessage) {
            if (jsonMessage != null) {
                parseSwapResult(jsonMessage.toString());
            } else {
                showNetworkError();
            }
        }
    };

    private ApiRequest.StatusListener layoutErrorListener = new ApiRequest.StatusListener() {
        @Override
        public void onStatus(String message, Boolean error) {
            showNetworkError();
            System.out.print(message);
        }
    };

    private void parseSwapResult(String layoutJson) {
        JSONObject responseObj = null;

        // The reply must contain an "admitOne" object; getJSONObject throws if it is missing, so
        // that case and bad JSON reach the network error at the end.
        if (!layoutJson.equals("")) {
            try {
                responseObj = new JSONObject(layoutJson).getJSONObject("admitOne");

                if (responseObj != null) {
                    String error = BookingParser.optText(responseObj, "resultText", "");
                    if (error.equals("")) {
                        // An empty resultText means success: the seat map is reparsed with the
                        // block just sent and the plan is rebuilt without refitting, keeping the
                        // zoom. Any other text is shown as the error.
                        store.selectedPerformance.parseSeatMap(responseObj, seatsParam);
                        Seat.seatMap = store.selectedPerformance.getSeatMap();
                        buildSeats(false);
                    } else {
                        showNotAvailable(error);
                    }
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        showNetworkError();
    }

    private ApiRequest.ResultListener planJsonListener = new ApiRequest.ResultListener() {
        @Override
        public void onParsed(JSONObject jsonMessage) {
            if (jsonMessage != null) {
                parsePlan(jsonMessage.toString());
            } else {
                showNetworkError();
            }
        }
    };

    private ApiRequest.StatusListener planErrorListener = new ApiRequest.StatusListener() {
        @Override
        public void onStatus(String message, Boolean error) {
            System.out.print(message);
            showNetworkError();
        }
    };

    /**
     * On success the flags are read with false as the default, the scale is reset to 30 and
     * buildSeats refits to the screen width.
     */
    private void parsePlan(String planJson) {
        JSONObject responseObj = null;

        if (!planJson.equals("")) {
            try {
                responseObj = new JSONObject(planJson).getJSONObject("admitOne");

                if (responseObj != null) {
                    String error = BookingParser.optText(responseObj, "resultText", "");

                    // A non-empty resultText falls through to the network error dialog, unlike
                    // parseSwapResult, which shows the text.
                    if (error.equals("")) {
                        screenPositionTop = BookingParser.optFlag(responseObj, "screenPositionTop", false);
                        allowSingletons = BookingParser.optFlag(responseObj, "allowSingletons", false);
                        allowSplitSofas = BookingParser.optFlag(responseObj, "allowSplitSofas", false);
                        plan = BookingParser.optText(responseObj, "plan", "");
                        Seat.setScale(30, store);
                        updateZoomButtons();
                        buildSeats(true);
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        showNetworkError();
    }

    private void showLoading(String message) {
        // Acts only when the loader is hidden, so repeated calls do not restart the animation or
        // replace the title.
        if (loadingLayout.getVisibility() == View.GONE) {
            buttonsBox.setVisibility(View.GONE);
            mainContent.setVisibility(View.GONE);
            loadingTitle.setText(message);
            loadingLayout.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(loadingAnimation);
        }
    }

    private void hideLoading() {
        loadingImage.clearAnimation();
        loadingLayout.setVisibility(View.GONE);
        buttonsBox.setVisibility(View.VISIBLE);
        mainContent.setVisibility(View.VISIBLE);
    }

    public void CloseDialog(View view) {
        closeDialog();
    }

    /**
     * Closing a dialog also hides a visible loader, so dismissing an error after a failed request
     * brings the content back.
     */
    private void closeDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            hideLoading();
        }
    }

}
