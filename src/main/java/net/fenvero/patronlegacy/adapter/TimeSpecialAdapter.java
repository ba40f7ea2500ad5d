/*
 * Presents the special performances of one DateGroup as buttons, each showing a formatted time and
 * the session name. Rows are recycled through a TimeSpecialHolder kept in the tag. Both the
 * background and the label are tagged with the group, so either view leads back to it. Unlike the
 * standard time buttons, the fill here depends only on availability.
 */
package net.fenvero.patronlegacy.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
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

/**
 * The lint warning for inflating with a null parent is suppressed, since View.inflate below is
 * called with null as the root.
 */
@SuppressLint("InflateParams")
public class TimeSpecialAdapter extends BaseAdapter {
	Activity activity;
	private DateGroup group;

	public TimeSpecialAdapter(Activity activity, DateGroup group) {
		this.activity = activity;
		this.group = group;

	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		TimeSpecialHolder holder;

		if (view == null) {
			view = View.inflate(activity, LayoutIds.cell_timespecial, null);

			holder = new TimeSpecialHolder();

			holder.time = (TextView) view.findViewById(ViewIds.timeSpecialTime);
			holder.back = (LinearLayout) view.findViewById(ViewIds.timeSpecialBack);
			holder.label = (TextView) view.findViewById(ViewIds.timeSpecialLabel);

			view.setTag(holder);
		} else {
			holder = (TimeSpecialHolder) view.getTag();
		}

		// Both views get the same DateGroup tag on every bind. The tag identifies the group, not
		// which performance this row shows.
		holder.back.setTag(group);
		holder.label.setTag(group);

		Booking2 s = (Booking2) getItem(position);
		Date t = AppUtils.parseDateTime(s.getTime());

		holder.time.setText(AppUtils.formatTime(t));
		holder.label.setText(s.getSessionName());

		// Only availability is checked, with no redirect test. An unavailable special gets the
		// sold fill and sold time colour, and neither branch changes the label colour.
		if (s.getAvailable()) {
			holder.back.setBackgroundResource(DrawableIds.buttonback_prifill);
			holder.time.setTextColor(ContextCompat.getColor(activity,ColorRes.seccolor));
		} else {
			holder.back.setBackgroundResource(DrawableIds.buttonback_soldfill);
			holder.time.setTextColor(ContextCompat.getColor(activity,ColorRes.textonsold));

		}

		return view;
	}

	@Override
	public int getCount() {
		// Count and items both come from getSpecialPerformances, so positions index into that
		// list.
		return group.getSpecialPerformances().size();
	}

	@Override
	public Object getItem(int position) {
		return group.getSpecialPerformances().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class TimeSpecialHolder {
		TextView time;
		TextView label;
		LinearLayout back;

	}
}
