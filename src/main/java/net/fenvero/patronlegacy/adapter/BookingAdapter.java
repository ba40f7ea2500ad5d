/*
 * Feeds a list view with one row per booking, taken from the list given to the constructor and
 * read by position. getView reuses a recycled row when the list supplies one and gets its child
 * views from the BookingHolder stored in that row's tag. Otherwise it inflates a new row and
 * builds the holder once. Each row shows the title, seats, hall, a reference chosen by the
 * AppStore's useAltRef flag, an image and a formatted show date.
 */
package net.fenvero.patronlegacy.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;
import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.AppUtils;
import net.fenvero.patronlegacy.DrawableIds;
import net.fenvero.patronlegacy.LayoutIds;
import net.fenvero.patronlegacy.ViewIds;
import net.fenvero.patronlegacy.booking.Booking;

public class BookingAdapter extends BaseAdapter {
	Activity activity;
	private List<Booking> bookings;
	private AppStore app;

	public BookingAdapter(Activity activity, List<Booking> bookings,
			AppStore app) {
		this.activity = activity;
		this.bookings = bookings;

		this.app = app;

	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// The holder caches the findViewById lookups so a recycled row skips them. It is stored
		// with setTag and read back with getTag, so both branches must keep using the same holder
		// type.
		BookingHolder holder;
		if (view == null) {
			view = View.inflate(this.activity, LayoutIds.cell_booking, null);
			holder = new BookingHolder();
			holder.title = (TextView) view.findViewById(ViewIds.bookingTitle);
			holder.showDate = (TextView) view
					.findViewById(ViewIds.bookingShowDate);
			holder.reference = (TextView) view
					.findViewById(ViewIds.bookingReference);
			holder.seats = (TextView) view.findViewById(ViewIds.bookingSeats);
			holder.image = (ImageView) view.findViewById(ViewIds.bookingImage);
			holder.hall = (TextView) view.findViewById(ViewIds.bookingHall);
			view.setTag(holder);
		} else {
			holder = (BookingHolder) view.getTag();
		}

		Booking booking = (Booking) getItem(position);

		holder.title.setText(booking.getTitle());
		// A null image URL leaves the image view as it is. An empty URL shows the placeholder
		// drawable, and any other value is loaded by the shared Universal Image Loader instance.
		if (booking.getImgUrl() != null) {
			if (booking.getImgUrl().equals(""))
				holder.image.setImageResource(DrawableIds.downloadholder);
			else
				ImageLoader.getInstance().displayImage(booking.getImgUrl(), holder.image);

		}

		holder.seats.setText(booking.getSeats());
		holder.hall.setText(booking.getHallName());

		String reference = "";

		// The app-wide useAltRef flag decides the reference: true shows the alternate reference,
		// false shows the audit value.
		if (app.useAltRef)
			reference = booking.getAltRef();
		else
			reference = booking.getAudit();
		holder.reference.setText(reference);

		if (booking.getShowDateTime() != null) {
			// The show date string is parsed into a Date first, then formatted with the app
			// settings, with true passed as the second argument.
			Date time = AppUtils.parseDateTime(booking.getShowDateTime());
			holder.showDate.setText(AppUtils.formatDate(time, true, app));
		}

		return view;
	}

	@Override
	public int getCount() {
		return bookings.size();
	}

	@Override
	public Object getItem(int position) {
		return bookings.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just row positions, so they change whenever the list order changes.
		return position;
	}

	private class BookingHolder {

		TextView title;
		TextView showDate;
		TextView seats;
		TextView reference;
		TextView hall;
		ImageView image;

	}

}
