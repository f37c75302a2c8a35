/*
 * Decodes an image stream into a Drawable with ImageDecoder. The whole stream is first read into
 * memory, because the decoder is given a byte buffer. A decode failure yields a null drawable and
 * STATUS_FORMAT_ERROR, while an error while reading propagates as IOException. The stream is not
 * closed here.
 */
package com.amoad;

import android.graphics.ImageDecoder;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An animated GIF, decoded by the platform.
 */
public final class Gif {
    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;

    private final Drawable mDrawable;

    public Gif(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Copies the stream in 8192-byte chunks until read returns -1.
        while ((n = is.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        Drawable drawable;
        try {
            drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(out.toByteArray())));
        } catch (IOException | RuntimeException e) {
            Logger.w(Gif.class.getSimpleName(), e);
            drawable = null;
        }
        mDrawable = drawable;
    }

    public int getStatus() {
        return mDrawable != null ? STATUS_OK : STATUS_FORMAT_ERROR;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }
}
