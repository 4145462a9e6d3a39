/*
 * SeekBar drawn and touched vertically: it swaps width and height in measurement and size changes,
 * and rotates the canvas a quarter turn before drawing. Touch handling maps the finger's height on
 * the view to progress, with the top at maximum. Changes are reported to the listener passed to
 * setOnSeekBarChangeListener, which is kept here instead of being given to the base SeekBar. That
 * listener must be set before touches or setProgressAndThumb, as it is called without a null
 * check.
 */
package tv.pandora.kmpvr.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

@SuppressLint("AppCompatCustomView") public class VerticalSeekBar extends SeekBar {

	private OnSeekBarChangeListener progressListener;
	private int lastProgress = 0;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measuring with the specs swapped and then swapping the result turns the horizontal bar's
		// length into this view's height.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	protected void onDraw(Canvas c) {
		// Rotating by -90 degrees and shifting by the height maps the bar's horizontal drawing
		// onto the vertical view, with its start at the bottom.
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			progressListener.onStartTrackingTouch(this);
			break;

		case MotionEvent.ACTION_MOVE:
			super.onTouchEvent(event);
			// The top edge maps to max and the bottom to 0: max 100, height 400 and y 100 give 100
			// - 25 = 75. Touches outside the view are clamped to 0..max.
			int progress = this.getMax() - (int) (this.getMax() * event.getY() / this.getHeight());

			if (progress < 0) {
				progress = 0;
			}
			if (progress > this.getMax()) {
				progress = this.getMax();
			}
			setProgress(progress);
			// The listener hears only changes since the last reported value, not every move.
			if (progress != lastProgress) {
				lastProgress = progress;
				progressListener.onProgressChanged(this, progress, true);
			}
			// Re-running the swapped size change makes the base bar reposition its thumb for the
			// new progress.
			onSizeChanged(getWidth(), getHeight(), 0, 0);
			break;

		case MotionEvent.ACTION_UP:
			progressListener.onStopTrackingTouch(this);
			setPressed(false);
			setSelected(false);
			return true;

		case MotionEvent.ACTION_CANCEL:
			super.onTouchEvent(event);
			setPressed(false);
			setSelected(false);
			return true;

		default:
			return true;
		}
		// Down and move events leave the bar pressed and selected until an up or cancel arrives.
		setPressed(true);
		setSelected(true);
		return true;
	}

	/**
	 * @return int, returns the maximum
	 */
	public synchronized int getMaximum() {
		return getMax();
	}

	/**
	 * @param maximum
	 *            the maximum to set
	 */
	public synchronized void setMaximum(int maximum) {
		setMax(maximum);
	}

	public synchronized void setProgressAndThumb(int progress) {
		setProgress(progress);
		onSizeChanged(getWidth(), getHeight(), 0, 0);
		// Reported with fromUser true even when the value is set from code.
		if (progress != lastProgress) {
			lastProgress = progress;
			progressListener.onProgressChanged(this, progress, true);
		}
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		progressListener = l;
	}
}
