/*
 * Paints two strings over a horizontal progress bar, one at each end, both centred vertically, in
 * white anti-aliased text 14 density-independent pixels high. The setters only store a string and
 * call invalidate, so the next onDraw paints it over the bar.
 */
package com.dalratix.policetracker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** A horizontal ProgressBar that draws one text at its left end and another at its right end. */
public class TextProgressBar extends ProgressBar {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String text = "";
	private String text2 = "";

	public TextProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setTextSize(14 * getResources().getDisplayMetrics().density);
	}

	public synchronized void setText(String text) {
		this.text = text;
		invalidate();
	}

	public synchronized void setText2(String text2) {
		this.text2 = text2;
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// ascent is negative, so this centres the text box on the bar: a height of 40 px, ascent
		// -26 and descent 7 give a baseline of (40 - 7 + 26) / 2 = 29.5.
		float y = (getHeight() - paint.descent() - paint.ascent()) / 2;
		float margin = paint.getTextSize() / 2;
		canvas.drawText(text, margin, y, paint);
		// measureText gives the width of text2, so its right end sits margin (half the text size)
		// from the right edge.
		canvas.drawText(text2, getWidth() - margin - paint.measureText(text2), y, paint);
	}
}
