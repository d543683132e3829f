/*
 * Lists every file category with an icon, an uppercase label, an unseen-count badge and a total
 * file count. showListItems builds one wrapper per FileCategory value, in enum order, using counts
 * from CategoryFileCountDS, and hands the array to CategoryAdapter. A tap on a row sends that
 * row's category to the host activity through ClasseurFileCategoryClick, which is captured in
 * onAttach.
 */
package ro.calmevan.wistim.wistim_main_ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.data_model.CategoryFileCount;
import ro.calmevan.wistim.data_model.FileCategory;
import ro.calmevan.wistim.data_sets.CategoryFileCountDS;
import ro.calmevan.wistim.utils.Utils;

/**
 * The fragment acts as the list's own item-click listener and registers itself in onCreateView.
 */
public class ClasseurFragment extends Fragment implements AdapterView.OnItemClickListener {
	private static final String TAG = "ClasseurFragment";
	private ListView mLstClasseur;
	private ClasseurFileCategoryClick mClasseurFileCategoryClick;

	/**
	 * Implemented by the class that handles file category clicks
	 */
	public interface ClasseurFileCategoryClick {
		/**
		 * What to do on a file category click
		 *
		 * @param fileCategory Which file category was clicked
		 */
		void onFileCategoryClick(FileCategory fileCategory);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast assumes the host activity is a WistimActivity that implements
		// ClasseurFileCategoryClick.
		mClasseurFileCategoryClick = (WistimActivity) getActivity()
		;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// set the toolbar title
		((WistimActivity) requireActivity()).setToolbarTitle(R.string.classeur, R.drawable.ic_classeur_transparent);

		View rootView = inflater.inflate(R.layout.classeur_layout, container, false);
		mLstClasseur = (ListView) rootView.findViewById(R.id.lst_categories);

		// add the click listener
		mLstClasseur.setOnItemClickListener(this);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		showListItems();
	}

	private void showListItems() {
		// setup categories
		FileCategoryWrapper[] fileCategoryWrappers = new FileCategoryWrapper[FileCategory.values().length];
		FileCategory[] categories = FileCategory.values();

		// Both counters are reset after each row, so a category with no stored record shows 0 and
		// 0 instead of the previous category's numbers. For example, if A has 3 unseen of 10 and B
		// has no record, B shows 0 and 0.
		int notSeenCount = 0;
		int totalCount = 0;
		CategoryFileCount categoryFileCount;
		for (int i = 0; i < categories.length; i++) {
			// Counts are looked up by the category's getIndex value, not by its ordinal.
			categoryFileCount = CategoryFileCountDS.getInstance().findById(categories[i].getIndex());
			if (categoryFileCount != null) {
				notSeenCount = categoryFileCount.getNotSeen();
				totalCount = categoryFileCount.getTotalCount();
			}

			fileCategoryWrappers[i] = new FileCategoryWrapper(categories[i], notSeenCount, totalCount);
			notSeenCount = 0;
			totalCount = 0;
		}

		// create an ArrayAdapter
		CategoryAdapter categoryAdapter = new CategoryAdapter(getActivity(), R.layout.menu_item_layout, R.id.txt_label, fileCategoryWrappers);
		mLstClasseur.setAdapter(categoryAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked position maps directly to the wrapper at that index in the adapter built by
		// showListItems.
		CategoryAdapter listAdapter = (CategoryAdapter) parent.getAdapter();
		FileCategoryWrapper fileCategoryWrapper = listAdapter.getItem(position);
		mClasseurFileCategoryClick.onFileCategoryClick(fileCategoryWrapper.getFileCategory());
	}

	/**
	 * Wrapper class used for binding the FileCategory and the file count to be showed in the list
	 */
	static class FileCategoryWrapper {
		private FileCategory fileCategory;
		private int notSeenFileCount;
		private int totalFileCount;

		/**
		 * The counts are captured when the list is built, so rows do not change until
		 * showListItems runs again.
		 */
		public FileCategoryWrapper(FileCategory fileCategory, int notSeenFileCount,
		                           int totalFileCount) {
			this.fileCategory = fileCategory;
			this.notSeenFileCount = notSeenFileCount;
			this.totalFileCount = totalFileCount;
		}

		public FileCategory getFileCategory() {
			return fileCategory;
		}

		public int getNotSeenFileCount() {
			return notSeenFileCount;
		}

		public int getTotalFileCount() {
			return totalFileCount;
		}
	}

	/**
	 * The class is inner so that getView can call the fragment's getString and getActivity.
	 */
	public class CategoryAdapter extends ArrayAdapter<FileCategoryWrapper> {

		public CategoryAdapter(Context context, int layoutResourceId, int textViewResourceId, FileCategoryWrapper[] objects) {
			super(context, layoutResourceId, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView reuses convertView when one is given and puts the wrapper's toString
			// in txt_label, which the next lines replace.
			View v = super.getView(position, convertView, parent);
			FileCategoryWrapper fileCategoryWrapper = getItem(position);
			FileCategory category = fileCategoryWrapper.getFileCategory();
			int notSeenFileCount = fileCategoryWrapper.getNotSeenFileCount();
			int totalFileCount = fileCategoryWrapper.getTotalFileCount();

			TextView textView = (TextView) v.findViewById(R.id.txt_label);
			// The label is upper-cased with the default locale.
			textView.setText(getString(category.getStringRes()).toUpperCase());
			textView.setTypeface(Utils.getFontOpenSans(getActivity()));

			ImageView img = (ImageView) v.findViewById(R.id.img_icon);
			img.setImageResource(category.getDrawableRes());

			//badge
			TextView txtBadge = (TextView) v.findViewById(R.id.txt_badge);
			txtBadge.setText(String.valueOf(notSeenFileCount));
			// INVISIBLE rather than GONE keeps the badge's space, so rows with and without unseen
			// files keep the same layout.
			txtBadge.setVisibility(notSeenFileCount == 0 ? View.INVISIBLE : View.VISIBLE);

			//file count
			TextView txtFileCount = (TextView) v.findViewById(R.id.txt_file_count);
			// The total is always shown, even when it is zero.
			txtFileCount.setText(String.valueOf(totalFileCount));

			return v;

		}

	}


}
