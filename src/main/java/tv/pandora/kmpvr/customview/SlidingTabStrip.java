/*
 * Horizontal container for the tab views that paints a coloured underline under the selected tab
 * and a border along its full bottom edge. The owning tab layout feeds it the current position and
 * scroll fraction through setIndicatorPosition. onDraw then slides the underline between the
 * current and next tab, blending their colours. Indicator colours come from a custom colorizer
 * when one is set, otherwise from a default that cycles through a colour list.
 */
package tv.pandora.kmpvr.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import tv.pandora.kmpvr.util.DebugLog;

class SlidingTabStrip extends LinearLayout {

	/**
	 * Cycles the colour array by position modulo its length; an empty array throws an
	 * ArithmeticException on the modulo.
	 */
	private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {

		private int[] colors;

		@Override
		public final int getIndicatorColor(int position) {
			return colors[position % colors.length];
		}

		void setColors(int... colors) {
			this.colors = colors;
		}
	}

	private final int bottomBorderThickness;
	private final Paint bottomBorderPaint;

	private final int selectedIndicatorThickness;
	private final Paint indicatorPaint;

	private final int borderColor;

	private final SimpleTabColorizer defaultColorizer;

	private SlidingTabLayout.TabColorizer colorizer;
	private int indicatorInset = 0;

	private int selectedPosition;
	private float selectionOffset;

	SlidingTabStrip(Context context) {
		this(context, null);
	}

	SlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw by default, and clearing this flag lets the indicator be
		// painted.
		setWillNotDraw(false);
		float density = getResources().getDisplayMetrics().density;

		TypedValue outValue = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);

		int themeForegroundColor = outValue.data;
		// The border colour is the theme's foreground with alpha 0x26, about 15% opacity.
		borderColor = withAlpha(themeForegroundColor, (byte) 0x26);

		defaultColorizer = new SimpleTabColorizer();
		// The default list holds one opaque colour until setSelectedIndicatorColors replaces it.
		defaultColorizer.setColors(0xFF33B5E5);

		// The thickness works out to 0 px, so the bottom border draws as an empty rectangle.
		bottomBorderThickness = (int) (0 * density);
		bottomBorderPaint = new Paint();
		bottomBorderPaint.setColor(borderColor);

		// The underline is 2 dp thick.
		selectedIndicatorThickness = (int) (2 * density);
		indicatorPaint = new Paint();
	}

	private static int withAlpha(int color, byte alpha) {
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * Mixes each RGB channel by weight: ratio 1 gives color1 and ratio 0 gives color2, so red 200
	 * and 100 at 0.25 gives 125. Alpha is dropped, so the result is opaque.
	 */
	private static int blendColors(int color1, int color2, float ratio) {
		final float inverseRatio = 1f - ratio;
		float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
		float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
		float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
		return Color.rgb((int) r, (int) g, (int) b);
	}

	void setIndicatorInset(int indicatorInset) {
		this.indicatorInset = indicatorInset;
	}

	/**
	 * Called on each pager scroll step; invalidate makes onDraw repaint with the new offset.
	 */
	void setIndicatorPosition(int position, float positionOffset) {
		selectedPosition = position;
		selectionOffset = positionOffset;
		invalidate();
	}

	void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
		colorizer = customTabColorizer;
		invalidate();
	}

	void setSelectedIndicatorColors(int... colors) {
		// Make sure that the custom colorizer is removed
		colorizer = null;
		defaultColorizer.setColors(colors);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int height = getHeight();
		final int childCount = getChildCount();
		final SlidingTabLayout.TabColorizer tabColorizer = colorizer != null ? colorizer : defaultColorizer;

		// Thick colored underline below the current selection
		if (childCount > 1) {
			// selectedPosition must name an existing child, since a position past the last child
			// makes selectedTitle null.
			View selectedTitle = getChildAt(selectedPosition);
			DebugLog.logDebug("mun", selectedPosition + " |||| " + childCount);
			int left;
			int right;

			// Insets apply only when the tab is wider than both insets together, so narrow tabs
			// keep their full width.
			if ((selectedTitle.getRight() - selectedTitle.getLeft()) > indicatorInset * 2) {
				left = indicatorInset;
				right = indicatorInset;
			} else {
				left = 0;
				right = 0;
			}

			// Unequal side padding shifts the underline toward the text. A first tab with 32 dp
			// left and 16 dp right padding gets 16 dp more inset on the left.
			if (selectedTitle.getPaddingLeft() != selectedTitle.getPaddingRight()) {
				int diff = selectedTitle.getPaddingLeft() - selectedTitle.getPaddingRight();
				int diffAbs = Math.abs(diff);
				if (diff < 0) {
					right += diffAbs;
				} else {
					left += diffAbs;
				}
			}

			left += selectedTitle.getLeft();
			right = selectedTitle.getRight() - right;

			int color = tabColorizer.getIndicatorColor(selectedPosition);

			// Between tabs, the edges are interpolated linearly by selectionOffset. Without
			// insets, at 0.5 from a tab spanning 0–200 to one spanning 200–300, the underline
			// spans 100–250.
			if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
				int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
				if (color != nextColor) {
					// At offset 0 the colour is the current tab's, and at 1 it is the next tab's.
					color = blendColors(nextColor, color, selectionOffset);
				}

				// Draw the selection partway between the tabs
				View nextTitle = getChildAt(selectedPosition + 1);
				DebugLog.logDebug("mun", nextTitle.getLeft() +" x||||x "+nextTitle.getRight());
				int nextLeft;
				int nextRight;
				if ((nextTitle.getRight() - nextTitle.getLeft()) > indicatorInset * 2) {
					nextLeft = indicatorInset;
					nextRight = indicatorInset;
				} else {
					nextLeft = 0;
					nextRight = 0;
				}

				if (nextTitle.getPaddingLeft() != nextTitle.getPaddingRight()) {
					int diff = nextTitle.getPaddingLeft() - nextTitle.getPaddingRight();
					int diffAbs = Math.abs(diff);
					if (diff < 0) {
						nextRight += diffAbs;
					} else {
						nextLeft += diffAbs;
					}
				}

				left = (int) (selectionOffset * (nextTitle.getLeft() + nextLeft) + (1.0f - selectionOffset) * left);
				right = (int) (selectionOffset * (nextTitle.getRight() - nextRight) + (1.0f - selectionOffset) * right);
			}

			indicatorPaint.setColor(color);
			DebugLog.logDebug("mun", left+"||| = "+right);

			canvas.drawRect(left, height - selectedIndicatorThickness, right, height, indicatorPaint);
		} else if (childCount > 0) {
			int color = tabColorizer.getIndicatorColor(selectedPosition);
			indicatorPaint.setColor(color);
			canvas.drawRect(0, height - selectedIndicatorThickness, this.getWidth(), height, indicatorPaint);
		}

		// Thin underline along the entire bottom edge
		canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
	}
}
