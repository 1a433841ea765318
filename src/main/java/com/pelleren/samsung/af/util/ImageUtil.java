package com.pelleren.samsung.af.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {

	// longest side of the scaled image, in pixels
	private static final int MAX_IMAGE_SIZE = 1024;
	private static final int JPEG_QUALITY = 80;

	/**
	 * Reads the image behind the uri, decodes it with a power-of-two sample size so that its
	 * longer side is at most about 1024 px, and returns it as JPEG (quality 80). Throws when the
	 * uri cannot be opened or does not hold an image.
	 */
	public static byte[] scaleImage(Context ctx, Uri uri) throws IOException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		InputStream is = openStream(ctx, uri);
		try {
			BitmapFactory.decodeStream(is, null, bounds);
		} finally {
			is.close();
		}
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			throw new IOException("Not an image: " + uri);
		}

		// 3000x2000 ends at sample size 4 and decodes to 750x500.
		int longest = Math.max(bounds.outWidth, bounds.outHeight);
		int sampleSize = 1;
		while (longest / sampleSize > MAX_IMAGE_SIZE) {
			sampleSize *= 2;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap;
		is = openStream(ctx, uri);
		try {
			bitmap = BitmapFactory.decodeStream(is, null, options);
		} finally {
			is.close();
		}
		if (bitmap == null) {
			throw new IOException("Cannot decode image: " + uri);
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, baos);
		bitmap.recycle();
		return baos.toByteArray();
	}

	private static InputStream openStream(Context ctx, Uri uri) throws FileNotFoundException {
		InputStream is = ctx.getContentResolver().openInputStream(uri);
		if (is == null) {
			throw new FileNotFoundException("Cannot open " + uri);
		}
		return is;
	}
}
