package co.elnolix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * An ExpandableListView that expands and collapses a group with a short fade of its child rows.
 * Its adapter must extend AnimatedExpandableListAdapter, whose subclasses give the child rows
 * through getRealChildView and getRealChildrenCount.
 */
public class AnimatedExpandableListView extends ExpandableListView {
	private static final long ANIMATION_DURATION = 300;

	private AnimatedExpandableListAdapter adapter;

	public AnimatedExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		this.adapter = (AnimatedExpandableListAdapter) adapter;
	}

	/**
	 * Expands the group. Its child rows fade in as the list lays them out.
	 */
	public boolean expandGroupWithAnimation(int groupPos) {
		adapter.animatedGroup = groupPos;
		post(new Runnable() {
			@Override
			public void run() {
				adapter.animatedGroup = -1;
			}
		});
		return expandGroup(groupPos);
	}

	/**
	 * Fades the group's visible child rows out, then collapses the group. With no child row on
	 * screen the group collapses at once.
	 */
	public boolean collapseGroupWithAnimation(final int groupPos) {
		final List<View> rows = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++) {
			long packed = getExpandableListPosition(getFirstVisiblePosition() + i);
			if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD && getPackedPositionGroup(packed) == groupPos) {
				rows.add(getChildAt(i));
			}
		}
		if (rows.isEmpty()) {
			return collapseGroup(groupPos);
		}
		for (View row : rows) {
			row.animate().alpha(0).setDuration(ANIMATION_DURATION);
		}
		rows.get(0).animate().withEndAction(new Runnable() {
			@Override
			public void run() {
				collapseGroup(groupPos);
				// The rows are recycled once the list lays itself out again.
				for (View row : rows) {
					row.setAlpha(1);
				}
			}
		});
		return true;
	}

	public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {
		private int animatedGroup = -1;

		public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

		public abstract int getRealChildrenCount(int groupPosition);

		@Override
		public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View row = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
			if (groupPosition == animatedGroup) {
				row.setAlpha(0);
				row.animate().alpha(1).setDuration(ANIMATION_DURATION);
			}
			return row;
		}

		@Override
		public final int getChildrenCount(int groupPosition) {
			return getRealChildrenCount(groupPosition);
		}
	}
}
