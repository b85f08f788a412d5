/*
 * A gallery page view that inflates its layout into itself and shows one pooled drawable in a
 * zoomable touch image view, with an info card filled from an ImageItem. When the drawable is
 * replaced, the previous one is marked recycled before the new one is shown. If the layout lacks
 * either child view, the setters still keep their state but skip the display update.
 */
package com.meldetec.rutando.help.JGGallery;

import android.content.Context;
import android.widget.FrameLayout;

import com.meldetec.library.extensions.JGTouchImageView;
import com.meldetec.rutando.help.JGUtilManager.BitmapManager;
import com.meldetec.rutando.visita_alcala.R;
import com.meldetec.rutando.visita_alcala.SKView_05.CardImageInfo;

public class GalleryImageView extends FrameLayout {	
	private BitmapManager.PooledDrawable imageDrawable;
	private JGTouchImageView scaledImageView;
	private CardImageInfo imageInfoView;	
	
	private void init(Context context) {
		inflate(context, R.layout.gallery_image_view, this);
		scaledImageView = (JGTouchImageView)findViewById(R.id.imageViewScaled);
		imageInfoView = (CardImageInfo)findViewById(R.id.cardImageInfo);		
	}
	
	public GalleryImageView(Context context) {
		super(context);
		init(context);
	}
	
	public BitmapManager.PooledDrawable getImageDrawable() {
		return imageDrawable;
	}
	
	/**
	 * Passing null marks the current drawable recycled, clears the field and passes null on to the
	 * image view.
	 */
	public void setImageDrawable(BitmapManager.PooledDrawable imageDrawable) {
		if (this.imageDrawable != null)
			this.imageDrawable.setRecycled(true);
		this.imageDrawable = imageDrawable;
		if (scaledImageView != null)
			scaledImageView.setImageDrawable(imageDrawable);
	}
	
	public void setImageInfo(ImageItem item) {
		if (imageInfoView != null)
			imageInfoView.setImageInfo(item);
	}
}
