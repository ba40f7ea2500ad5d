/*
 * Schedule list screen that shows the cached schedule filtered by a date range and by one film. On
 * each resume it builds a list of filter entries, a blank Film plus every movie and event cinema
 * showing sorted by title, checks the stored filter index against that list, and replays the
 * stored date range. The date handlers slice the shared scheduleDays list into dayEvents, and
 * showFilteredEvents keeps only the day buckets that contain the selected film before handing them
 * to EventListAdapter. The date range and filter index live in AppStore, so choices made here or
 * on the home screen carry over between visits.
 */
package net.fenvero.patronlegacy.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.AppUtils;
import net.fenvero.patronlegacy.ColorRes;
import net.fenvero.patronlegacy.DateRange;
import net.fenvero.patronlegacy.DrawableIds;
import net.fenvero.patronlegacy.LayoutIds;
import net.fenvero.patronlegacy.PatronLegacyResourceIds;
import net.fenvero.patronlegacy.ViewIds;
import net.fenvero.patronlegacy.adapter.EventListAdapter;
import net.fenvero.patronlegacy.adapter.FilterAdapter;
import net.fenvero.patronlegacy.booking.DateBucket;
import net.fenvero.patronlegacy.booking.DateGroup;
import net.fenvero.patronlegacy.booking.Film;

public class NowShowing extends Activity 
{
	TextView eventFilterText;
	RelativeLayout filterOverlay;
	ListView filterOverlayList;
	private AppStore appState;
	/**
	 * The date-range slice of scheduleDays, which is either a subList view or the list itself,
	 * before the film filter is applied.
	 */
	private List<DateBucket> dayEvents;
	/**
	 * Positions match appState.filterIndex and the rows of the filter overlay.
	 */
	private List<Film> filterItems;
	
	private ExpandableListView eventList;
	
	private TextView todayButton,sevenDaysButton,allButton;
	

	private void updateNavBar()
	{
		TextView navBarText = (TextView)findViewById(ViewIds.showingListNavBarText);
		AppUtils.showLogo((ImageView)findViewById(ViewIds.showingListNavBarImage), navBarText, appState, this);
	}
	

	
	/**
	 * Selected buttons get secondary-colour text on a primary fill, and unselected ones the
	 * reverse.
	 */
	private void styleFilterButton(Boolean isSelected, TextView btn)
	{
		int btnColor = (isSelected ? ColorRes.seccolor : ColorRes.pricolor);
		int btnBack = (isSelected ? DrawableIds.buttonback_prifill : DrawableIds.buttonback_secfill);
		btn.setTextColor(ContextCompat.getColor(this, btnColor));
		btn.setBackgroundResource(btnBack);
	}
	
	
	private void styleFilterButtons(Boolean todaySelected,Boolean sevenSelected,Boolean allSelected)
	{
		styleFilterButton(todaySelected, todayButton);
		styleFilterButton(sevenSelected, sevenDaysButton);
		styleFilterButton(allSelected, allButton);
	}
	
	
	
	/**
	 * Without any cached schedule the screen closes itself at once.
	 */
	private void loadEventList()
	{
		if (appState.getCacheDate().getTime()!=0)
		{
			buildFilterList();
			updateFilterLabel();
		}
		else
		{
			clickBack(null);
		}
	}
	
	
	/**
	 * The blank Film is sorted along with the others, so its position depends on its title.
	 * Duplicates across the two lists are kept.
	 */
	private void buildFilterList()
	{
		filterItems = new ArrayList<>();
		filterItems.add(new Film(this));

		for (Film item : appState.movieShowings)
		{
			filterItems.add(item);
		}

		for (Film item : appState.eventCinemaShowings)
		{
			filterItems.add(item);
		}

		Collections.sort(filterItems, new Comparator<Film>()
		{
			@Override
			public int compare(Film item1, Film item2)
			{
				return item1.getTitle().compareTo(item2.getTitle());
			}
		});
	}
	
	
	/**
	 * A day bucket is kept when filtering by the selected film's code returns anything. The
	 * adapter gets the whole bucket plus the code, and does its own filtering. filterIndex must
	 * already be within range, which updateFilterLabel ensures.
	 */
	private void showFilteredEvents()
	{
		List<DateBucket> filtered = new ArrayList<>();
		for (DateBucket curItem : dayEvents)
		{
			List<DateGroup> films = curItem.filterItems(filterItems.get(appState.filterIndex).getCode());
			if (films.size()>0)
			{
				filtered.add(curItem);
			}
		}
		
		EventListAdapter eventAdapter = new EventListAdapter(this, filtered, filterItems.get(appState.filterIndex).getCode(), appState);
		eventList.setAdapter(eventAdapter);
	}
	
	
	/**
	 * A stored index past the end of the list, as when fewer films exist than on the last visit,
	 * is reset to 0 and labelled as all. The date filter is then replayed through its click
	 * handler, which also redraws the list.
	 */
	private void updateFilterLabel()
	{
		if (appState.filterIndex<filterItems.size())
		{
			eventFilterText.setText(getResources().getString(PatronLegacyResourceIds.eventFilter)+ ": " +filterItems.get(appState.filterIndex).getTitle());
		}
		else
		{
			appState.filterIndex = 0;
			eventFilterText.setText(getResources().getString(PatronLegacyResourceIds.eventFilter)+ ": - - " + getResources().getString(PatronLegacyResourceIds.all) + " - -");
		}
		
		switch (appState.dateFilter)
		{
			case Today:
				sortTodayClick(null);
				break;
			case SevenDays:
				sortSevenClick(null);
				break;
			case All:
				sortAllClick(null);
				break;
		}
	}
	
	
	
	/**
	 * The row tag must be a DateGroup; its date and film become the selected date and pending
	 * showing for EventDetails.
	 */
	public void ClickEvent(View view)
	{
		DateGroup event = (DateGroup)view.getTag();
		if (event!=null)
		{
			appState.selectedDate = event.getDate();
			appState.pendingShowing = event.getFilm();
			AppUtils.logAnalyticsEvent("load_event","from_schedule_" + appState.pendingShowing.getCode(),appState);
			startActivity(new Intent (this,EventDetails.class));
		}
	}
	
	
	/**
	 * The tapped overlay row's tag holds its filter index.
	 */
	public void chooseFilter(View view)
	{
		Integer filter= (Integer)view.getTag();
		appState.filterIndex = filter;
		filterOverlay.setVisibility(View.GONE);
		updateFilterLabel();
	}
	
	public void clickBack(View view)
	{
		onBackPressed();
	}
	
	public void clickRefresh(View view)
	{
	}
	
	/**
	 * Back closes the filter overlay first, and leaves the screen only when the overlay is already
	 * hidden.
	 */
	@Override
	public void onBackPressed()
	{
		if (filterOverlay.getVisibility()==View.VISIBLE)
		{
			filterOverlay.setVisibility(View.GONE);
		} else super.onBackPressed();
	}
	
	
	public void closeOverlay(View view)
	{
		filterOverlay.setVisibility(View.GONE);
	}
	
	/**
	 * A new adapter is built each time the overlay opens, given the current index, and the list
	 * scrolls to it.
	 */
	public void filterClick(View view)
	{
		filterOverlay.setVisibility(View.VISIBLE);
		FilterAdapter filterAdapter = new FilterAdapter(this,filterItems,appState.filterIndex);
		filterOverlayList.setAdapter(filterAdapter);
		filterOverlayList.smoothScrollToPosition(appState.filterIndex);
		
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.activity_nowshowing);
		appState = AppStore.getInstance(this);
		updateNavBar();
	}
	
	
	/**
	 * Rebinding views and reloading the list on every resume picks up changes made in the shared
	 * state elsewhere.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		appState = AppStore.getInstance(this);
		eventList = (ExpandableListView)findViewById(ViewIds.nowShowingList);
		todayButton = (TextView)findViewById(ViewIds.filterButtonToday);
		sevenDaysButton = (TextView)findViewById(ViewIds.filterButtonSeven);
		allButton = (TextView)findViewById(ViewIds.filterButtonAll);
		eventFilterText = (TextView)findViewById(ViewIds.nowShowingEventFilter);
		filterOverlay = (RelativeLayout)findViewById(ViewIds.filterOverlay);
		filterOverlayList = (ListView)findViewById(ViewIds.filterOverlayList);

		loadEventList();
	}



	
	/**
	 * Keeps buckets 0 to todayIndex inclusive, or the whole list when todayIndex is past its end.
	 * For example, with 10 buckets and a todayIndex of 0, subList(0, 1) keeps one bucket.
	 */
	public void sortTodayClick(View view)
	{
		styleFilterButtons(true, false,false);
		appState.dateFilter = DateRange.Today;
		int wkLength = (appState.scheduleDays.size()>appState.todayIndex?appState.todayIndex+1:appState.scheduleDays.size());
		dayEvents = ((appState.scheduleDays.size()>appState.todayIndex)?appState.scheduleDays.subList(0, wkLength): appState.scheduleDays);
		showFilteredEvents();
	}
	
	/**
	 * Same slicing with weekIndex: with a weekIndex of 6, 10 buckets give the first 7, while 4
	 * buckets give all 4.
	 */
	public void sortSevenClick(View view)
	{
		styleFilterButtons(false, true, false);
		appState.dateFilter = DateRange.SevenDays;
		int wkLength = (appState.scheduleDays.size()>appState.weekIndex?appState.weekIndex+1:appState.scheduleDays.size());
		dayEvents = ((appState.scheduleDays.size()>appState.weekIndex)? appState.scheduleDays.subList(0, wkLength): appState.scheduleDays);
		showFilteredEvents();
	}	
	
	public void sortAllClick(View view)
	{
		styleFilterButtons(false, false,true);
		appState.dateFilter = DateRange.All;
		dayEvents = appState.scheduleDays;
		showFilteredEvents();
	}
}
