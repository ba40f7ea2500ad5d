/*
 * Feeds an expandable list in which each group is a dated bucket and each child is one film's
 * showings, filtered by a film code. Child counts and child lookups both run the bucket's
 * filterItems with the same code, so they agree on which entries exist. A child row shows the
 * film's title, certificate image, a type glyph and two grids of standard and special times, each
 * grid hidden when it is empty. Group headers show the formatted date and expand their own group
 * as they are drawn, so the list stays fully open.
 */
package net.fenvero.patronlegacy.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.AppUtils;
import net.fenvero.patronlegacy.DrawableIds;
import net.fenvero.patronlegacy.LayoutIds;
import net.fenvero.patronlegacy.ViewIds;
import net.fenvero.patronlegacy.booking.DateBucket;
import net.fenvero.patronlegacy.booking.DateGroup;
import net.fenvero.patronlegacy.booking.Film;

public class EventListAdapter extends BaseExpandableListAdapter {

	private Activity activity;
	private List<DateBucket> groups;
	private String filmCode;
	private AppStore app;

	public EventListAdapter(Activity activity, List<DateBucket> groups, String filmCode, AppStore app) {
		this.activity = activity;
		this.groups = groups;
		this.filmCode = filmCode;
		this.app = app;
	}

	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).filterItems(filmCode).get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions; because hasStableIds returns false, the list does not rely on
		// them across data changes.
		return childPosition;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		EventHolder holder;

		// A row is inflated once and its sub-views cached in an EventHolder kept as the view's
		// tag, so a recycled row skips the findViewById lookups.
		if (convertView == null) {
			convertView = View.inflate(activity, LayoutIds.cell_nowshowingitem, null);

			holder = new EventHolder();
			holder.title = (TextView) convertView.findViewById(ViewIds.dateEventTitle);
			holder.rating = (ImageView) convertView.findViewById(ViewIds.dateEventRating);
			holder.glyph = (ImageView) convertView.findViewById(ViewIds.dateEventGlyph);
			holder.times = (GridView) convertView.findViewById(ViewIds.dateEventTimes);
			holder.specialTimes = (GridView) convertView.findViewById(ViewIds.dateEventSpecialTimes);

			convertView.setTag(holder);
		} else {
			holder = (EventHolder) convertView.getTag();
		}

		DateGroup group = (DateGroup) getChild(groupPosition, childPosition);
		Film film = group.getFilm();

		holder.title.setText(film.getTitle());
		holder.rating.setImageResource(film.getCertResource(app, activity));

		// Starts from the standard film glyph; only the Custom and EventCinema types swap it, and
		// every other type keeps the default.
		int resId = DrawableIds.film_pri;
		switch (film.getType()) {
		case Custom:
			resId = DrawableIds.custom_pri;
			break;
		case EventCinema:
			resId = DrawableIds.live_pri;
			break;
		default:
			break;
		}
		holder.glyph.setImageResource(resId);

		// New time adapters are made on every bind, because a recycled row may have shown a
		// different group before.
		holder.times.setAdapter(new TimeAdapter(activity, group));
		AppUtils.setVisible(holder.times, group.getStandardPerformances().size() > 0);
		holder.specialTimes.setAdapter(new TimeSpecialAdapter(activity, group));
		AppUtils.setVisible(holder.specialTimes, group.getSpecialPerformances().size() > 0);

		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).filterItems(filmCode).size();
	}

	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public int getGroupCount() {
		return groups.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = View.inflate(activity, LayoutIds.cell_nowshowingheader, null);
		}

		// After setting the date text, the group is expanded from inside its own getGroupView; the
		// parent is cast to ExpandableListView, so this adapter must only back one.
		DateBucket bucket = (DateBucket) getGroup(groupPosition);
		((TextView) convertView.findViewById(ViewIds.datetitle)).setText(AppUtils.formatDate(bucket.getDate(), false, app));

		((ExpandableListView) parent).expandGroup(groupPosition);

		return convertView;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Holds a child row's sub-views; it lives in the row's tag and its views are refilled on each
	 * getChildView.
	 */
	private class EventHolder {
		TextView title;
		ImageView rating;
		ImageView glyph;
		GridView times;
		GridView specialTimes;
	}
}
