/*
 * Drives an expandable list whose groups are dates and whose children are the performances on each
 * date. The constructor first asks the pending showing in AppStore to select a date. It then keeps
 * all groups passed in when the app's selectedDate is empty, or only the pending showing's
 * selected date group otherwise. Child rows show a performance's time, coloured as sold out or
 * available, the hall name, accessibility and 3D glyphs, and either a special-session panel or a
 * glyph picked by event type. Each group header expands its own group whenever it is drawn.
 */
package net.fenvero.patronlegacy.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import android.support.v4.content.ContextCompat;
import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.AppUtils;
import net.fenvero.patronlegacy.ColorRes;
import net.fenvero.patronlegacy.DrawableIds;
import net.fenvero.patronlegacy.LayoutIds;
import net.fenvero.patronlegacy.ViewIds;
import net.fenvero.patronlegacy.booking.Booking2;
import net.fenvero.patronlegacy.booking.DateShowings;

public class PerformanceListAdapter extends BaseExpandableListAdapter {

	private Activity activity;
	private AppStore app;
	private List<DateShowings> groups;

	public PerformanceListAdapter(Activity activity, List<DateShowings> groups,
			AppStore app) {

		this.activity = activity;

		this.app = app;

		// selectDate is called with the app before selectedDate and getSelectedDate are read
		// below, so anything it changes there is already in place.
		app.pendingShowing.selectDate(app);

		// When a date is selected, the groups list passed in is ignored and replaced by a
		// one-element list. selectedDate is compared with equals, so it must not be null.
		if (app.selectedDate.equals(""))
			this.groups = groups;
		else {
			// only the selected date is shown
			this.groups = new ArrayList<DateShowings>();

			this.groups.add(app.pendingShowing.getSelectedDate());
		}
	}

	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getPerformances().get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		// Child and group ids are positions, and hasStableIds returns false to match.
		return childPosition;
	}

	@SuppressWarnings("deprecation")
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		PerformanceHolder holder;

		if (convertView == null) {
			convertView = View.inflate(activity,
					LayoutIds.cell_eventperformanceitem, null);

			holder = new PerformanceHolder();

			holder.holderView = (LinearLayout) convertView
					.findViewById(ViewIds.perfHolderView);
			holder.specialInfo = (RelativeLayout) convertView
					.findViewById(ViewIds.perfSpecialInfo);
			holder.screenName = (TextView) convertView
					.findViewById(ViewIds.perfScreenName);
			holder.time = (TextView) convertView.findViewById(ViewIds.perfTime);
			holder.specialName = (TextView) convertView
					.findViewById(ViewIds.perfSpecialName);

			holder.mainGlyph = (ImageView) convertView
					.findViewById(ViewIds.perfMainGlyph);
			holder.accGlyph = (ImageView) convertView
					.findViewById(ViewIds.perfAccGlyph);
			holder.threeDeeGlyph = (ImageView) convertView
					.findViewById(ViewIds.perfThreeDeeGlyph);
			holder.specialButton = (ImageView) convertView
					.findViewById(ViewIds.perfSpecialButton);

			convertView.setTag(holder);
		} else {
			holder = (PerformanceHolder) convertView.getTag();
		}

		Booking2 b = (Booking2) getChild(groupPosition, childPosition);

		// The performance itself is stored on the row layout's tag, so code holding this view can
		// read back its Booking2.
		holder.holderView.setTag(b);

		Date t = AppUtils.parseDateTime(b.getTime());
		holder.time.setText(AppUtils.formatTime(t));

		// A performance is drawn as sold out only when it is unavailable and has no redirect; an
		// unavailable one with a non-empty redirect still uses the normal colours. Both branches
		// set background and text colour, so recycled rows are always repainted.
		if (!b.getAvailable() && b.getRedirect().equals("")) {
			holder.time.setBackgroundColor(ContextCompat.getColor(activity,
					ColorRes.soldoutcolor));
			holder.time.setTextColor(ContextCompat.getColor(activity,
					ColorRes.textonsold));

		} else {
			holder.time.setBackgroundColor(ContextCompat.getColor(activity,
					ColorRes.pricolor));
			holder.time.setTextColor(ContextCompat.getColor(activity,
					ColorRes.seccolor));

		}

		holder.screenName.setText(b.getHall());

		AppUtils.setVisible(holder.accGlyph, b.getHallAccessible());
		AppUtils.setVisible(holder.threeDeeGlyph, b.getThreeD());

		int resId = 0;
		// A session index of 0 or more marks a special session: the special panel is shown, its
		// button is tagged with the index, and the special glyph is used. Otherwise the panel is
		// hidden and the glyph follows the pending showing's event type. A type that reaches
		// default leaves resId at 0, which clears the image.
		if (b.getSessionIndex() > -1) {
			holder.specialInfo.setVisibility(View.VISIBLE);
			holder.specialButton.setTag(b.getSessionIndex());
			holder.specialName.setText(b.getSessionName());
			resId = DrawableIds.spec_pri;
		} else {
			holder.specialInfo.setVisibility(View.GONE);

			switch (app.pendingShowing.getType()) {
			case ComingSoon:
				resId = DrawableIds.comingsoon_pri;
				break;
			case Custom:
				resId = DrawableIds.custom_pri;
				break;
			case EventCinema:
				resId = DrawableIds.live_pri;
				break;
			case Movie:
				resId = DrawableIds.film_pri;
			default:
				break;
			}
		}

		holder.mainGlyph.setImageResource(resId);

		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).getPerformances().size();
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

		DateHeaderHolder holder;

		if (convertView == null) {
			convertView = View.inflate(activity,
					LayoutIds.cell_nowshowingheader, null);
			holder = new DateHeaderHolder();

			holder.dateTitle = (TextView) convertView
					.findViewById(ViewIds.datetitle);

			convertView.setTag(holder);
		} else {
			holder = (DateHeaderHolder) convertView.getTag();
		}

		DateShowings shows = (DateShowings) getGroup(groupPosition);

		// After the header text is set, parent is cast to ExpandableListView and this group is
		// expanded. That ties the adapter to an ExpandableListView and leaves every drawn group
		// open.
		holder.dateTitle.setText(shows.getFormattedDate());

		((ExpandableListView) parent).expandGroup(groupPosition);

		return convertView;
	}

	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Every performance row can be selected.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private class PerformanceHolder {

		LinearLayout holderView;

		RelativeLayout specialInfo;

		TextView screenName;
		TextView time;
		TextView specialName;

		ImageView mainGlyph;
		ImageView accGlyph;
		ImageView threeDeeGlyph;

		ImageView specialButton;

	}

	private class DateHeaderHolder {
		TextView dateTitle;
	}
}
