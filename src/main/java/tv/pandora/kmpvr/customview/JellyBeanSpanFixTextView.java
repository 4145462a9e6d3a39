/*
 * Recovers when measuring this TextView's text throws IndexOutOfBoundsException. After such a
 * failure, spanned text is copied into a SpannableStringBuilder. findSpanBoundaries pads spans
 * with spaces one span at a time, measuring after each, until a measure succeeds.
 * fixSpanBoundaries then removes those spaces one by one and puts each back if measuring without
 * it throws again. Text without spans, or spanned text that no padding makes measurable, is
 * measured as a plain String and loses its spans. Every attempt replaces the view's text through
 * setText, so the text shown afterwards is whatever the last attempt set.
 */
package tv.pandora.kmpvr.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressLint("AppCompatCustomView")
public class JellyBeanSpanFixTextView extends TextView {
    private static final String TAG = "JellyBeanSpanFixTextView";

    public JellyBeanSpanFixTextView(Context context) {
        super(context);
    }

    public JellyBeanSpanFixTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JellyBeanSpanFixTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Works on a copy of the text, so padding never changes the CharSequence the view held before
     * the failure.
     */
    private void measureWithSpanFix(int widthMeasureSpec, int heightMeasureSpec) {
        CharSequence text = this.getText();
        if (text instanceof Spanned) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            this.measureBuilder(builder, widthMeasureSpec, heightMeasureSpec);
        } else {
            this.measureAsPlainText(widthMeasureSpec, heightMeasureSpec);
        }

    }

    @SuppressLint("WrongCall")
    private void fixSpanBoundaries(int widthMeasureSpec, int heightMeasureSpec, SpannableStringBuilder builder, ListResult result) {
        // End spaces are removed before start spaces. Each delete shifts later indices, so every
        // span's position is re-read from the builder instead of being cached.
        Iterator endSpans = result.second.iterator();

        Object span;
        while (endSpans.hasNext()) {
            span = endSpans.next();
            int index = builder.getSpanEnd(span);
            // Removes the single character at the span's current end, where findSpanBoundaries
            // inserted a space for this span.
            builder.delete(index, index + 1);

            try {
                setTextAndMeasure(builder, widthMeasureSpec, heightMeasureSpec);
            } catch (IndexOutOfBoundsException e) {
                // Without this space measuring fails again, so it is put back at the same index
                // and the padding for this span stays.
                builder.insert(index, " ");
            }
        }

        // stays true when the last removed start space had to be restored
        boolean startSpaceRestored = true;

        Iterator startSpans = result.first.iterator();
        while (startSpans.hasNext()) {
            span = startSpans.next();
            int i = builder.getSpanStart(span);
            // A start space was inserted just before the span, so it sits one index before the
            // span start.
            --i;
            builder.delete(i, i + 1);

            try {
                setTextAndMeasure(builder, widthMeasureSpec, heightMeasureSpec);
                startSpaceRestored = false;
            } catch (IndexOutOfBoundsException e) {
                builder.insert(i, " ");
                startSpaceRestored = true;
            }
        }

        // Stays true when no start spans exist, because it starts true. In that case, and when the
        // last removal was undone, the latest successful measure used other text, so the current
        // builder is set and measured once more.
        if (startSpaceRestored) {
            setText(builder);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    /**
     * result.present is false only when every padded attempt threw, which leads to the plain-text
     * fallback.
     */
    private void measureBuilder(SpannableStringBuilder builder, int widthMeasureSpec, int heightMeasureSpec) {
        ListResult result = this.findSpanBoundaries(builder, widthMeasureSpec, heightMeasureSpec);
        if (result.present) {
            this.fixSpanBoundaries(widthMeasureSpec, heightMeasureSpec, builder, result);
        } else {
            this.measureAsPlainText(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @SuppressLint("WrongCall")
    private void setTextAndMeasure(CharSequence text, int widthMeasureSpec, int heightMeasureSpec) {
        this.setText(text);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private boolean isNotSpaceAt(CharSequence builder, int start) {
        // 32 is the space character. Before the first or after the last character there is no
        // space either, so a span at either end of the text is padded too.
        return start < 0 || start >= builder.length() || builder.charAt(start) != 32;
    }

    /**
     * Padding accumulates across spans and is never undone here. For example, with spans A and B,
     * if measuring after padding A throws, B is padded on top and measured. On success the method
     * returns lists holding both A and B, so later spans are never padded.
     */
    private ListResult findSpanBoundaries(SpannableStringBuilder builder, int widthMeasureSpec, int heightMeasureSpec) {
        int length = builder.length();
        Object[] spans = builder.getSpans(0, length, Object.class);
        List startBoundaries = new ArrayList(spans.length);
        List endBoundaries = new ArrayList(spans.length);

        for (int i = 0; i < spans.length; ++i) {
            Object span = spans[i];
            int start = builder.getSpanStart(span);
            // Checks the character just before the span, so a span at index 0 is also padded
            // because the previous index is -1.
            if (this.isNotSpaceAt(builder, start - 1)) {
                builder.insert(start, " ");
                startBoundaries.add(span);
            }

            // The end is read only after any start insertion, because that insertion has shifted
            // it by one.
            int end = builder.getSpanEnd(span);
            if (this.isNotSpaceAt(builder, end)) {
                builder.insert(end, " ");
                endBoundaries.add(span);
            }

            try {
                this.setTextAndMeasure(builder, widthMeasureSpec, heightMeasureSpec);
                return ListResult.of(startBoundaries, endBoundaries);
            } catch (IndexOutOfBoundsException e) {
            }
        }

        // Every attempt failed, so the caller falls back to plain text.
        return ListResult.empty();
    }

    /**
     * Converting to String drops all spans, which takes the span-related layout out of the
     * measure.
     */
    private void measureAsPlainText(int widthMeasureSpec, int heightMeasureSpec) {
        this.setTextAndMeasure(this.getText().toString(), widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The normal path; the span workaround runs only when this measure throws
        // IndexOutOfBoundsException.
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IndexOutOfBoundsException e) {
            this.measureWithSpanFix(widthMeasureSpec, heightMeasureSpec);
        }

    }
}
