/*
 * Draws a line of green text followed directly by gray text, and does not call TextView's own
 * drawing. The font size is refitted on each height change so that a capital X is about a quarter
 * of the view's height.
 */
package com.velritix.basictrial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewFast extends TextView {
	private int textSize = 24;
	private int targetHeight = 0;
	private int textHeight = 0;
	private Paint textPaint = null;
	private Paint shadowPaint = null;
	private String text = "";
	private String shadowText = "";

	public TextViewFast(Context context) {
		super(context);
		initPaints();
	}

	public TextViewFast(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public TextViewFast(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	private void initPaints() {
    // Restarts from 16 each time; while targetHeight is still 0, as in the constructors, the loop
    // below does not run and 16 is kept.
    textSize = 16;

		// Adjust text size approximately to target height
		textPaint = new Paint();
		textPaint.setColor(Color.GREEN);
		textPaint.setTextSize(textSize);
		textPaint.setAntiAlias(true);
    Rect bounds = new Rect();
    textPaint.getTextBounds("X", 0, 1, bounds);
		textHeight = Math.abs(bounds.height()); // Note: Height may be negative
    // Grows the size one step at a time until X is at least targetHeight tall, stopping at 100.
    while (textHeight < targetHeight && textSize < 100) {
      ++textSize;
      textPaint.setTextSize(textSize);
      textPaint.getTextBounds("X", 0, 1, bounds);
      textHeight = Math.abs(bounds.height());
  	  }

		// The gray paint gets the same size, so both parts line up.
		shadowPaint = new Paint();
		shadowPaint.setColor(Color.GRAY);
		shadowPaint.setTextSize(textSize);
		shadowPaint.setAntiAlias(true);
	}

	/**
	 * Redraws only when either string has changed.
	 */
	public void setCompletion(String text, String shadowText) {
		boolean updated = false;
    if (!text.equals( this.text )) {
      this.text = text;
      updated = true;
    	}
		if (!this.shadowText.equals(shadowText)) {
			this.shadowText = shadowText;
			updated = true;
		}
		if (updated)
			invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The gray text starts where the green text ends; the baseline sits two thirds of the way
		// down, so a view 90 pixels high draws at y = 60.
		int tw = (int)textPaint.measureText(text);
		int ty = getHeight() - getHeight() / 3;
		canvas.drawText(text, 0, ty, textPaint);
		canvas.drawText(shadowText, tw, ty, shadowPaint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
    // Only a height change refits the font: a view 200 pixels tall aims for an X about 50 pixels
    // high.
    if (h != oldh) {
      targetHeight = h / 4; // Requested height of chars (font not necessarily exactly this high)
			initPaints();
		}
	}
}
