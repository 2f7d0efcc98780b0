/*
 * Turns pictures named by a Uri into display-sized Bitmaps and masks them to rounded corners.
 * decodeBitmapFromUri first reads the whole source into memory through readAll, which gets its
 * stream from openStream. Content and resource uris need a Context, and getApplicationContext
 * fetches one by reflection, so callers pass none. The byte array then serves a bounds-only pass
 * that fixes the sample size, followed by the real decode and an optional downscale. Read failures
 * are logged and end in null rather than an exception.
 */
package com.raltavel.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding, scaling and rounding of the card and My data pictures.
 */
public class BitmapTools {

	private static final String TAG = "BitmapTools";

	public static float getDisplayDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Decodes the image with the largest power-of-two sample size that keeps it at least
	 * reqWidth x reqHeight. With fitToRequestedSize the result is then scaled down, aspect kept,
	 * to fit inside reqWidth x reqHeight. The uri may be a file:// uri, a bare path through
	 * Uri.parse, or a content:// (or android.resource://) uri from the gallery, the camera or the
	 * app's own resources. Returns null when the image cannot be read.
	 */
	public static Bitmap decodeBitmapFromUri(Uri uri, boolean fitToRequestedSize, int reqWidth, int reqHeight) {
		try {
			// Read once: a content uri's stream may not open a second time for the second pass.
			final byte[] data = readAll(uri);
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				Logger.w(TAG, "Not an image: " + uri);
				return null;
			}

			int sampleSize = 1;
			// The sample size doubles while halving once more still keeps both sides at or above
			// the request. Example, 4000x3000 for 500x500: 2 (2000x1500) and 4 (1000x750) pass,
			// but 8 would give a height of 375, so 4 is used.
			while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
				sampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

			if (fitToRequestedSize && bitmap != null
					&& (bitmap.getWidth() > reqWidth || bitmap.getHeight() > reqHeight)) {
				// The tighter of the two ratios makes both sides fit. For 1000x750 into 500x500 it
				// is min(0.5, 0.667) = 0.5, giving 500x375. Math.max keeps a side from rounding to
				// 0.
				final float scale = Math.min((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight());
				final int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
				final int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
				final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
				// createScaledBitmap may return the same object when the size is unchanged, and
				// recycling it would then destroy the result.
				if (scaled != bitmap) {
					bitmap.recycle();
				}
				bitmap = scaled;
			}
			return bitmap;
		} catch (IOException e) {
			Logger.e(TAG, e.getMessage());
			return null;
		}
	}

	/**
	 * Returns a copy of the bitmap with its corners rounded to radiusPx; outside the corners it is
	 * transparent.
	 */
	public static Bitmap applyRoundedEdges(Bitmap bitmap, float radiusPx) {
		final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), radiusPx, radiusPx, paint);
		// The canvas starts transparent and gets an opaque rounded rectangle. With SRC_IN the
		// source is drawn only where that shape already has alpha, so the corners stay clear.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * Copies the whole stream into memory in 8 KB chunks. The stream is closed even when a read
	 * fails, and the IOException passes up to decodeBitmapFromUri, which logs it and returns null.
	 */
	private static byte[] readAll(Uri uri) throws IOException {
		final InputStream in = openStream(uri);
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * content:// and android.resource:// uris open through the process's own Application, since
	 * callers hand no Context (see getApplicationContext); file:// uris open by their path, and
	 * an uri without scheme is a bare path.
	 */
	private static InputStream openStream(Uri uri) throws IOException {
		final String scheme = uri.getScheme();
		if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
			final Context context = getApplicationContext();
			if (context == null) {
				throw new IOException("No context to open " + uri);
			}
			final InputStream in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				throw new IOException("Cannot open " + uri);
			}
			return in;
		}
		// A uri with no scheme is opened by uri.toString(), the path as it was parsed. Any other
		// unknown scheme is also opened as a file named by the whole string, and that open
		// normally ends in FileNotFoundException.
		return new FileInputStream(ContentResolver.SCHEME_FILE.equals(scheme) ? uri.getPath() : uri.toString());
	}

	/**
	 * The Application of this process, as the framework holds it from before any activity or
	 * receiver of the app runs (ActivityThread.currentApplication, reached by reflection since the
	 * SDK does not publish it). A Context kept from an earlier call would be missing on the paths
	 * that hand none first, e.g. CreateProfileActivity recreated for a camera or gallery result.
	 */
	private static Context getApplicationContext() {
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			Logger.e(TAG, e.toString());
			return null;
		}
	}
}
