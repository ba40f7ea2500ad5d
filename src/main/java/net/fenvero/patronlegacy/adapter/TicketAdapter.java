/*
 * Backs an expandable list whose groups are seat rows and whose children are the ticket types in
 * each row, read from the row's seat list. Each child shows a ticket's name, formatted price and
 * current count, and tags both its plus and minus buttons with that ticket object so a click can
 * be traced back to it. Group headers show the row's description and expand themselves when drawn.
 */
package net.fenvero.patronlegacy.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.List;

import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.AppUtils;
import net.fenvero.patronlegacy.LayoutIds;
import net.fenvero.patronlegacy.ViewIds;
import net.fenvero.patronlegacy.booking.SeatRow;
import net.fenvero.patronlegacy.booking.TicketType2;

public class TicketAdapter extends BaseExpandableListAdapter {

	private Activity activity;
	private List<SeatRow> groups;
	private AppStore app;

	public TicketAdapter(Activity activity, List<SeatRow> groups, AppStore app) {
		this.activity = activity;
		this.groups = groups;
		this.app = app;
	}

	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getSeats().get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// No holder is kept, so each bind repeats the view lookups; every field is rewritten, so a
		// recycled row never shows an old ticket's values.
		if (convertView == null) {
			convertView = View.inflate(activity, LayoutIds.cell_ticketitem, null);
		}

		TicketType2 ticket = (TicketType2) getChild(groupPosition, childPosition);

		((TextView) convertView.findViewById(ViewIds.ticketItemName)).setText(ticket.getName());
		((TextView) convertView.findViewById(ViewIds.ticketItemPrice)).setText(AppUtils.formatPrice(ticket.getPrice(), app));
		((TextView) convertView.findViewById(ViewIds.ticketItemQty)).setText(Integer.toString(ticket.getCount()));
		// Both buttons carry the same ticket object; the count shown is read on each bind, so the
		// list has to be redrawn after a count changes before the new number appears.
		convertView.findViewById(ViewIds.ticketItemPlusButton).setTag(ticket);
		convertView.findViewById(ViewIds.ticketItemMinusButton).setTag(ticket);

		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).getSeats().size();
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
			convertView = View.inflate(activity, LayoutIds.cell_seattypeheader, null);
		}

		((TextView) convertView.findViewById(ViewIds.seattypetitle)).setText(((SeatRow) getGroup(groupPosition)).getDescription());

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
