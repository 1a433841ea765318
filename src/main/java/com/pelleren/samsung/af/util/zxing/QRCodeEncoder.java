package com.pelleren.samsung.af.util.zxing;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws the barcode an ENCODE intent describes: ENCODE_DATA in the format named by
 * ENCODE_FORMAT (QR_CODE when missing or unknown), with zxing core.
 */
public final class QRCodeEncoder {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    private final int dimension;
    private String contents;
    private BarcodeFormat format;

    public QRCodeEncoder(Context activity, Intent intent, int dimension, boolean useVCard) {
        this.dimension = dimension;
        encodeContentsFromZXingIntent(intent);
    }

    private void encodeContentsFromZXingIntent(Intent intent) {
        format = BarcodeFormat.QR_CODE;
        String formatString = intent.getStringExtra("ENCODE_FORMAT");
        if (formatString != null) {
            try {
                format = BarcodeFormat.valueOf(formatString);
            } catch (IllegalArgumentException iae) {
                // keeps QR_CODE
            }
        }
        contents = intent.getStringExtra("ENCODE_DATA");
    }

    /**
     * Black on white, dimension x dimension, or larger where the code needs more room. Throws for
     * data the format rejects and for formats zxing cannot write.
     */
    public Bitmap encodeAsBitmap() throws WriterException {
        if (contents == null || contents.length() == 0) {
            throw new WriterException("No contents to encode");
        }

        Map<EncodeHintType, Object> hints = null;
        String encoding = guessAppropriateEncoding(contents);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(contents, format, dimension, dimension, hints);
        } catch (IllegalArgumentException iae) {
            throw new WriterException(iae);
        }

        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * UTF-8 when some character lies outside ISO-8859-1, otherwise null (the writer's default).
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }
}
