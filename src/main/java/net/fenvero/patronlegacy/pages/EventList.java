/*
 * Shows the films for the session's current media filter and opens EventDetails when one is
 * tapped. Each onResume finds the list view and calls loadEvents. That goes back if the cache date
 * is zero; otherwise it chooses the session list and header layout that match mediaFilter and
 * passes them to setupList. The click listener stores the chosen Film as session.pendingShowing,
 * which EventDetails then reads, logs an analytics event and starts that activity.
 */
package net.fenvero.patronlegacy.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.AppUtils;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.adapter.EventAdapter;
import net.fenvero.patronlegacy.booking.Film;

public class EventList extends Activity
{

    /*Globals*/
    private AppStore session;

    ListView eventsListView;

    /**
     * The list currently bound to the adapter; the click listener looks up taps by index in it.
     */
    private List<Film> events;

    private void openEventDetails()
    {

        Intent intent = new Intent(this, EventDetails.class);
        startActivity(intent);
    }

    private void logEventOpen(String selectionCode)
    {

        // Only the three listed filters log an event; any other filter value logs nothing.
        switch (session.mediaFilter)
        {
            case Movies:
                AppUtils.logAnalyticsEvent("load_event", "from_movies_" + selectionCode, session);
                break;
            case ComingSoon:
                AppUtils.logAnalyticsEvent("load_event", "from_comingsoon_" + selectionCode, session);
                break;
            case EventCinema:
                AppUtils.logAnalyticsEvent("load_event", "from_eventcinema_" + selectionCode, session);
                break;
        }
    }

    private void setupList(List<Film> sourceList, int headerId, String url)
    {

        // onResume runs this again each time, so the header is added only once; without this check
        // every resume would stack another header.
        if (eventsListView.getHeaderViewsCount() < 1)
        {
            View header = getLayoutInflater().inflate(headerId, null);
            // The false flag makes the header unselectable.
            eventsListView.addHeaderView(header, null, false);
        }
        events = sourceList;
        EventAdapter eventAdapter = new EventAdapter(this, events, session);
        eventsListView.setAdapter(eventAdapter);
        eventsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The header takes position 0, so positions after it are shifted down by one; for
                // example position 3 maps to events index 2.
                if (position > 0) { position--; }
                if (position >= events.size()) {return;}//guard against positions past the end of the list
                Film intentItem = events.get(position);
                if (intentItem != null)
                {
                    session.pendingShowing = intentItem;
                    logEventOpen(intentItem.getCode());
                    //activate detail page
                    openEventDetails();
                }
            }
        });
    }

    /*Methods View handling*/
    private void setupNavBar()
    {
        TextView newTitle = (TextView) findViewById(R.id.eventListNavBarText);
        AppUtils.showLogo((ImageView) findViewById(R.id.eventListNavBarImage), newTitle, session, this);
    }

    private void loadEvents()
    {

// if no cache date, we've not loaded events list, so go back
        if (session.getCacheDate().getTime() == 0L)
        { EventList.this.clickBack(null); }
        else
            {
                // Each filter picks its session list and its header layout; the session lists are
                // shared, not copied.
                List<Film> targetList;
                int targetHeader;
                String targetUrl;
                switch (session.mediaFilter)
                {
                    case Movies:
                        targetList = session.movieShowings;
                        targetHeader = R.layout.header_movies;
                        targetUrl = "/MoviesList";
                        break;
                    case ComingSoon:
                        targetList = session.comingSoonShowings;
                        targetHeader = R.layout.header_comingsoon;
                        targetUrl = "/ComingSoonList";
                        break;
                    case EventCinema:
                        targetList = session.eventCinemaShowings;
                        targetHeader = R.layout.header_eventcinema;
                        targetUrl = "/EventCinemaList";
                        break;
                    // Any other filter value returns, leaving the list view without an adapter.
                    default:
                        return;
                }
                setupList(targetList, targetHeader, targetUrl);
        }
    }


    /*Event Handlers*/
    public void clickBack(View v) { EventList.this.onBackPressed(); }
    public void clickRefresh(View v) { }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_eventlist);
        session = AppStore.getInstance(this);
        setupNavBar();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The list view is looked up and the list reloaded on every resume, so changes to the
        // session's lists or filter show when the user comes back.
        eventsListView = (ListView) findViewById(R.id.eventsList);
        session = AppStore.getInstance(this);
        loadEvents();
    }

}
