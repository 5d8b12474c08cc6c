/*
 * Supplies the pages of the emotion panel, with the page count given by the caller. Each page is a
 * fragment that reads its page number from its arguments and lists up to 20 emotion numbers that
 * exist as drawables. It adds the delete key 0 at the end and shows them all in a seven-column
 * grid. A tap passes the cell's number to EmotionManager.input.
 */
package com.qk.plugin.customservice.b;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.qk.plugin.customservice.a.ResUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情面板的页面：第 i 页是表情 20*i+1 ... 20*i+20 和删除键
 */
public class EmotionPagerAdapter extends FragmentPagerAdapter {
	private final int pageCount;

	public EmotionPagerAdapter(FragmentManager fm, int pageCount) {
		super(fm);
		this.pageCount = pageCount;
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	public Fragment getItem(int position) {
		Bundle args = new Bundle();
		// The page number goes in the arguments rather than a field, so a fragment recreated by
		// the system still knows its page.
		args.putInt("page", position);
		Fragment fragment = new EmotionFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public static class EmotionFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final Context context = inflater.getContext();
			final List<Integer> emotions = new ArrayList<>();
			// Page 0 starts at emotion 1, and page 1 starts at 21.
			int first = getArguments().getInt("page") * 20 + 1;
			// Stops at 20 items or at the first missing drawable, so the last page may be short.
			// With drawables up to ems_25, page 1 holds 21 to 25.
			for (int n = first; n < first + 20 && ResUtil.getDrawableId(context, "ems_" + n) != 0; n++) {
				emotions.add(n);
			}
			// The delete key always comes last. A full page 0 has 21 cells, with the delete key at
			// position 20.
			emotions.add(0);
			GridView grid = new GridView(context);
			grid.setNumColumns(7);
			grid.setAdapter(new ArrayAdapter<Integer>(context, 0, emotions) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					ImageView image = new ImageView(context);
					// Each cell is 50 pixels high and as wide as its column.
					image.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 50));
					// Item 0 shows the ems_0 drawable, the delete key's picture.
					image.setImageResource(ResUtil.getDrawableId(context, "ems_" + getItem(position)));
					return image;
				}
			});
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Positions map straight onto the list built above, so the tap sends that
					// cell's emotion number.
					EmotionManager.getInstance().input(emotions.get(position));
				}
			});
			return grid;
		}
	}
}
