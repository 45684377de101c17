package com.beltetec.lantalk;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Robolectric has no JPEG encoder behind YuvImage: this test shadow stands in for the device's,
 * encoding the NV21 frame's luma plane as a grey JPEG through Bitmap.compress (native graphics).
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject private YuvImage real;

    @Implementation protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        int[] pixels = new int[rect.width() * rect.height()];
        for (int i = 0; i < pixels.length; i++) {
            int luma = real.getYuvData()[i] & 0xff;
            pixels[i] = 0xff000000 | luma << 16 | luma << 8 | luma;
        }
        return Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }
}
