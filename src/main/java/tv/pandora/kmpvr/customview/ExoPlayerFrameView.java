/*
 * Lays out its children at a width-to-height ratio given through setAspectRatio. The resize mode
 * comes from the ExoPlayer UI library's AspectRatioFrameLayout attributes, or from setResizeMode
 * called later. onMeasure first measures normally. Then, unless the mode is 3 or no positive ratio
 * is set, it recomputes one side from the other and measures again with exact sizes. Both setters
 * request a new layout only when their value actually changes.
 */
package tv.pandora.kmpvr.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ExoPlayerFrameView extends FrameLayout {
    private float aspectRatio;
    private int resizeMode = 0;

    public ExoPlayerFrameView(Context context) {
        this(context, null);
    }

    public ExoPlayerFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            // The resize_mode attribute defaults to 0 when it is absent, and the TypedArray is
            // recycled in finally even if reading throws.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, com.google.android.exoplayer2.ui.R.styleable.AspectRatioFrameLayout, 0, 0);
            try {
                resizeMode = a.getInt(com.google.android.exoplayer2.ui.R.styleable.AspectRatioFrameLayout_resize_mode, 0);
            } finally {
                a.recycle();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Mode 3 keeps the plain measurement, and the default ratio of 0 means no ratio is set
        // yet, so nothing is adjusted.
        if (resizeMode != 3 && aspectRatio > 0) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            // This is float division, so a zero height gives infinity instead of throwing.
            float viewAspectRatio = (float) width / height;
            // Positive means the wanted ratio is wider than the view. For example, a ratio of
            // 1.778 in a 1000x1000 view gives 1.778 / 1.0 - 1 = 0.778.
            float aspectDeformation = aspectRatio / viewAspectRatio - 1;
            // Within one percent the first measurement is kept, which avoids a second measure pass
            // for rounding-level differences.
            if (Math.abs(aspectDeformation) <= 0.01f) return;
            switch (resizeMode) {
                case 1:
                    height = (int) (width / aspectRatio);
                    break;
                case 2:
                    width = (int) (height * aspectRatio);
                    break;
                case 0:
                default:
                    // In mode 0, continuing the example, 0.778 > 0 sets height to 1000 / 1.778 =
                    // 562, so the view keeps its width and loses height.
                    if (aspectDeformation > 0) {
                        height = (int) (width / aspectRatio);
                    } else {
                        width = (int) (height * aspectRatio);
                    }
            }
            // The second pass forces the corrected size with EXACTLY specs so the children are
            // measured against it.
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    public void setAspectRatio(float widthHeightRatio) {
        if (this.aspectRatio != widthHeightRatio) {
            this.aspectRatio = widthHeightRatio;
            requestLayout();
        }

    }

    public void setResizeMode(int resizeMode) {
        if (this.resizeMode != resizeMode) {
            this.resizeMode = resizeMode;
            requestLayout();
        }
    }
}
