/*
 * A map overlay marker that shows a Poi's icon as a pin whose bottom tip sits on a given screen
 * point. The owner adds it with animateTo; if it has not been measured yet it stays invisible
 * until onMeasure, which shifts it by its measured size, makes it visible, records the bounds and
 * runs the pending onReady callback. boundsAt reuses those recorded sizes to place the hit box at
 * another point without measuring again. Taps on the inner button are forwarded to the listener
 * given to setOnClickListener, with this view as the source.
 */
package com.meldetec.rutando.visita_alcala.SKView_04.poi;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.geo.Point;
import com.meldetec.library.extensions.map.overlay.AnimatedOverlay;
import com.meldetec.rutando.help.AppSettings;
import com.meldetec.rutando.jg.map.Poi;
import com.meldetec.rutando.visita_alcala.R;

public class PoiInfoView extends RelativeLayout implements AnimatedOverlay {
	private ImageView icon;
	private boolean animated;
	private Poi poi;
	private RectF bounds;
	private Runnable onReady;
	private View.OnClickListener clickListener;

	/**
	 * Runs the callback passed to animateTo at most once, clearing it so a later measure pass does
	 * not run it again.
	 */
	private void runPending(){
		if (this.onReady!=null){
			this.onReady.run();
			this.onReady = null;
		}
	}
	/**
	 * The bounds keep only the size; boundsAt moves their origin on each call.
	 */
	private void updateBounds(int width, int height){
		bounds.set(0,0,width, height);
	}

	private void initViews(Context context) {
		inflate(context, R.layout.jgview_04_poi_infoview, this);

		this.onReady = null;
		this.bounds = new RectF();

		this.icon = findViewById(R.id.imgIcon);
		// The listener field is read at click time, so setOnClickListener may be called before or
		// after inflation.
		ViewUtils.setClickListener(findViewById(R.id.btnIcon), new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (clickListener!=null){
					clickListener.onClick(PoiInfoView.this);
				}
			}
		});
	}

	public PoiInfoView(Context context) {
		super(context);
		initViews(context);
	}

	@Override
	public void setPosition(PointF position) {
		// Centres the view horizontally on the point, e.g. a 40px wide view at x=100 is placed at
		// x=80.
		this.setX(position.x - (this.getWidth() * 0.5f));
		// El vértice inferior del contorno del pin está aproximadamente en un 93.25% de la altura
		this.setY(position.y - (this.getHeight() * 0.9324324f));

		AppSettings.refreshLayout(this);
	}
	@Override
	public void attachTo(ViewGroup owner){
		owner.removeView(this);
	}

	@Override
	public void animateTo(ViewGroup owner, int index, Runnable onReady){
		this.onReady = onReady;
		owner.addView(this, index, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// A width of 0 means no layout pass yet, so the offsets in setPosition were computed with
		// size 0 and onMeasure has to apply them afterwards.
		if (this.getWidth()==0){
			// Ocultamos hasta que hayamos recibido onMeasure
			PoiInfoView.this.setVisibility(INVISIBLE);
		} else {
			updateBounds(this.getWidth(), this.getHeight());
			runPending();
		}
	}
	@Override
	public RectF boundsAt(PointF position) {
		// Reposicionamos la caja de bounds para que su parte inferior esté en la posición ocupada
		// pero ahorrándonos la medición
		bounds.offsetTo(position.x - (bounds.width() * 0.5f), position.y - (bounds.height() * 0.9324324f));
		// The same RectF instance is moved and returned on every call, so a previous result
		// changes with the next call.
		return bounds;
	}
	@Override
	public Point getGeoCenter() {
		return this.poi != null ? this.poi.getPosition() : null;
	}
	public Poi getItem() {
		return this.poi;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// El tamaño de la vista solo se conoce en animateTo y onMeasure
		if ((getVisibility()==INVISIBLE) && (this.getMeasuredWidth()>0)){
			// Hay que reposicionar respecto al el tamaño real de la vista
			this.setX(this.getX() - (this.getMeasuredWidth() * 0.5f));
			this.setY(this.getY() - (this.getMeasuredHeight() * 0.9324324f));

			setVisibility(VISIBLE);

			updateBounds(this.getMeasuredWidth(), this.getMeasuredHeight());

			runPending();
		}
	}
	@Override
	public void setAnimated(boolean value){
		this.animated = value;
	}
	public void setItem(Poi item){
        this.poi = item;
        // If the Poi is null or has no drawable, the previous icon bitmap is left in place.
        BitmapDrawable d = null;
        if (this.icon!=null){
            if (this.poi != null) {
                d = this.poi.getIconDrawable(0);
            }
        }
        if (d!=null){
			this.icon.setImageBitmap(d.getBitmap());
        }
    }
	@Override
	public void setOnClickListener(View.OnClickListener l){
		clickListener = l;
	}
}
