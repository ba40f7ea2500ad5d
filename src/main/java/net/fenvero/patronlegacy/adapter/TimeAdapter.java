/*
 * Presents the standard performances of one DateGroup as time buttons, one per performance,
 * reading the group's list on each count and item call. Rows are recycled through a TimeHolder
 * kept in the tag. Each button's background is tagged with the group, shows the formatted time,
 * and is filled as either bookable or sold out.
 */
package net.fenvero.patronlegacy.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import android.support.v4.content.ContextCompat;
import net.fenvero.patronlegacy.AppUtils;
import net.fenvero.patronlegacy.ColorRes;
import net.fenvero.patronlegacy.DrawableIds;
import net.fenvero.patronlegacy.LayoutIds;
import net.fenvero.patronlegacy.ViewIds;
import net.fenvero.patronlegacy.booking.Booking2;
import net.fenvero.patronlegacy.booking.DateGroup;

public class TimeAdapter extends BaseAdapter {
	private Context context;
	private DateGroup group;

	public TimeAdapter(Context context, DateGroup group) {
		this.context = context;
		this.group = group;

	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		TimeHolder holder;

		if (view == null) {
			view = View.inflate(context, LayoutIds.cell_time, null);

			holder = new TimeHolder();

			holder.back = (LinearLayout) view.findViewById(ViewIds.timeBack);
			holder.label = (TextView) view.findViewById(ViewIds.timeLabel);

			view.setTag(holder);
		} else {
			holder = (TimeHolder) view.getTag();
		}

		// Every button carries the same DateGroup in its tag, so the tag gives back the group
		// rather than the position.
		holder.back.setTag(group);

		Booking2 s = (Booking2) getItem(position);
		Date t = AppUtils.parseDateTime(s.getTime());

		// A time counts as bookable if it is available or has a non-empty redirect. Only an
		// unavailable time with an empty redirect gets the sold fill and sold text colour; for
		// example, available false with a redirect still gets the primary fill.
		if (s.getAvailable() || !s.getRedirect().equals("")) {
			holder.back.setBackgroundResource(DrawableIds.buttonback_prifill);
			holder.label.setTextColor(ContextCompat.getColor(context,ColorRes.seccolor));
		} else {
			holder.back.setBackgroundResource(DrawableIds.buttonback_soldfill);
			holder.label.setTextColor(ContextCompat.getColor(context,ColorRes.textonsold));
		}

		holder.label.setText(AppUtils.formatTime(t));

		return view;
	}

	@Override
	public int getCount() {
		// The count reads getStandardPerformances fresh on each call, so it follows whatever list
		// the group returns at that moment.
		return group.getStandardPerformances().size();

	}

	@Override
	public Object getItem(int position) {
		return group.getStandardPerformances().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class TimeHolder {

		TextView label;
		LinearLayout back;

	}
}
