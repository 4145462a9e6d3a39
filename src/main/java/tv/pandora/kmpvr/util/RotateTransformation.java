/*
 * Glide bitmap transformation that rotates the loaded image by a fixed angle in degrees.
 */
package tv.pandora.kmpvr.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class RotateTransformation extends BitmapTransformation {
    private float angle = 0;

    public RotateTransformation(Context context, float angle) {
        super(context);
        this.angle = angle;
    }

    @Override
    public String getId() {
        // The angle is part of the cache key, so 90 and 180 are cached separately.
        return "rotate" + angle;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // outWidth and outHeight are ignored; the output is the rotated bounding box, so 100x50 at
        // 90 degrees gives 50x100.
        return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(), matrix, true);
    }

}
