/*
 * Supplies category cards to a ViewPager, with one inflated page per InfoFileCategory. Each page
 * keeps its ViewHolder in the view's tag. destroyItem and the carousel's page transformer read
 * that tag to reach the holder's views and its image task. The category image is loaded off the UI
 * thread from a local file. When that file is missing it is first downloaded from the web service
 * at the item's size. The image is then decoded, rounded and set on the card's image view. The
 * page view itself serves as the key object handed back to the pager.
 */
package ro.calmevan.wistim.custom_widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.asyncTasks.WSException;
import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.data_model.InfoFileCategory;
import ro.calmevan.wistim.data_sets.LogDS;
import ro.calmevan.wistim.utils.Paths;
import ro.calmevan.wistim.utils.Utils;

public class InfoFileCategoriesCarouselAdapter extends PagerAdapter {

	public static final String TAG = InfoFileCategoriesCarouselAdapter.class.getSimpleName();

	private List<InfoFileCategory> items;
	private Context context;
	/**
	 * Pixel size of the item dimension, used both as the requested image size and as the decode
	 * target.
	 */
	final int itemHeight;
	final String sizeParams;
	
	public InfoFileCategoriesCarouselAdapter(Context context) {
		this.context = context;
		this.items = new ArrayList<>();
		itemHeight = context.getResources().getDimensionPixelSize(R.dimen.item_info_file_height);
		// For an itemHeight of 120 this is "&width=120&height=120", appended to each image request
		// after the image path.
		sizeParams = "&width=" + itemHeight + "&height=" + itemHeight;
	}

	/**
	 * The caller's list is kept by reference, not copied; a null list makes getCount throw.
	 */
	public void setItems(List<InfoFileCategory> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as its key, so a view belongs to a page
		// exactly when it equals that key.
		return view.equals(object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final InfoFileCategory item = items.get(position);

		View view = View.inflate(context, R.layout.item_info_file_category, null);

		final ViewHolder holder = new ViewHolder(view);
		// The tag is how destroyItem and the carousel's page transformer get back to this holder.
		view.setTag(holder);

		holder.textView.setText(item.getName());
		holder.textView.setTypeface(Utils.getFontOpenSans(context));
		// The name starts hidden; the carousel's page transformer sets its alpha from the page
		// position, so only a page near the centre shows its text.
		holder.textView.setAlpha(0);

		final String imagePath = item.getImagePath();

		// load the category image for the card holder
		if (!TextUtils.isEmpty(imagePath)) {
			final String localImagePath = Paths.getLocalPath(context, imagePath);
			final ImageView imageView = holder.imageView;
			holder.imageLoader = new AsyncTask<Void, Void, Drawable>() {
				Bitmap bmp = null;
				boolean fadeIn = false;

				@Override
				protected Drawable doInBackground(Void... params) {
					// The network is used only when no local copy exists. A WSException is logged
					// locally, and remotely when remote logging is enabled, and leaves fileExists
					// false, so the task returns null.
					boolean fileExists = Utils.fileExists(localImagePath);
					// make a request to get the image from server
					if (!fileExists) {
						try {
							InputStream is = WSUtils.getFileStream(WSUtils.GET_FILE + imagePath + sizeParams);
							// fileExists now follows whether the stream was written to the local
							// path.
							fileExists = Utils.saveStreamToFile(is, localImagePath);
						} catch (WSException ex) {
							LogEntry entry = new LogEntry();
							entry.type = "Exception";
							entry.data = ex;

							if (RemoteConfig.remoteLoggingEnabled) {
								RemoteLog.write(entry);
							}
							LogDS.getInstance().write(entry);
						}
					}

					if (fileExists) {
						bmp = Utils.decodeSampledBitmapFromResourceMemOpt(localImagePath, itemHeight,
								itemHeight);
					}
					if (bmp != null) {
						// The corner radius is half the item height, for example 60 for a 120 px
						// height, truncated by the int cast.
						int radius = (int) (context.getResources()
								.getDimension(R.dimen.item_info_file_height) / 2);
						RoundedBitmapDrawable rbm = RoundedBitmapDrawableFactory.create(context.getResources(), bmp);
						rbm.setCornerRadius(radius);
						return rbm;
					}

					// Reached when there is no file or decoding failed; onPostExecute then leaves
					// the image view as it was.
					return null;
				}

				@Override
				protected void onPostExecute(Drawable drawable) {
					if (context == null) {
						return;
					}

					if (drawable != null) {
						// Fade path: the view is made visible at alpha 0, then animated to full
						// opacity over 300 ms.
						if (fadeIn) {
							imageView.setAlpha(0f);
							imageView.setVisibility(View.VISIBLE);
							imageView.setImageDrawable(drawable);
							imageView.animate().setDuration(300).alpha(1f);
						} else {
							imageView.setImageDrawable(drawable);
							imageView.setVisibility(View.VISIBLE);
						}
					}
				}

			};
			// The thread pool executor lets the images of several pages load in parallel instead
			// of one after another on AsyncTask's default serial executor.
			holder.imageLoader.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
		}

		// The view must be added to the container before it is returned as this page's key.
		container.addView(view);

		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		ViewHolder holder = (ViewHolder) view.getTag();

		if (holder != null) {
			if (holder.imageLoader != null) {
				// cancel(false) does not interrupt a download already running, but it stops
				// onPostExecute from running, so a removed page's image view is not updated.
				holder.imageLoader.cancel(false);
			}
		}
		container.removeView(view);
	}

	public InfoFileCategory getItem(int position) {
		return items.get(position);
	}

	@Override
	public float getPageWidth(int position) {
		// Each page takes the full pager width; the overlap between cards comes from the carousel
		// view's negative page margin.
		return 1.f;
	}

	/**
	 * ButterKnife fills imageView and textView through the generated binding class. imageLoader
	 * keeps the running task so that destroyItem can cancel it.
	 */
	class ViewHolder
			extends RecyclerView.ViewHolder {
		@BindView(R.id.imageView)
		public ImageView imageView;
		@BindView(R.id.textView)
		public TextView textView;

		public AsyncTask<Void, Void, Drawable> imageLoader;

		public ViewHolder(View view) {
			super(view);

			ButterKnife.bind(this, view);
		}
	}

}
