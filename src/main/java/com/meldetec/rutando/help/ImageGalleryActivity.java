/*
 * Shows a swipeable gallery of the ImageItems passed in the launching intent, one image at a time,
 * with a row of indicator buttons. A ViewSwitcher holds two GalleryImageViews built by makeView;
 * showImage fills the hidden one from the LRU pool or starts an ImageLoadTask, then swaps it in
 * and marks the outgoing drawable free for reuse. Items stored by id are read as blobs from the
 * database rebuilt from the intent's source extra; others are read from files. currentIndex starts
 * at -1 so the first showImage skips the cleanup of a previous image. The activity registers with
 * MemoryManager so memory pressure can empty the cache.
 */
package com.meldetec.rutando.help;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.meldetec.library.extensions.MiscUtils.SwipeListener;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.help.JGGallery.GalleryImageView;
import com.meldetec.rutando.help.JGGallery.ImageItem;
import com.meldetec.rutando.help.JGUtilManager.BitmapManager;
import com.meldetec.rutando.help.JGUtilManager.LogManager;
import com.meldetec.rutando.help.JGUtilManager.MemoryManager;
import com.meldetec.rutando.visita_alcala.R;

import java.util.ArrayList;

/**
 * Simple image gallery
 */
public class ImageGalleryActivity extends Activity implements ViewSwitcher.ViewFactory, MemoryManager.MemoryReleasable
{
	private JGDatabase database;
	private BitmapManager.LruBitmapPool<Integer> imageCache;
	private ViewSwitcher imageSwitcher;
	private LinearLayout indicatorLayout;
	private ArrayList<ImageItem> items;
	private GestureDetector gestureDetector;
	private ImageButton[] indicatorButtons;
	private ImageLoadTask loadTask;
	private int itemCount;
	private int currentIndex;
	private int thumbnailSize;
	private boolean slideRight;

	/**
	 * Runs on every layout pass but only acts when the row width changes, since resizing the
	 * buttons itself causes another layout. Width is split evenly and capped: 600 px over 4 items
	 * gives 150, or thumbnailSize if that is smaller. It is registered only with at least two
	 * items, so itemCount is never zero here.
	 */
	private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
	{
		private int lastWidth = 0;

		@Override public void onGlobalLayout()
		{
			if(indicatorLayout.getWidth() != lastWidth)
			{
				lastWidth = indicatorLayout.getWidth();
				int width = lastWidth / itemCount;
				if(width > thumbnailSize)
					width = thumbnailSize;

				for(ImageButton button : indicatorButtons)
				{
					ViewGroup.LayoutParams layoutParameters = button.getLayoutParams();
					layoutParameters.width = width;
					button.setLayoutParams(layoutParameters);
				}
			}
		}
	};

	private final View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override public void onClick(View view)
		{
			// The tag is the index stored by createIndicatorButton; a higher index slides forward
			// from the right.
			int index = (int) view.getTag();
			if(index != currentIndex)
			{
				animateSlide(index > currentIndex);
				showImage(index);
				LogManager.logEvent(66, String.valueOf(index));
			}
		}
	};

	/**
	 * Loads one image on a background thread into a given view and caches it under its position.
	 */
	private class ImageLoadTask extends AsyncTask<ImageItem, Void, BitmapManager.PooledDrawable>
	{
		private GalleryImageView targetView;
		private int position;

		public ImageLoadTask(GalleryImageView target, int position)
		{
			targetView = target;
			this.position = position;
		}

		/**
		 * Between the slow steps isCancelled is checked, because cancel(false) never interrupts a
		 * running load. Bounds are read once and stored on the item, so later loads of the same
		 * item skip that step.
		 */
		protected BitmapManager.PooledDrawable loadImage(ImageItem... params)
		{
			byte[] imageBytes;
			ImageItem resource = params[0];
			if(resource == null)
				return null;

			if(resource.isUsesId())
			{
				if(database == null)
					return null;

				imageBytes = null;
				// open and release are paired so the database is held only for this query.
				if(database.open())
				{
					CursorReader cursor = database.selectRaw("SELECT data FROM resources_ext WHERE id_resource = " + resource.getResourceId());
					if(cursor.moveToNext())
					{
						imageBytes = cursor.getBlobAt(0);
					}
					cursor.close();
					database.release();
				}

				if(isCancelled())
					return null;

				if(imageBytes == null)
					return null;

				if(resource.getMetadata() == null)
					resource.setMetadata(BitmapManager.getInstance().readBounds(imageBytes));

				if(isCancelled())
					return null;

				return BitmapManager.LruBitmapPool.loadBytes(imageBytes, resource.getMetadata());
			}

			if(resource.getMetadata() == null)
				resource.setMetadata(BitmapManager.getInstance().readBounds(resource.getFile()));

			if(isCancelled())
				return null;

			return BitmapManager.LruBitmapPool.loadFile(resource.getFile(), resource.getMetadata());
		}

		protected void onImageLoaded(BitmapManager.PooledDrawable objects)
		{
			// When imageCache is null after back was pressed, the result is neither cached nor
			// shown.
			loadTask = null;
			if(imageCache != null)
			{
				// Only loaded images are cached
				if(objects != null)
					imageCache.put(position, objects);

				if(targetView != null)
					targetView.setImageDrawable(objects);
			}
		}

		protected void onLoadCancelled(BitmapManager.PooledDrawable objects)
		{
			// A cancelled load's drawable has no owner, so it goes straight back to the pool.
			BitmapManager.LruBitmapPool.recycleDrawable(objects);
		}

		@Override protected BitmapManager.PooledDrawable doInBackground(ImageItem... params)
		{
			return loadImage(params);
		}

		@Override protected void onCancelled(BitmapManager.PooledDrawable objects)
		{
			onLoadCancelled(objects);
		}

		@Override protected void onPostExecute(BitmapManager.PooledDrawable objects)
		{
			onImageLoaded(objects);
		}
	}

	private ImageButton createIndicatorButton(int index)
	{
		ImageButton layer = new ImageButton(getApplicationContext());
		layer.setImageResource(R.drawable.view_help_button);
		layer.setTag(index);
		ViewUtils.setBackgroundCompat(layer, null);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbnailSize,
																		 LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		layer.setLayoutParams(params);
		layer.setOnClickListener(clickListener);
		return layer;
	}

	/**
	 * slideRight true means the next image enters from the right and the current one leaves to the
	 * left.
	 */
	private void animateSlide(boolean slideRight)
	{
		// Only update the animations when the direction changes
		if(this.slideRight == slideRight)
			return;

		this.slideRight = slideRight;
		imageSwitcher.setInAnimation(this, this.slideRight ? R.anim.slide_in_right : R.anim.slide_in_left);
		imageSwitcher.setOutAnimation(this, this.slideRight ? R.anim.slide_out_left : R.anim.slide_out_right);
	}

	private void cancelLoadTask()
	{
		if(loadTask != null)
		{
			// With cancel(false) a running load finishes, but its result goes to onCancelled
			// instead of being shown.
			loadTask.cancel(false);
			loadTask = null;
		}
	}

	// Select a new thumb to be shown
	private void showImage(int index)
	{
		BitmapManager.PooledDrawable previousDrawable = null;

		// Out-of-range indexes and a released cache make the call do nothing.
		if(index < itemCount && index >= 0 && imageCache != null)
		{
			if(currentIndex != -1)
			{
				// Stop any pending task
				cancelLoadTask();

				// Deselect the previous indicator
				ViewUtils.applySelected(indicatorButtons[currentIndex], false);

				// Read before showNext, while this view is still the visible one.
				previousDrawable = ((GalleryImageView)imageSwitcher.getCurrentView()).getImageDrawable();
			}
			currentIndex = index;

			if(imageSwitcher != null)
			{
				// The hidden view that showNext will bring in, so loading into it never replaces
				// the image on screen.
				GalleryImageView imageView = (GalleryImageView)imageSwitcher.getNextView();

				ImageItem resource = items.get(currentIndex);

				// Use the cached image or load it
				BitmapManager.PooledDrawable objects = imageCache.get2(index);
				if(objects != null)
				{
					imageView.setImageDrawable(objects);
					// Shown again, so it is no longer free for the pool to reuse.
					objects.setRecycled(false);
				}
				else
				{
					loadTask = new ImageLoadTask(imageView, index);
					loadTask.execute(resource);
				}

				imageView.setImageInfo(resource);
				imageSwitcher.showNext();
			}
			if(previousDrawable != null)
			{
				// Marked only after the swap, when the outgoing view no longer needs it.
				previousDrawable.setRecycled(true);
			}
			ViewUtils.applySelected(indicatorButtons[currentIndex], true);
		}
	}

	/**
	 * The requested amount is ignored: the whole cache is trimmed and the freed bytes are the size
	 * difference.
	 */
	@Override public long trimBytes(long bytes)
	{
		if(imageCache != null)
		{
			long previousSize = imageCache.getSize();
			imageCache.trimAll();
			return previousSize - imageCache.getSize();
		}

		return 0;
	}

	@Override public void recycle()
	{
		trimBytes(0);
	}

	@Override public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Sees every touch before the children, so swipes also work over the indicator buttons.
		if(gestureDetector != null)
			gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override public View makeView()
	{
		GalleryImageView imageView = new GalleryImageView(this);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
															   ViewGroup.LayoutParams.MATCH_PARENT));
		return imageView;
	}

	@Override public void onBackPressed()
	{
		// Evicting and nulling the cache makes later load results and showImage calls do nothing.
		if(imageCache != null)
			imageCache.evictAll();
		imageCache = null;

		LogManager.logEvent(6);
		super.onBackPressed();
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		thumbnailSize = getResources().getDimensionPixelSize(R.dimen.view_gallery_circle_maxsize);

		if(imageCache == null)
		{
			imageCache = new BitmapManager.LruBitmapPool<>(
				MemoryManager.getInstance().allocatableBytes(0.25f,
															 52428800));
		}
		// Registered before the views exist; onDestroy unregisters it.
		MemoryManager.getInstance().register(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cagallery);
		Intent intent = getIntent();

		if(intent == null)
			return;

		// The images extra is required; if it is missing this throws. Without a source, images
		// stored by id are not loaded.
		JGDatabase.JGDatabaseParcelable source = intent.getParcelableExtra("com.meldetec.rutando.JGGalleryActivity.source");
		// Without a source, items stored by id load nothing.
		database = source != null ? source.createDatabase() : null;

		Parcelable[] resourcesParcel = intent.getParcelableArrayExtra("com.meldetec.rutando.JGGalleryActivity.images");
		itemCount = resourcesParcel.length;

		items = new ArrayList<>(itemCount);
		indicatorButtons = new ImageButton[itemCount];

		indicatorLayout = (LinearLayout)findViewById(R.id.imageIndicator);
		if(indicatorLayout != null)
		{
			if(itemCount > 1)
				indicatorLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
			else
				indicatorLayout.setVisibility(View.GONE);
		}

		for(int i = 0; i < itemCount; ++i)
		{
			items.add((ImageItem)resourcesParcel[i]);

			indicatorButtons[i] = createIndicatorButton(i);
			if(indicatorLayout != null)
				indicatorLayout.addView(indicatorButtons[i]);
		}

		// -1 means nothing is shown yet.
		currentIndex = -1;
		imageSwitcher = (ViewSwitcher)findViewById(R.id.imageSwitcher);
		if(imageSwitcher != null)
		{
			imageSwitcher.setFactory(this);
			slideRight = false;
			animateSlide(true);
		}

		// A saved "image" index wins, then the intent's default extra, then 0.
		showImage(savedInstanceState == null ? intent.getIntExtra("com.meldetec.rutando.JGGalleryActivity.default",
																  0) : savedInstanceState.getInt("image", intent.getIntExtra("com.meldetec.rutando.JGGalleryActivity.default",
																															 0)));

		float density = getApplicationContext().getResources().getDisplayMetrics().density;
		if(itemCount > 1)
			gestureDetector = new GestureDetector(this, new SwipeListener((int)(90 * density), (int)(140 * density), 350)
			{
				@Override public void onSwipeRight()
				{
					animateSlide(false);
					showImage((currentIndex == 0 ? itemCount : currentIndex) - 1);
					// Logged after showImage, so it records the newly shown index.
					LogManager.logEvent(65, String.valueOf(currentIndex));
				}

				@Override public void onSwipeLeft()
				{
					animateSlide(true);
					showImage((currentIndex + 1) % itemCount);
					LogManager.logEvent(65, String.valueOf(currentIndex));
				}
			});
		else
			gestureDetector = null;
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		return false;
	}

	@Override protected void onDestroy()
	{
		// A pending load is cancelled before the activity goes away so its result is recycled
		// instead of shown.
		cancelLoadTask();
		MemoryManager.getInstance().unregister(this);
		ViewUtils.removeLayoutListener(indicatorLayout, layoutListener);
		super.onDestroy();
	}

	@Override protected void onPause()
	{
		super.onPause();
		// Released on pause and acquired again in onResume, so the LogManager hold follows the
		// visible state.
		if(LogManager.getInstance() != null)
			LogManager.getInstance().release();
	}

	public void onPressBack(View v)
	{
		onBackPressed();
	}

	@Override protected void onResume()
	{
		super.onResume();
		if(LogManager.getInstance() != null)
			LogManager.getInstance().acquire();
	}

	@Override protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// onCreate reads this back to reopen the same image.
		outState.putInt("image", currentIndex);
	}
}
