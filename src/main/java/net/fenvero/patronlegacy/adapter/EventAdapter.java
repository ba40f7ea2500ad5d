/*
 * Feeds a list view with one row per film from the list given to the constructor, recycling rows
 * through an EventHolder kept in the row tag. Each row shows the title, a release-date or
 * running-time line, a poster fetched from the app's event image URL or a placeholder, a showcase
 * marker and a certificate image. The AppStore supplies the sortEventCinema flag, the image base
 * URL and the context for the certificate lookup.
 */
package net.fenvero.patronlegacy.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;
import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.AppUtils;
import net.fenvero.patronlegacy.DrawableIds;
import net.fenvero.patronlegacy.EventType;
import net.fenvero.patronlegacy.LayoutIds;
import net.fenvero.patronlegacy.PatronLegacyResourceIds;
import net.fenvero.patronlegacy.ViewIds;
import net.fenvero.patronlegacy.booking.Film;

public class EventAdapter extends BaseAdapter {
	Activity activity;
	private List<Film> events;
	private AppStore app;

	public EventAdapter(Activity activity, List<Film> events, AppStore app) {
		this.activity = activity;
		this.events = events;
		this.app = app;

	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		EventHolder holder;
		if (view == null) {
			view = View.inflate(this.activity, LayoutIds.cell_event, null);
			holder = new EventHolder();
			holder.title = (TextView) view.findViewById(ViewIds.eventtitle);
			holder.running = (TextView) view.findViewById(ViewIds.eventrunning);
			holder.rating = (ImageView) view.findViewById(ViewIds.eventrating);
			holder.image = (ImageView) view.findViewById(ViewIds.eventimage);
			holder.showcaseImage = (ImageView) view.findViewById(ViewIds.eventShowcaseImage);
			view.setTag(holder);
		} else {
			holder = (EventHolder) view.getTag();
		}

		Film event = (Film) getItem(position);

		holder.title.setText(event.getTitle());

		// The running line is cleared first, so a recycled row never keeps the previous film's
		// text when neither branch below sets it.
		holder.running.setText("");

		// Coming-soon films show a release date, and so does every film when the app's
		// sortEventCinema flag is on; all other films show a running time. An empty value leaves
		// the line blank. For a run time of 120, the text is the running-time label, a space, 120
		// and then the minutes label.
		if (event.getType() == EventType.ComingSoon || app.sortEventCinema) {
			if (!event.releaseDate.equals("")) {

				holder.running.setText(activity.getResources().getString(
						PatronLegacyResourceIds.releaseDate)
						+ " "
						+ event.releaseDate);
			}

		} else {
			if (!event.getRunTime().equals("")) {
				holder.running.setText(activity.getResources().getString(
						PatronLegacyResourceIds.runningTimeColon)
						+ " "
						+ event.getRunTime()
						+ activity.getResources().getString(
								PatronLegacyResourceIds.mins));
			}
		}

		if (event.getPosterExists()) {
			// The poster URL is the app's event image base URL, then the film code, then .jpg.
			// Films without a poster get the placeholder drawable instead.
			String imageUri = app.getEventImageUrl() + event.getCode() + ".jpg";
			ImageLoader.getInstance().displayImage(imageUri, holder.image);
		} else {

			holder.image.setImageResource(DrawableIds.downloadholder);

		}

		// The showcase marker is visible when the film is either a showcase or highlighted.
		AppUtils.setVisible(
				holder.showcaseImage,
				event.getShowCase() || event.getHighlighted());

		// The film works out the rating image resource from the app settings and the activity.
		holder.rating.setImageResource(event.getCertResource(app, activity));

		return view;
	}

	@Override
	public int getCount() {
		return events.size();
	}

	@Override
	public Object getItem(int position) {
		return events.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class EventHolder {

		TextView title;
		TextView running;
		ImageView rating;
		ImageView image;
		ImageView showcaseImage;

	}

}
