/*
 * Shrinks a TextView's text until its laid-out height fits. The size the view has after
 * construction is kept as the upper bound. resizeText measures the text with a StaticLayout at
 * falling sizes and sets the first size that fits, and the size and text change callbacks call it.
 */
package com.rensatra.tick.Component;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the size it was given down to 8 sp, until the text fits
 * the view. It resizes when its size or text changes, and when resizeText() is called.
 */
public class AutoResizeTextView extends TextView {

	private static final float MIN_TEXT_SIZE_SP = 8;

	/**
	 * In pixels and read once, so the smaller sizes that resizeText sets never lower the bound.
	 */
	private float maxTextSize;

	public AutoResizeTextView(Context context) {
		super(context);
		maxTextSize = getTextSize();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
	}

	/**
	 * Does nothing before the view has been laid out, since its width and height are then 0.
	 */
	public void resizeText() {
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
		CharSequence text = getText();
		if (width <= 0 || height <= 0 || text == null || text.length() == 0 || maxTextSize <= 0)
			return;

		float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
				getResources().getDisplayMetrics());
		// A copy, so measuring at trial sizes never changes the paint the view draws with.
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		// Steps down one pixel at a time. Example: with a maximum of 30.5 px and a minimum of 16
		// px, text that never fits runs the loop down to 15.5, the first size not above 16, and
		// Math.max then raises it to 16.
		while (size > minSize && textHeight(text, paint, width, size) > height)
			size -= 1;
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, minSize));
	}

	private int textHeight(CharSequence text, TextPaint paint, int width, float size) {
		paint.setTextSize(size);
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), true);
		return layout.getHeight();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The text is measured again only when the size really changed.
		if (w != oldw || h != oldh)
			resizeText();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		resizeText();
	}
}
