/*
 * Feeds a list view with one row per venue, drawn from the list given to the constructor. Rows are
 * recycled through a CinemaHolder kept in each row's tag, so inflation and view lookups happen
 * only for new rows. Each row shows the venue's name, two address lines, website and a phone
 * number with a string-resource prefix. It marks the venue whose code matches the AppStore's
 * current site code.
 */
package net.fenvero.patronlegacy.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.ColorRes;
import net.fenvero.patronlegacy.DrawableIds;
import net.fenvero.patronlegacy.LayoutIds;
import net.fenvero.patronlegacy.PatronLegacyResourceIds;
import net.fenvero.patronlegacy.ViewIds;
import net.fenvero.patronlegacy.booking.Venue;

public class CinemaAdapter extends BaseAdapter {
	Activity activity;
	private List<Venue> cinemas;
	private AppStore app;

	public CinemaAdapter(Activity activity, List<Venue> cinemas, AppStore app) {
		this.activity = activity;
		this.cinemas = cinemas;
		this.app = app;

	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		CinemaHolder holder;
		if (view == null) {
			view = View.inflate(this.activity, LayoutIds.cell_cinema, null);
			holder = new CinemaHolder();
			holder.name = (TextView) view.findViewById(ViewIds.cinemaName);
			holder.address1 = (TextView) view.findViewById(ViewIds.cinemaAddress1);
			holder.address2 = (TextView) view.findViewById(ViewIds.cinemaAddress2);
			holder.phone = (TextView) view.findViewById(ViewIds.cinemaPhone);
			holder.website = (TextView) view.findViewById(ViewIds.cinemaWebsite);
			holder.checkIcon = (ImageView) view.findViewById(ViewIds.cinemaCheck);
			holder.background = (LinearLayout) view.findViewById(ViewIds.cinemaBack);

			view.setTag(holder);
		} else {
			holder = (CinemaHolder) view.getTag();
		}

		Venue cinema = (Venue) getItem(position);

		holder.name.setText(cinema.getName());
		holder.address1.setText(cinema.getAddress1());
		holder.address2.setText(cinema.getAddress2());
		// The phone line is the prefix resource, one space, then the venue's telephone value.
		holder.phone.setText(activity.getResources().getString(PatronLegacyResourceIds.bespokePhonePrefix) + " "
				+ cinema.getTelephone());
		holder.website.setText(cinema.getWebsite());

		// The selected venue is the one whose code equals the app's site code. getCode is called
		// on the venue, so a null code would throw here. Both branches set the background and the
		// check icon, so a recycled row never keeps a previous row's highlight.
		if (cinema.getCode().equals(app.getSiteCode())) {
			holder.background.setBackgroundResource(DrawableIds.cinemaselectback);
			holder.checkIcon.setImageResource(DrawableIds.checkblue);
		} else {
			holder.background.setBackgroundResource(ColorRes.seccolor);
			holder.checkIcon.setImageResource(DrawableIds.checkgrey);

		}

		return view;
	}

	@Override
	public int getCount() {
		return cinemas.size();
	}

	@Override
	public Object getItem(int position) {
		return cinemas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids equal positions and are not tied to the venue itself.
		return position;
	}

	private class CinemaHolder {

		LinearLayout background;
		TextView name;
		TextView address1;
		TextView address2;
		TextView phone;
		TextView website;
		ImageView checkIcon;

	}

}
