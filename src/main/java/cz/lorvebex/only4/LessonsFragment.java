/*
 * Shows the lessons as an expandable list, marks each one purchased from a shared preference named
 * by its SKU, and turns taps into opening, downloading or buying a lesson. On resume it either
 * starts LessonsListLoaderTask or replays the result event cached in AppState. The result handler
 * builds the rows, hands every SKU to the host, installs the adapter and click handlers, and
 * restores the list state. Download work goes through a LessonContentDownloadManager kept in one
 * field, which its finish and proceed callbacks clear. A purchase starts only after the manager
 * reports it may proceed, using the SKU and lesson number recorded when the child row was tapped.
 */
package cz.lorvebex.only4;

import static cz.lorvebex.only4.DebugLog.TAG;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.elnolix.json.JSONLoaderTaskResultEvent;
import co.elnolix.otto.EventBus;
import co.elnolix.widgets.AnimatedExpandableListView;
import co.elnolix.widgets.AutoResizeTextView;

import com.squareup.otto.Subscribe;

import cz.lorvebex.only4.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LessonsFragment extends Fragment implements LessonContentDownloadManager.LessonContentDownloadManagerListener {

	private AnimatedExpandableListView listView;
	private LessonsListAdapter adapter;
	/**
	 * Purchase target recorded by the child click and read by onDownloadProceed; the lesson number
	 * (the group position) is passed to the host as the purchase request code.
	 */
	private String pendingPurchaseSKU;
	private int pendingPurchaseLessonNumber;
	private SharedPreferences settings;
	private OnLessonListener onLessonListener;
	/**
	 * Holds the latest manager only; each click or pending request replaces it, and
	 * onDownloadFinished and onDownloadProceed set it back to null.
	 */
	private LessonContentDownloadManager lessonContentDownloadManager;
	private Drawable lessonLockedDrawable;
	private Drawable lessonUnlockedDrawable;
	/**
	 * Saved list state, also copied to AppState so that a newly created fragment instance can
	 * restore it.
	 */
	private Parcelable listViewState;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG, getClass().getSimpleName() + ".onAttach");
		try {
			// The host activity must implement OnLessonListener; any other activity fails here
			// with a message naming it.
			onLessonListener = (OnLessonListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnLessonListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, getClass().getSimpleName() + ".onCreate(" + (savedInstanceState == null ? "null)" : savedInstanceState.toString() + ")"));
		settings = getActivity().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
		// Both icons are loaded once and shared by every group row; getGroupView picks one per row
		// from its purchased flag.
		lessonLockedDrawable = getActivity().getResources().getDrawable(R.drawable.ic_lesson);
		lessonUnlockedDrawable = getActivity().getResources().getDrawable(R.drawable.ic_lesson_enabled);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

		Log.d(TAG, getClass().getSimpleName() + ".onCreateView " + " savedInstanceState: " + (savedInstanceState == null ? "null" : savedInstanceState.toString()));

		View fragmentView = inflater.inflate(R.layout.lessons_list, container, false);
		listView = fragmentView.findViewById(R.id.listView);

		return fragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, getClass().getSimpleName() + ".onResume");
		EventBus.getInstance().register(this);
		// The app-wide copy is used only when this instance has no saved state of its own.
		if (listViewState == null && AppState.instance().lessonsListViewState != null) {
			listViewState = AppState.instance().lessonsListViewState;
		}
		// Parsing happens once per AppState: the first resume starts the loader, and later resumes
		// feed the cached event straight into the handler, which rebuilds the adapter.
		if (AppState.instance().parseLessonsJSONResult == null) {
			new LessonsListLoaderTask(getActivity().getAssets()).execute(AppConstants.LESSONS_JSON_FILE);
		} else {
			// signalize and use a cached result
			onLessonsJsonLoaderTaskResultEvent(AppState.instance().parseLessonsJSONResult);
		}
	}

	@Override
	public void onPause() {
		Log.d(TAG, getClass().getSimpleName() + ".onPause");
		// After unregistering, bus events no longer reach the result handler while the fragment is
		// paused.
		EventBus.getInstance().unregister(this);
		if (lessonContentDownloadManager != null) {
			// A manager still in progress is dismissed on leaving the screen, but the field keeps
			// its reference.
			lessonContentDownloadManager.dismiss();
		}
		// The list must already exist here, since its state is captured both locally and in
		// AppState.
		listViewState = listView.onSaveInstanceState();
		AppState.instance().lessonsListViewState = listViewState;
		super.onPause();
	}

	@Subscribe
	public void onLessonsJsonLoaderTaskResultEvent(JSONLoaderTaskResultEvent resultEvent) {

		// Events without a result are ignored and do not replace the cached event.
		if (resultEvent.getResult() == null) return;

		Log.d(TAG, getClass().getSimpleName() + ".onLessonsJsonLoaderTaskResultEvent");

		AppState.instance().parseLessonsJSONResult = resultEvent;

		List<HashMap<String, String>> data = resultEvent.getResult();
		List<GroupItem> items = new ArrayList<GroupItem>(data.size());
		List<String> skus = new ArrayList<String>(data.size());

		for (HashMap<String, String> hm : data) {
			GroupItem groupItem = new GroupItem();
			groupItem.lessonName = hm.get(LessonsJsonParser.LESSON_KEY);
			groupItem.lessonDescription = hm.get(LessonsJsonParser.LESSON_DESCRIPTION_KEY);

			ChildItem childItem = new ChildItem();
			childItem.sku = hm.get(LessonsJsonParser.LESSON_SKU_KEY);
			skus.add(childItem.sku);

			childItem.lessonPrice = hm.get(LessonsJsonParser.LESSON_PRICE_KEY);
			// Builds the child row text from a fixed Czech phrase with the exercise count inserted
			// in the middle.
			childItem.lessonContent = "Obsahuje " + hm.get(LessonsJsonParser.EXERCISES_COUNT_KEY) + " frází";
			// A missing SKU preference counts as not purchased.
			groupItem.purchased = settings.getBoolean(childItem.sku, false);
			groupItem.child = childItem;
			items.add(groupItem);
		}

		onLessonListener.queryProducts(skus, this);

		// A new adapter is created on every call, including cached replays on each resume.
		adapter = new LessonsListAdapter(getActivity());
		adapter.setData(items);


		listView.setAdapter(adapter);

		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView expandableListView, View view, int position, long l) {

				// Reads the preference again rather than item.purchased, so a purchase recorded
				// after the list was built counts here.
				Boolean purchased = settings.getBoolean(adapter.getGroup(position).child.sku, false);
				if (purchased) {
					// check if lesson files downloaded
					if (!settings.getBoolean(AppConstants.getPrefsLessonDownloadStateKey(position), false)) {
						lessonContentDownloadManager = new LessonContentDownloadManager(getActivity());
						lessonContentDownloadManager.restore(position);
						lessonContentDownloadManager.setListener(LessonsFragment.this);
					} else {
						Lesson lesson = new Lesson();
						GroupItem groupItem = adapter.getGroup(position);
						lesson.lessonDescription = groupItem.lessonDescription;
						lesson.lessonName = groupItem.lessonName;
						// The lesson number is the list position, matching the key used by the
						// download state preference.
						lesson.lessonNumber = position;
						onLessonListener.onLessonSelected(lesson);
					}
				} else {
					// Unpurchased lessons open to their single child row, which holds the content
					// and price and starts a purchase when tapped.
					if (listView.isGroupExpanded(position)) {
						listView.collapseGroupWithAnimation(position);
					} else {
						listView.expandGroupWithAnimation(position);
					}
				}
				// Returning true consumes the click, so the list never toggles groups by itself
				// and purchased lessons never expand.
				return true;
			}
		});

		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
				listView.collapseGroupWithAnimation(groupPosition);
				GroupItem item = adapter.getGroup(groupPosition);
				pendingPurchaseSKU = item.child.sku;
				pendingPurchaseLessonNumber = groupPosition;
				// A leftover manager is only logged; the new one replaces it.
				if (lessonContentDownloadManager != null) {
					Log.e(TAG, LessonsFragment.this.getClass().getSimpleName() + " ERROR: download manager not null!");
				}
				lessonContentDownloadManager = new LessonContentDownloadManager(getActivity());
				// The purchase waits for the manager: onDownloadProceed starts it with the SKU and
				// number stored above.
				lessonContentDownloadManager.checkAvailableMemory(groupPosition);
				lessonContentDownloadManager.setListener(LessonsFragment.this);
				return true;
			}
		});

		// Removes the default expand indicator from group rows.
		listView.setGroupIndicator(null);

		// Restored after the adapter is set, so the saved state applies to the rebuilt rows.
		if (listViewState != null) {
			listView.onRestoreInstanceState(listViewState);
		}

		// Checked on each data load, so a download flagged in preferences resumes once the list
		// exists.
		processDownloadRequestIfAny();
	}

	private void processDownloadRequestIfAny() {
		if (settings.getBoolean(AppConstants.PREFS_DOWNLOAD_IRQ_KEY, false)) {
			// Falls back to -1 when no lesson number is stored.
			int lessonNumber = settings.getInt(AppConstants.PREFS_DOWNLOAD_LESSON_NUM, -1);
			Log.d(TAG, getClass().getSimpleName() + " restoring files of lesson " + lessonNumber);
			lessonContentDownloadManager = new LessonContentDownloadManager(getActivity());
			lessonContentDownloadManager.restore(lessonNumber);
			lessonContentDownloadManager.setListener(this);
		}
	}

	@Override
	public void onDownloadFinished(LessonContentDownloadManager manager) {
		Log.d(TAG, getClass().getSimpleName() + ".onDownloadFinished");
		// Clearing the field lets the next child click create a manager without logging the
		// leftover error.
		lessonContentDownloadManager = null;
	}

	@Override
	public void onDownloadProceed(LessonContentDownloadManager manager) {
		Log.d(TAG, getClass().getSimpleName() + ".onDownloadProceed");

		lessonContentDownloadManager = null;
		// Uses the SKU and lesson number saved by the last child click.
		onLessonListener.purchaseProduct(pendingPurchaseSKU, pendingPurchaseLessonNumber, this);
	}

	/**
	 * Marks lessons purchased whose SKU preference has since turned true, and notifies the adapter
	 * only if at least one row changed; it never unmarks a lesson. It reads the adapter, so it
	 * must run only after the first result has built the list.
	 */
	public void refresh() {
		Log.d(TAG, getClass().getSimpleName() + ".refresh");

		boolean needNotify = false;
		final int count = adapter.getGroupCount();
		for (int i = 0; i < count; i++) {
			GroupItem item = adapter.getGroup(i);
			if (settings.getBoolean(item.child.sku, false)) {
				if (!item.purchased) {
					needNotify = true;
					item.purchased = true;
				}
			}
		}

		if (needNotify) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Data for a lesson's single child row; lessonPrice is the JSON price string as given.
	 */
	private static class ChildItem {
		String sku;
		CharSequence lessonPrice;
		String lessonContent;
	}

	private static class GroupItem {
		String lessonName;
		String lessonDescription;
		Boolean purchased;
		/**
		 * The default child is replaced by the one the result handler builds.
		 */
		ChildItem child = new ChildItem();
	}

	/**
	 * View holders are stored in each row's tag, so a recycled row skips the findViewById lookups.
	 */
	private static class ChildHolder {
		TextView lessonContent;
		TextView lessonPrice;
	}

	private static class GroupHolder {
		TextView lessonName;
		TextView lessonDescription;
		ImageView lessonImage;
		ImageView lockImage;
	}

	private class LessonsListAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
		private final LayoutInflater inflater;
		private final Context context;
		private List<GroupItem> items;

		public LessonsListAdapter(Context context) {
			super();
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		public void setData(List<GroupItem> items) {
			this.items = items;
		}

		@Override
		public ChildItem getChild(int groupPosition, int childPosition) {
			// childPosition is ignored because every group has exactly one child.
			return items.get(groupPosition).child;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getRealChildView(int groupPosition, int childPosition,
		                             boolean isLastChild, View convertView, ViewGroup parent) {

			ChildHolder holder;
			ChildItem item = getChild(groupPosition, childPosition);
			if (convertView == null) {
				holder = new ChildHolder();
				convertView = inflater.inflate(R.layout.lessons_list_child_item, parent, false);
				holder.lessonContent = convertView.findViewById(R.id.lessonContent);
				holder.lessonPrice = convertView.findViewById(R.id.lessonPrice);
				convertView.setTag(holder);
			} else {
				holder = (ChildHolder) convertView.getTag();
			}

			holder.lessonContent.setText(item.lessonContent);
			holder.lessonPrice.setText(item.lessonPrice);

			return convertView;
		}

		@Override
		public int getRealChildrenCount(int groupPosition) {
			// Each lesson has exactly one child row.
			return 1;
		}

		@Override
		public GroupItem getGroup(int groupPosition) {
			return items.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return items.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
		                         View convertView, ViewGroup parent) {

			GroupHolder holder;
			GroupItem item = getGroup(groupPosition);
			if (convertView == null) {
				holder = new GroupHolder();
				convertView = inflater.inflate(R.layout.lessons_list_group_item, parent, false);
				holder.lessonName = convertView.findViewById(R.id.lessonName);
				holder.lessonDescription = convertView.findViewById(R.id.lessonDescription);
				holder.lockImage = convertView.findViewById(R.id.lockImage);
				holder.lessonImage = convertView.findViewById(R.id.lessonImage);
				((AutoResizeTextView) holder.lessonDescription).setMinTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}

			holder.lessonName.setText(item.lessonName);
			// INVISIBLE keeps the lock's space in the layout, so purchased rows keep the same
			// layout as locked ones.
			holder.lockImage.setVisibility(item.purchased ? View.INVISIBLE : View.VISIBLE);
			holder.lessonImage.setImageDrawable(item.purchased ? lessonUnlockedDrawable : lessonLockedDrawable);
			holder.lessonDescription.setText(item.lessonDescription);

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}
}
