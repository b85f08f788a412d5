/*
 * Draws a profile curve into an off-screen bitmap that is then installed as the view's background.
 * Profile data come from XML, either as '|'-separated number triples (parse) or as indices into a
 * list of TrackPoint samples (parseWithPoints). setPath stores the profile, sets dirty and
 * invalidates; onDraw re-renders the cache when dirty or when the view size no longer matches the
 * bitmap. Rendering runs renderCache, then drawProfile for the fill and line, then drawGrid for
 * horizontal level lines and drawLevelMarks for vertical ticks where zs crosses multiples of a
 * rounded step.
 */
package com.meldetec.library.extensions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;

import com.meldetec.library.extensions.map.polyline.TrackPoint;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProfileView extends View {
	/**
	 * Parallel arrays hold one point per index: xs is the horizontal position, ys the value
	 * plotted between minDepth and maxDepth, and zs the value whose multiples drawLevelMarks
	 * marks; span sets the horizontal extent and maxValue feeds the tick step.
	 */
	static public class Profile {
		private float minDepth;
		private float maxDepth;
		private float increment;
		private float span;	//stretch
		private float maxValue;	//top of scale
		private float scale;
		private float[] ys;
		private float[] xs;
		private float[] zs;

		Profile() {}

		/**
		 * Estimates memory as a fixed 56 plus 12 per point, since each point holds three 4-byte
		 * floats; 100 points gives 1256.
		 */
		public int sizeInBytes() {
			final int size = 56;

			return (ys == null) ? size : size + ys.length * (3 * 4);
		}
	}

	/**
	 * Label paint and layout for one axis: baseline is the gap from the plot edge, spacing the
	 * minimum pixel distance wanted between labels.
	 */
	private class AxisStyle {
		private Paint paint;
		private float baseline;
		private float spacing;
		private Drawable background;
	}

	private Path curvePath;
	private Profile profile;

	private Drawable background;
	private BitmapDrawable cacheDrawable;

	private Paint 		linePaint;
	private Paint		gridPaint;
	private Paint		tickPaint;
	private Paint		fillPaint;

	private float 		plotHeight;

	private AxisStyle	xAxis;	//horizontal axis
	private AxisStyle	yAxis;	//vertical axis

	private boolean		filled;

	/**
	 * Set by setPath and cleared at the end of renderCache; forces the cached bitmap to be redrawn
	 * even when its size is unchanged.
	 */
	private boolean		dirty;

	public ProfileView(Context context) {
		this(context, null);
	}

	/**
	 * No attributes are read: the paints get fixed colours and sizes scaled by the display
	 * density.
	 */
	public ProfileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;

		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(2.0f * density);
		linePaint.setColor(Color.rgb(0x33, 0x66, 0xcc));

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.argb(0x60, 0x33, 0x66, 0xcc));
		filled = true;

		gridPaint = new Paint();
		gridPaint.setStrokeWidth(1.0f);
		gridPaint.setColor(Color.LTGRAY);

		tickPaint = new Paint();
		tickPaint.setStrokeWidth(1.0f);
		tickPaint.setColor(Color.GRAY);

		// Labels aim for at least 60dp apart horizontally and 30dp vertically; drawLevelMarks and
		// drawGrid divide the view size by these spacings.
		xAxis = createAxis(density, 60.0f * density);
		yAxis = createAxis(density, 30.0f * density);
	}

	private AxisStyle createAxis(float density, float spacing) {
		AxisStyle axis = new AxisStyle();

		axis.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		axis.paint.setColor(Color.DKGRAY);
		axis.paint.setTextSize(10.0f * density);
		axis.baseline = 2.0f * density;
		axis.spacing = spacing;

		return axis;
	}

	public static Profile parse(XmlPullParser parser) {
		try {
			// The first tag must be a start tag and the tag after it must be perfil, otherwise
			// require throws and null is returned.
			if (parser.nextTag() != XmlPullParser.START_TAG)
				return null;

			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "perfil");

			Profile profile = new Profile();
			XmlAttributeReader reader = new XmlAttributeReader(parser);

			profile.increment = reader.getFloat("inc_z", 10.0f);
			profile.minDepth = reader.getFloat("dib_zmin", 0.0f);
			profile.maxDepth = reader.getFloat("dib_zmax", profile.increment);
			profile.span = reader.getFloat("dh", -1.0f);
			profile.maxValue = reader.getFloat("d", -1.0f);
			profile.scale = reader.getFloat("v", 1.0f);

			int eventType = parser.next();
			if (eventType == XmlPullParser.TEXT) {

				String text = parser.getText();
				// The text holds y|x|z triples; parts past the last full triple are ignored, so
				// "5|0|0|7|10|10|9" gives two points and drops the 9. A non-numeric part throws
				// NumberFormatException, which is not caught here.
				String []parts = text.split("\\|");

				int numPoints = parts.length / 3;
				profile.ys = new float[numPoints];
				profile.xs = new float[numPoints];
				profile.zs = new float[numPoints];

				int i = 0;
				for (int j = 0; j < numPoints; j++) {
					profile.ys[j] = Float.parseFloat(parts[i++]);
					profile.xs[j] = Float.parseFloat(parts[i++]);
					profile.zs[j] = Float.parseFloat(parts[i++]);
				}

				return profile;
			}
		}
		catch (IOException e) {
		}
		catch (XmlPullParserException e) {
		}
		// Reached on parser errors and when no text follows perfil.
		return null;
	}

	public static Profile parseWithPoints(XmlPullParser parser, ArrayList<TrackPoint> samples) {
		try {
			if (parser.nextTag() != XmlPullParser.START_TAG)
                return null;

            XmlAttributeReader reader = new XmlAttributeReader(parser);

			Profile profile = new Profile();
			int i;

			profile.increment = reader.getFloat("inc_z", 10.0f);
			profile.minDepth = reader.getFloat("dib_zmin", 0.0f);
			profile.maxDepth = reader.getFloat("dib_zmax", profile.increment);
			profile.span = reader.getFloat("dh", -1.0f);
			profile.maxValue = reader.getFloat("d", -1.0f);
			profile.scale = reader.getFloat("v", 1.0f);

			ArrayList<TrackPoint> tmpPoints;

			tmpPoints = new ArrayList<TrackPoint>(reader.getInt("nver", 16));

			// Each pt element's i attribute indexes into samples; an index outside samples throws
			// IndexOutOfBoundsException, which is not caught.
			while (reader.findElement("pt", false)) {
				i = reader.getInt("i", 0);
				tmpPoints.add(samples.get(i));
				reader.skip();
			}

			int numPoints = tmpPoints.size();

			if (numPoints > 0) {
				profile.ys = new float[numPoints];
				profile.xs = new float[numPoints];
				profile.zs = new float[numPoints];

				i = 0;
				for (TrackPoint point : tmpPoints) {
					profile.ys[i] = point.getElevation();
					profile.xs[i] = point.getScale();
					profile.zs[i] = point.getWidth();
					i += 1;
				}

				// With points present, span and maxValue from the attributes are replaced by the
				// last point's xs and zs, so the curve reaches the right edge; with none, the
				// arrays stay null and drawProfile draws only the grid.
				profile.span = profile.xs[numPoints - 1];
				profile.maxValue = profile.zs[numPoints - 1];
			}

			return profile;
		}
		catch (IOException e) {
		}
		catch (XmlPullParserException e) {
		}
		return null;
	}

	private int normalizeStep(int step) {
		return step;
	}


	/**
	 * Sizes bk to the text bounds plus one pixel on each side, with (x, y) as the lower-left
	 * corner, and draws it behind the label.
	 */
	private void drawBackdrop(Canvas canvas, float x, float y, Rect bb, Drawable bk) {
		if (bk != null) {
			bk.setBounds((int)(x - 1.0f), (int)(y - bb.height() - 1.0f), (int)(x + bb.width() + 1.0f), (int)(y + 1.0f));
			bk.draw(canvas);
		}
	}


	private void drawLevelMarks(Canvas canvas, int width, float horScale) {
		boolean usePixels = plotHeight > 0.0f;
		// The step is how much of zs fits in one label spacing, rounded by roundToNiceStep. E.g.
		// maxValue 5000, spacing 120px, width 720: 5000*120/720 = 833.3, ceil 834, rounded to
		// 1000, so showKm is true and labels read 1, 2, 3 after scaling by 0.001.
		int step = roundToNiceStep((int) Math.ceil(profile.maxValue * xAxis.spacing / width));
		boolean showKm = step >= 100;
		float realStep = step;

		int numPoints = profile.ys.length;
		int i;

		Rect bb = new Rect();

		JGTextManager manager = JGTextManager.getInstance();
		float level;
		float x;
		boolean canShowText;

		canShowText = manager != null;

		// The zero label is drawn at the left edge before the loop, which starts at one step.
		if (canShowText) {
			String text = showKm ? "0 Km" : "0 m";

			xAxis.paint.getTextBounds(text, 0, text.length(), bb);

			x = yAxis.baseline - bb.left;
			float y = plotHeight + xAxis.baseline - bb.top;

			drawBackdrop(canvas, x, y, bb, xAxis.background);
			canvas.drawText(text, x, y, xAxis.paint);
		}

		//TODO: definir un valor maximo para la escala y normalizarlo
		for (level = realStep, i = 1; i < numPoints; i++) {

			// Walks the segments in order; level only grows, so each multiple of the step is
			// marked once, at the first segment whose end reaches it.
			while (profile.zs[i] >= level) {

				// Interpolates where z equals level inside the segment: zs 900 to 1100 over xs 90
				// to 110 with level 1000 gives perc 0.5 and x 100 before scaling.
				float perc = (profile.zs[i] - level) / (profile.zs[i] - profile.zs[i - 1]);
				x = profile.xs[i] - perc * (profile.xs[i] - profile.xs[i - 1]);

				x *= horScale;

				if (usePixels)
					canvas.drawLine(x, 0.0f, x, plotHeight, tickPaint);

				if (canShowText) {
					String text = manager.formatFloat(showKm ? level * 0.001f : level);

					xAxis.paint.getTextBounds(text, 0, text.length(), bb);

					x -= bb.width() * 0.5f;
					float y = plotHeight + xAxis.baseline - bb.top;

					drawBackdrop(canvas, x, y, bb, xAxis.background);
					canvas.drawText(text, x, y, xAxis.paint);
				}

				level += realStep;
			}
		}
	}

	private void drawProfile(Canvas canvas, int width, int height) {
		// horScale maps span onto the width; verScale maps maxDepth-minDepth onto the height, and
		// y is measured down from maxDepth, so larger ys sit higher. E.g. minDepth 0, maxDepth
		// 100, height 200: verScale 2, and ys 25 lands at y 150.
		float horScale = width / profile.span;
		float verScale = height / (profile.maxDepth - profile.minDepth);

		// At least two points are needed for a line; with fewer, curvePath is cleared and only the
		// grid can be drawn.
		boolean hasPoints = profile.ys != null && profile.ys.length > 1;

		if (hasPoints) {
			int numPoints = profile.ys.length;
			int i = 1;
			float x, y;

			curvePath = new Path();
			curvePath.moveTo(profile.xs[0] * horScale, (profile.maxDepth - profile.ys[0]) * verScale);

			if (filled) {
				Path filledArea = new Path();

				filledArea.moveTo(profile.xs[0] * horScale, (profile.maxDepth - profile.ys[0]) * verScale);
				for (i = 1; i < numPoints; ++i) {
					x = profile.xs[i] * horScale;
					y = (profile.maxDepth - profile.ys[i]) * verScale;
					curvePath.lineTo(x, y);
					filledArea.lineTo(x, y);
				}
				// Closes the fill down to the bottom-right and bottom-left corners so the area
				// under the curve is shaded.
				filledArea.lineTo(width, height);
				filledArea.lineTo(0, height);
				filledArea.close();
				canvas.drawPath(filledArea, fillPaint);
			}
			else {
				while (i < numPoints) {
					x = profile.xs[i] * horScale;
					y = (profile.maxDepth - profile.ys[i]) * verScale;

					curvePath.lineTo(x, y);

					++i;
				}
			}
			canvas.drawPath(curvePath, linePaint);

		}
		else {
			curvePath = null;
		}

        // The grid is drawn when either lines or labels are enabled; level marks also need points
        // and a positive x-axis text size.
        if (gridPaint.getStrokeWidth() > 0.0f || yAxis.paint.getTextSize() > 0.0f) {
        	drawGrid(canvas, width, height, verScale);
        }

        if (hasPoints && xAxis.paint.getTextSize() > 0.0f)
        	drawLevelMarks(canvas, width, horScale);
	}

	private void drawGrid(Canvas canvas, int width, int height, float verScale) {
		JGTextManager manager = JGTextManager.getInstance();
		float i;
		float depth = profile.maxDepth - profile.minDepth;
		float y;
		float x;
        boolean useLines = gridPaint.getStrokeWidth() > 0.0f;
        boolean useTexts = yAxis.paint.getTextSize() > 0.0f && manager != null;
        Rect bb = new Rect();

		// The step count is limited by both the increment and the number of label spacings that
		// fit in the height. E.g. depth 100, increment 10, height 200, spacing 60: min(10, 3) = 3,
		// step 33, lines at 33 and 66; the top and bottom edges get no line.
		int steps = (int)(depth / profile.increment);
        int stepsByHeight = (int) (height / yAxis.spacing);

		steps = Math.min(steps, stepsByHeight);

        float step = normalizeStep((int) (depth / steps));

		i = profile.minDepth + step;
		for (int line = 1; line < steps; line++) {
			y = (profile.maxDepth - i) * verScale;

			if (useLines) canvas.drawLine(0, y, width, y, gridPaint);

			if (useTexts) {
                String text = manager.formatMeters(i);

                yAxis.paint.getTextBounds(text, 0, text.length(), bb);

                x = yAxis.baseline - bb.left;
                // Subtracting bb.top puts the label's top at the grid line.
                y = y - bb.top + plotHeight;

                drawBackdrop(canvas, x, y, bb, yAxis.background);
                canvas.drawText(text, x, y, yAxis.paint);
			}
			i += step;
		}
	}

	/**
	 * Maps values below 10 as 0 to 1, 1 to 2, 2 to 5 to 5, and 6 to 9 to 10; larger values apply
	 * the same rule to value/10 and multiply by 10, so 19 gives 20, 25 gives 50 and 834 gives
	 * 1000.
	 */
	private int roundToNiceStep(int realStep) {
		if (realStep < 10) {
			if (realStep < 2)
				return realStep + 1;

			if (realStep < 6)
				return 5;
			return 10;
		}
		return 10 * roundToNiceStep(realStep / 10);
	}

	public Profile getPath() {
		return profile;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Re-renders when dirty or when the view size differs from the cached bitmap; otherwise
		// the existing background bitmap is shown as is.
		if (dirty || cacheDrawable == null
				|| cacheDrawable.getBitmap().getWidth() != getWidth()
				|| cacheDrawable.getBitmap().getHeight() != getHeight()) {
			renderCache();
		}
		super.onDraw(canvas);
	}

	private void renderCache() {
        int width = getRight() - getLeft();
        int height = getBottom() - getTop();
        Bitmap cacheBitmap = null;

		// An existing bitmap of the same size is reused; any other size is replaced by a new
		// ARGB_8888 bitmap and drawable.
		if (cacheDrawable != null) {
			cacheBitmap = cacheDrawable.getBitmap();

			if (height != cacheBitmap.getHeight() || width != cacheBitmap.getWidth())
				cacheBitmap = null;
		}

        if (cacheBitmap == null) {
            cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			cacheDrawable = new BitmapDrawable(getContext().getResources(), cacheBitmap);
        }

		Canvas canvas = new Canvas(cacheBitmap);
		// Clears the previous render, since a reused bitmap still holds it.
		cacheBitmap.eraseColor(Color.TRANSPARENT);

        if (background != null) {
			background.setBounds(0, 0, width, height);
			background.draw(canvas);
        }
		if (profile != null) {
			drawProfile(canvas, width, height);
        }

		dirty = false;

		// The cache is shown by making it the view's background rather than by drawing it in
		// onDraw.
		ViewUtils.setBackgroundCompat(this, cacheDrawable);
	}

	public void setPath(Profile path) {
		profile = path;

		// A null path is accepted: the next render draws only the background drawable.
		dirty = true;

		invalidate();
	}
}
