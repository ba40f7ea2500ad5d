/*
 * Lists film entries as filter choices. Each row shows the entry's toString text, and a check mark
 * appears beside the entry whose position equals the selectedIndex fixed at construction. Rows are
 * recycled through a FilterHolder kept in the row tag.
 */
package net.fenvero.patronlegacy.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import net.fenvero.patronlegacy.DrawableIds;
import net.fenvero.patronlegacy.LayoutIds;
import net.fenvero.patronlegacy.ViewIds;
import net.fenvero.patronlegacy.booking.Film;

public class FilterAdapter extends BaseAdapter {
	Activity activity;
	private List<Film> filters;

	private int selectedIndex;

	public FilterAdapter(Activity activity, List<Film> filters,
			int selectedIndex) {
		this.activity = activity;
		this.filters = filters;
		this.selectedIndex = selectedIndex;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		FilterHolder holder;
		if (view == null) {
			view = View.inflate(this.activity, LayoutIds.cell_nowshowingfilter,
					null);
			holder = new FilterHolder();
			holder.title = (TextView) view.findViewById(ViewIds.filtertitle);
			holder.glyph = (ImageView) view.findViewById(ViewIds.filterglyph);
			holder.back = (RelativeLayout) view.findViewById(ViewIds.filterback);

			view.setTag(holder);
		} else {
			holder = (FilterHolder) view.getTag();
		}

		Film filter = (Film) getItem(position);

		// The row's background layout is tagged with its position, so code reading that tag gets
		// the index of this filter.
		holder.back.setTag(position);

		holder.title.setText(filter.toString());

		// Only the row at selectedIndex gets the blue check. Other rows get resource 0, which
		// clears the image, so a recycled checked row does not keep its mark. A selectedIndex
		// outside the list, such as -1, checks no row.
		if (position == selectedIndex)
			holder.glyph.setImageResource(DrawableIds.checkblue);
		else
			holder.glyph.setImageResource(0);

		return view;
	}

	@Override
	public int getCount() {
		return filters.size();
	}

	@Override
	public Object getItem(int position) {
		return filters.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class FilterHolder {
		TextView title;
		ImageView glyph;
		RelativeLayout back;
	}

}
