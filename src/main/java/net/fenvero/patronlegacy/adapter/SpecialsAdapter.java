/*
 * Backs an expandable list of performance links: each group header shows the link's name,
 * description, optional image and optional more-info link, and each child shows one performance
 * option with its film title, date, time and certificate. Children come straight from the link's
 * performance list, so counts and lookups index the same list. Headers expand their own group when
 * drawn, keeping the list open.
 */
package net.fenvero.patronlegacy.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.AppUtils;
import net.fenvero.patronlegacy.LayoutIds;
import net.fenvero.patronlegacy.ViewIds;
import net.fenvero.patronlegacy.booking.Film;
import net.fenvero.patronlegacy.booking.PerformanceLink;
import net.fenvero.patronlegacy.booking.PerformanceOption;

public class SpecialsAdapter extends BaseExpandableListAdapter {

	private Activity activity;
	private List<PerformanceLink> groups;
	private AppStore app;

	public SpecialsAdapter(Activity activity, List<PerformanceLink> groups, AppStore app) {
		this.activity = activity;
		this.groups = groups;
		this.app = app;
	}

	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getPerformances().get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// Child rows cache no views, so every bind looks up its four views again; all four are
		// rewritten, so a recycled row keeps nothing from its last option.
		if (convertView == null) {
			convertView = View.inflate(activity, LayoutIds.cell_specialitem, null);
		}

		PerformanceOption option = (PerformanceOption) getChild(groupPosition, childPosition);
		Film film = option.getFilm();

		// The option is stored as the row's tag so code handling the row can recover which
		// performance it shows. The date below comes from the sort key parsed as a date only and
		// the time from the label parsed as a full date-time, so both strings must be in the
		// formats those parsers accept.
		convertView.setTag(option);
		((TextView) convertView.findViewById(ViewIds.specialtimetitle)).setText(film.getTitle());
		((TextView) convertView.findViewById(ViewIds.specialtimedate)).setText(AppUtils.formatDate(AppUtils.parseDateOnly(option.getSortKey()), false, app));
		((TextView) convertView.findViewById(ViewIds.specialtimedisplay)).setText(AppUtils.formatTime(AppUtils.parseDateTime(option.getLabel())));
		((ImageView) convertView.findViewById(ViewIds.specialtimecert)).setImageResource(film.getCertResource(app, activity));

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

		if (convertView == null) {
			convertView = View.inflate(activity, LayoutIds.cell_specialshead, null);
		}

		PerformanceLink special = (PerformanceLink) getGroup(groupPosition);

		((TextView) convertView.findViewById(ViewIds.specialTitle)).setText(special.getName());
		((TextView) convertView.findViewById(ViewIds.specialBody)).setText(special.getDescription());
		ImageView image = (ImageView) convertView.findViewById(ViewIds.specialImage);
		// An empty image URL hides the image and skips the load; otherwise the relative path is
		// appended to the store's special image base URL and handed to the shared image loader,
		// which fills the view asynchronously.
		AppUtils.setVisible(image, !special.getImageUrl().equals(""));
		if (!special.getImageUrl().equals("")) {
			ImageLoader.getInstance().displayImage(app.getSpecialImageUrl() + special.getImageUrl(), image);
		}
		TextView moreInfo = (TextView) convertView.findViewById(ViewIds.specialUrl);
		// The more-info URL rides on the view's tag, and the view is hidden when that URL is
		// empty, whatever its text says.
		moreInfo.setTag(special.getMoreInfoUrl());
		moreInfo.setText(special.getMoreInfoText());
		AppUtils.setVisible(moreInfo, !special.getMoreInfoUrl().equals(""));

		((ExpandableListView) parent).expandGroup(groupPosition);

		return convertView;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
