package com.ralsavel.app.utils;

import android.graphics.Bitmap;

import com.koushikdutta.ion.bitmap.Transform;

/**
 * Blurs an image for Ion: a box blur of the given radius, run across and then down.
 */
public class StackBlurTransformation implements Transform {

    private final int radius;

    public StackBlurTransformation(int radius) {
        this.radius = radius;
    }

    @Override
    public Bitmap transform(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] passed = new int[w * h];
        blur(pixels, passed, w, h, 1, w);
        blur(passed, pixels, h, w, w, 1);
        Bitmap blurred = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        bitmap.recycle();
        return blurred;
    }

    // Averages each run of `length` pixels (step apart) over a window of 2 * radius + 1;
    // there are `lines` runs, lineStep apart.
    private void blur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int from = Math.max(0, i - radius);
                int to = Math.min(length - 1, i + radius);
                long a = 0, r = 0, g = 0, b = 0;
                for (int j = from; j <= to; j++) {
                    int p = in[start + j * step];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                }
                int n = to - from + 1;
                out[start + i * step] = (int) (a / n) << 24 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
            }
        }
    }

    @Override
    public String key() {
        return "blur" + radius;
    }
}
