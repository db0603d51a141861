/*
 * Crops a loaded image to a circle for the image loader. It draws a background disc, paints the
 * image's centred square over it through a shader, then strokes the border ring just inside the
 * edge.
 */
package com.norvorix.client.android;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

/**
 * Shows the image cropped to a circle over a background colour, with a border ring round it. A
 * border width of 0 draws a one-pixel (hairline) ring.
 */
public class CircleBitmapDisplayer implements BitmapDisplayer {

	private final int borderColor;
	private final int borderWidth;
	private final int backgroundColor;

	public CircleBitmapDisplayer(int borderColor, int borderWidth, int backgroundColor) {
		this.borderColor = borderColor;
		this.borderWidth = borderWidth;
		this.backgroundColor = backgroundColor;
	}

	@Override
	public Bitmap display(Bitmap bitmap, ImageView imageView, LoadedFrom loadedFrom) {
		// The circle's diameter is the shorter side, so a 200x100 image gives a 100x100 result
		// with radius 50.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		float radius = size / 2f;
		Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(circle);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		paint.setColor(backgroundColor);
		canvas.drawCircle(radius, radius, radius, paint);

		// the middle square of the image fills the circle
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		// Shifts the image by half the extra width and height so the two centres meet. For 200x100
		// the shift is (-50, 0), which crops 50 px from each side.
		matrix.setTranslate((size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		canvas.drawCircle(radius, radius, radius, paint);

		// The shader must be cleared, or the ring would be painted with the image instead of the
		// border colour.
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(borderColor);
		paint.setStrokeWidth(borderWidth);
		// A stroke straddles its path, so the radius is pulled in by half the stroke to keep the
		// ring inside the bitmap. Width 4 on radius 50 puts the path at 48, and width 0 is taken
		// as 1 here.
		canvas.drawCircle(radius, radius, radius - Math.max(borderWidth, 1) / 2f, paint);

		imageView.setImageBitmap(circle);
		return circle;
	}
}
