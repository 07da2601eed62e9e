package com.velritix.basiccore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

// ----------------------------------------------------------------------------
// Main view on which the program draws.
// ----------------------------------------------------------------------------

@SuppressLint("ViewConstructor")
public final class GraphicsView extends View
{
	/**
	 * Source for pixel reads and region copies. It is normally the view's own bitmap, but
	 * setDrawingCanvas can point it at another bitmap.
	 */
	private static Bitmap pixelBitmap = null;
	static final Paint bitmapPaint = new Paint();
	static Canvas canvas = null;
	static Bitmap bitmap = null;
	static Paint drawPaint;
	
	/**
	 * Canvas pixels per program unit on each axis. It is 1 until setScale runs, and
	 * setDrawingCanvas and resetState put it back to 1.
	 */
	private static float relScaleX = 1.0f;
	private static float relScaleY = 1.0f;
	
	/**
	 * Absolute scale for line widths, text and bitmap sizes, taken in setScale from the ratio of
	 * the two diagonals.
	 */
	static float scaleFactor = 1.0f;
	
	/**
	 * Last colour set, 0 to 255 each. Being static it survives a new view, so the constructor
	 * applies it again.
	 */
	private static int alphaValue = 255;
	private static int redValue = 255;
	private static int greenValue = 255;
	private static int blueValue = 255;

	static double xMin = 0.0d;
	static double xMax = 100.0d;
	static String xLabel = null;
	
	static double yMin = 0.0d;
	static double yMax = 100.0d;
	static String yLabel = null;
	
	public static Rect clipRect = null;

    private static boolean xorMode = false;

    // stroke line width
    private static float strokeWidthPx = 0;

	// --------------------------------------------------
	// Constructor
	// --------------------------------------------------
	
	public GraphicsView(Context context, int width, int height) 
	{
		super(context);
		
		// The bitmap and clip rect are static and outlive this view, so a rebuilt view of the same
		// size keeps the existing drawing.
		try
		{	
			strokeWidthPx = 0;
			xorMode = false;
			drawPaint = new Paint();
			
			if (bitmap == null)
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			else
			if ((bitmap.getWidth() != width) || (bitmap.getHeight() != height))
			{
				// A size change discards the old picture, and the new bitmap starts fully
				// transparent.
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				System.gc();
			}
			
			// Any earlier redirection by setDrawingCanvas is undone here.
			pixelBitmap = bitmap;
			canvas = new Canvas(bitmap);
			setColorArgb(alphaValue, redValue, greenValue, blueValue, false);
			
			// clip rect is full screen until changed
			if (clipRect == null)
				clipRect = new Rect(0, 0, canvas.getWidth() - 1, canvas.getHeight() - 1);
			
			setHorizontalFadingEdgeEnabled(false);
			setVerticalFadingEdgeEnabled(false);
		}
		catch (Exception ex)
		{
			
			// Both handlers are needed because OutOfMemoryError is an Error, not an Exception.
			// Nulling the statics turns every guarded drawing call into a no-op.
			Log.e("GraphicsView", "GraphicsView() - "+ex.toString());
			Toast.makeText(context, getResources().getString(Messages.Errors.ERR_OUTOFMEMORY),
					Toast.LENGTH_LONG).show();	
			bitmap = null;
			canvas = null;
			pixelBitmap = null;
		}
		catch (Error ex)
		{
			Log.e("GraphicsView", "GraphicsView() - "+ex.toString());
			Toast.makeText(context, getResources().getString(Messages.Errors.ERR_OUTOFMEMORY),
					Toast.LENGTH_LONG).show();	
			bitmap = null;
			canvas = null;
			pixelBitmap = null;
		}
	}


	/**
	 * Measured in canvas pixels at the scaled text size, then converted back to program units and
	 * rounded. For example, 101 px at relScaleX 2 gives 51.
	 */
	public static double measureTextWidth(String text, float textSize, Typeface font)
	{
		Paint paint = createTextPaint(textSize, font, Color.WHITE, 1);

		return (int)(paint.measureText(text) / relScaleX + 0.5d);
	}
	
	/**
	 * Converts program units to canvas pixels, rounded half up for non-negative values; 10.3 at
	 * relScaleX 2 gives 21. The int cast truncates toward zero, so negatives round differently.
	 */
	static float scaleX(float value)
	{
		return (int)(value * relScaleX + 0.5f);
	}

	/**
	 * Returns 0 when there is no bitmap or the point lies outside it, which cannot be told apart
	 * from a transparent black pixel.
	 */
	public static int getPixelColor(float x, float y)
	{
		int pixelColor = 0;
		
		if (pixelBitmap != null)
		{
			try { pixelColor = pixelBitmap.getPixel((int)scaleX(x), (int)scaleY(y)); }
			catch (Exception e) { /* ignore */ }
		}
		
		return pixelColor;
	}


	
	// --------------------------------------------------
	// Creates a paint object for text.
	// --------------------------------------------------
	
	private static Paint createTextPaint(float textSize, Typeface font, int colour, int fillOrStroke)
	{
		// The size goes through scaleSize so text follows the absolute scale. fillOrStroke 1 fills
		// and any other value strokes.
		Paint paint = new Paint();
		
		paint.setAntiAlias(true);
		paint.setTypeface(font);
		paint.setTextSize(scaleSize(textSize));
		paint.setColor(colour);
		
		switch (fillOrStroke)
		{
		case 0:
			paint.setStyle(Paint.Style.STROKE);			
			break;
			
		case 1:
			paint.setStyle(Paint.Style.FILL);
			break;
			
		default:
			paint.setStyle(Paint.Style.STROKE);			
			break;
		}
		
		return paint;
	}
	
	
	// --------------------------------------------------
	// Clear existing drawing - needed if language is re-run.
	// --------------------------------------------------
	
	public static void resetState()
	{
		// With bitmap and clipRect null, the next constructor allocates them afresh. drawPaint,
		// xorMode and strokeWidthPx are left for the constructor to reset.
		bitmap = null;
		pixelBitmap = null;
		canvas = null;
		relScaleX = 1.0f;
		relScaleY = 1.0f;
		scaleFactor = 1.0f;
		alphaValue = 255;
		redValue = 255;
		greenValue = 255;
		blueValue = 255;
		xMin = 0.0d;
		xMax = 100.0d;
		xLabel = null;
		yMin = 0.0d;
		yMax = 100.0d;
		yLabel = null;
		clipRect = null;
	}
	
	
	// --------------------------------------------------
	// Set the scale of the graphics canvas.
	// --------------------------------------------------
	
	public static void setScale(double newX, double newY)
	{
		// Calculate horizontal and vertical scale factors.
		// These will be needed of both shrinking and enlarging.
	    relScaleX = (float)(canvas.getWidth())  / (float)(newX);
	    // Requires a canvas. The axes scale independently, so a 1000x500 canvas with a 100x100
	    // program space gives 10 and 5. A zero size gives an infinite scale.
	    relScaleY = (float)(canvas.getHeight()) / (float)(newY);
	    
	    // We also need an absolute scale factor (for sizes of lines, points and text).
	    
	    // Diagonal size is the scale factor of the hypotenuse.
	    double screenDiag = distance(canvas.getWidth(), canvas.getHeight());
	    double progDiag = distance(newX, newY);
	    // Example: a 300x400 canvas (diagonal 500) with a 30x40 program space (diagonal 50) gives
	    // 10.
	    scaleFactor = (float)(screenDiag / progDiag);
	}
	
	
	// --------------------------------------------------
	// Set foreground colour and mode, using Percentage values.
	// --------------------------------------------------

	public static void setColorScaled(double alpha, double red, double green, double blue, boolean xorMode)
	{
		// Converts percent to 0-255 with rounding: 50 gives 127.5 + 0.5 = 128, and 100 gives 255.
		int iAlpha = (int)(alpha * 2.55d + 0.5d);
		int iRed = (int)(red * 2.55d + 0.5d);
		int iGreen = (int)(green * 2.55d + 0.5d);
		int iBlue = (int)(blue * 2.55d + 0.5d);
		
		setColorArgb(iAlpha, iRed, iGreen, iBlue, xorMode);
	}
	
	
	// --------------------------------------------------
	// Sets the horizontal range and label.
	// --------------------------------------------------
	
	public static void setXRange(double min, double max, String label)
	{
		xMin = min;
		xMax = max;
		xLabel = label;
	}


	
	// --------------------------------------------------
	// Draw a line at the current line thickness.
	// --------------------------------------------------
	
	public static void drawLine(float startX, float startY, float endX, float endY)
	{
		if (canvas != null && bitmap != null && bitmapPaint != null)
			canvas.drawLine(scaleX(startX), scaleY(startY), scaleX(endX), scaleY(endY), drawPaint);
	}
	

	// -----------------------------------
	// Draw bitmap centred at a position on the drawing canvas,
	// scaled and rotated around that position.
	// -----------------------------------
	
	public static void drawBitmapAt(Bitmap bitmap, float x, float y, float rotateAngle,
			float scaleHorzFactor, float scaleVertFactor)
	{
		// The parameter hides the static field, so the guard names GraphicsView.bitmap explicitly.
		if (canvas != null && GraphicsView.bitmap != null && bitmapPaint != null)
		{			
			float xc = scaleX(x);
			float yc = scaleY(y);
			
			// The steps are post-concatenated in order: the bitmap centre moves to (xc, yc), then
			// it is scaled and rotated about that same point. The size also follows scaleFactor.
			Matrix matrix = new Matrix();

			matrix.reset();
			
			// Translate the centre of the bitmap to the drawing position
			matrix.postTranslate(xc - (bitmap.getWidth() / 2f),
	                yc - (bitmap.getHeight() / 2f));
			
			// Scale horizontal and vertical coords around this point
			matrix.postScale(scaleHorzFactor * scaleFactor,
					scaleVertFactor * scaleFactor, xc, yc);
			
			// Rotate around the drawing position
			matrix.postRotate(rotateAngle, xc, yc);
					
			canvas.drawBitmap(bitmap, matrix, drawPaint);
		}
	}

	
	// --------------------------------------------------
	// Draw text along a line through a point at the given angle.
	// --------------------------------------------------
	
	public static void drawTextOnPath(String text, float x, float y, float angle, int horizontalAlignMode,
			float textSize, Typeface font, int colour, int fillOrStroke)
	{
		if (canvas != null && bitmap != null && bitmapPaint != null)
		{
			// Positive angles turn clockwise on screen because canvas y grows downward. Only modes
			// 1, 3 and 5 draw; any other value draws nothing.
			float circleX = scaleX(x);
			float circleY = scaleY(y);
			double rads = Math.toRadians(angle);
			
			Paint paint = createTextPaint(textSize, font, colour, fillOrStroke);		
			Path textPath = new Path();
			
			// The straight path is 5000 px long in every mode: 2500 on each side when centred, and
			// 5000 on one side otherwise.
			int offset = 2500;
			
			switch (horizontalAlignMode)
			{
			// The path starts behind the point, at the angle minus 180 degrees, and ends ahead of
			// it, so the text reads in the angle's direction.
			case 1:
	            
	            // Create a line through the point at the given angle.
				// Text will be centred on the point.

	            textPath.moveTo((float)((circleX + offset * Math.cos(rads - Math.PI))),
	            			    (float)((circleY + offset * Math.sin(rads - Math.PI))));
	            
	            textPath.lineTo((float)((circleX + offset * Math.cos(rads))),
					    	 (float)((circleY + offset * Math.sin(rads))));
	            
	            
	            paint.setTextAlign(Paint.Align.CENTER);
	            canvas.drawTextOnPath(text, textPath, 0.0f, 0.0f, paint);
	            
	            break;
				
			case 5:

	            offset = 5000;

				// Create a line ending at the point at the given angle.
				// Text will be right-aligned on to it.				
	
	            textPath.moveTo((float)((circleX + offset * Math.cos(rads - Math.PI))),
	            			    (float)((circleY + offset * Math.sin(rads - Math.PI))));
	            textPath.lineTo(circleX, circleY);
	            
	            paint.setTextAlign(Paint.Align.RIGHT);
	            canvas.drawTextOnPath(text, textPath, 0.0f, 0.0f, paint);
	            
	            break;
	            
			case 3:

				offset = 5000;

				// Create a line starting at the point at the given angle.
				// Text will be left-aligned on to it.				
					
		        textPath.moveTo(circleX, circleY);
		        textPath.lineTo((float)((circleX + offset * Math.cos(rads))),
	            			    (float)((circleY + offset * Math.sin(rads))));
		        
	            paint.setTextAlign(Paint.Align.LEFT);
	            canvas.drawTextOnPath(text, textPath, 0.0f, 0.0f, paint);
	            
	            break;
			}
		}
	}
	
	
	
	
	// --------------------------------------------------
	// Calculate diagonal for Width and Height values.
	// --------------------------------------------------
	
	public static double distance(double width, double height)
	{
		// Length of the diagonal from the origin; 3 and 4 give 5.
		return Math.sqrt((0-width)*(0-width) + (0-height)*(0-height));
	}


	
	
	// --------------------------------------------------
	// Measure the height of the text in Scaled units.
	// --------------------------------------------------
	
	public static double measureTextHeight(String text, float textSize, Typeface font)
	{
		// We assume that Antialiasing or alignment is not needed just to measure the text.
		Paint paint = createTextPaint(textSize, font, Color.WHITE, 1);
		
        // These are the tight bounds of these glyphs, so the result depends on the content and an
        // empty string gives 0. text must not be null.
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        
		return (int)((double)Math.abs(bounds.height()) / relScaleY + 0.5d);
	}
	
	
	static float scaleY(float value)
	{
		return (int)(value * relScaleY + 0.5f);
	}


	// --------------------------------------------------
	// Copy a source rectangle from the drawing canvas, in scaled coordinates.
	// -------------------------------------------------
	
	public static Bitmap copyRegion(float left, float top, float right, float bottom)
	{
		// Returns null when there is no source bitmap, the rectangle is empty or inverted, or
		// allocation throws.
		Bitmap hBitmap = null;

		if (pixelBitmap != null)
		{
			// Right and bottom are inclusive, hence the +1: 0 to 9 at scale 1 copies 10 pixels.
			Rect rect = new Rect((int)scaleX(left),
					(int)scaleY(top),
					(int)scaleX(right) + 1,
					(int)scaleY(bottom) + 1);
			
			if (rect.width() > 0 && rect.height() > 0)
			{
				try
				{
					hBitmap = Bitmap.createBitmap(rect.width(), rect.height(),
							pixelBitmap.getConfig());
				}
				catch (Exception | OutOfMemoryError e)
				{
					// May run out of memory if several large bitmaps created.
					return hBitmap;
				}
				
				if (hBitmap == null)
					return hBitmap;
				
				Canvas hCanvas = new Canvas(hBitmap);
				Rect destRect = new Rect(0, 0, rect.width(), rect.height());
	
				// The copy is drawn through drawPaint, so its current alpha and transfer mode take
				// part.
				hCanvas.drawBitmap(pixelBitmap, rect, destRect, drawPaint);
			}
		}
	    
	    return hBitmap;
	}
	
	
	// --------------------------------------------------
	// Fill the drawing canvas with existing Paint pen.
	// --------------------------------------------------
	
	public static void fillCanvas()
	{
		// Covers the whole canvas with the current colour and transfer mode.
		if (canvas != null && bitmap != null && bitmapPaint != null)
			canvas.drawPaint(drawPaint);
	}


	
	// --------------------------------------------------
	// Set foreground colour and mode, using ALPHA R G B values.
	// --------------------------------------------------

	public static void setColorArgb(double alpha, double red, double green, double blue, boolean xorMode)
	{
		// Without a canvas nothing is stored, not even the colour. Components are truncated, not
		// rounded.
		if (canvas != null && bitmap != null && bitmapPaint != null)
		{
			alphaValue = (int)alpha;
			redValue = (int)red;
			greenValue = (int)green;
			blueValue = (int)blue;

			// A new Paint is created when the transfer mode changes.
			if (drawPaint == null || xorMode != GraphicsView.xorMode)
			{
				// A fresh Paint has the default style and no stroke width, so a setFill choice is
				// lost. The width is restored below from strokeWidthPx.
				drawPaint = new Paint();
				
				if (xorMode)
					drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
					
				// The mode is recorded only when the Paint is replaced, and that recorded value is
				// what the test above compares against.
				GraphicsView.xorMode = xorMode;
			}

			drawPaint.setARGB(alphaValue, redValue, greenValue, blueValue);
            drawPaint.setStrokeWidth(strokeWidthPx);
		}
	}
	
	
	// --------------------------------------------------
	// Sets the vertical range and label.
	// --------------------------------------------------
	
	public static void setYRange(double min, double max, String label)
	{
		yMin = min;
		yMax = max;
		yLabel = label;
	}



	// --------------------------------------------------
	// Draw a point at the scaled coordinates, in the current line thickness.
	// --------------------------------------------------
	
	public static void drawPointAt(float x, float y)
	{
		if (canvas != null && bitmap != null && bitmapPaint != null)
		{
			// Point size follows the stroke width; a width of 0 draws a single-pixel hairline.
			canvas.drawPoint(scaleX(x), scaleY(y), drawPaint);
		}
	}

	/**
	 * Rounds half up; 13 at scaleFactor 2.5 gives 33.
	 */
	static float scaleSize(float value)
	{
		// Use the absolute scale to keep text and line widths in proportion.
		return (int)(value * scaleFactor + 0.5f);
	}

	// --------------------------------------------------
	// Set the clipping rectangle in scaled coords.
	// --------------------------------------------------
	
	public static void setClipRect(float left, float top, float right, float bottom)
	{	
		// clipRect must exist. It is null after resetState until a view is constructed again.
		clipRect.set((int)scaleX(left), (int)scaleY(top), (int)scaleX(right), (int)scaleY(bottom));
	}

	
	// --------------------------------------------------
	// Get relative scale X
	// --------------------------------------------------
	
	public static double getRelScaleX()
	{
		return relScaleX;
	}
	
	
	// --------------------------------------------------
	// Get relative scale Y
	// --------------------------------------------------
	
	public static double getRelScaleY()
	{
		return relScaleY;
	}

	
	// --------------------------------------------------
	// Get the Height of the Graphics Window - in Scaled units.
	// --------------------------------------------------
	
	public static double getScaledHeight()
	{
		if (canvas == null)
			return 0;

		// Converts the pixel height back to program units; 1000 px at relScaleY 10 gives 100.
		return (int)(canvas.getHeight() / relScaleY + 0.5);
	}

	
	// --------------------------------------------------
	// Get the maximum X coordinate of the Graphics Window - in Scaled units.
	// --------------------------------------------------
	
	public static double getScaledMaxX()
	{
		if (canvas == null)
			return 0;

		// Uses the last pixel index, so 1000 px at relScaleX 10 gives 999 / 10 + 0.5, truncated to
		// 100.
		return (int)((canvas.getWidth() - 1) / relScaleX + 0.5);
	}

	
	// --------------------------------------------------
	// Get the maximum Y coordinate of the Graphics Window - in Scaled units.
	// --------------------------------------------------
	
	public static double getScaledMaxY()
	{
		if (canvas == null)
			return 0;

		return (int)((canvas.getHeight() - 1) / relScaleY + 0.5);
	}

	// --------------------------------------------------
	// Get the Width of the Graphics Window - in Scaled units.
	// --------------------------------------------------
	
	public static double getScaledWidth()
	{		
		if (canvas == null)
			return 0;

		return (int)(canvas.getWidth() / relScaleX + 0.5);
	}

	
	// --------------------------------------------------
	// Get the Height of the Graphics Window - in unscaled pixels.
	// --------------------------------------------------
	
	public static double getUnscaledHeight()
	{
		if (canvas == null)
			return 0;

		return (canvas.getHeight());
	}

	
	// --------------------------------------------------
	// Get the Width of the Graphics Window - in unscaled pixels.
	// --------------------------------------------------
	
	public static double getUnscaledWidth()
	{
		if (canvas == null)
			return 0;

		return (canvas.getWidth());
	}

	
	// --------------------------------------------------
	// Set the bitmap that drawing goes to; null restores the view's own bitmap.
	// --------------------------------------------------
	
	public static void setDrawingCanvas(Bitmap hBitmap)
	{
		// Scales reset to 1, so drawing on a redirected bitmap uses its pixel coordinates.
		// Restoring with null also leaves them at 1, so setScale must run again. Passing null
		// requires the view's bitmap to exist.
		relScaleX = 1.0f;
		relScaleY = 1.0f;
		scaleFactor = 1.0f;

		if (hBitmap == null)
		{
			canvas = new Canvas(bitmap);
			pixelBitmap = bitmap;
		}
		else
		{
			pixelBitmap = hBitmap;
			canvas = new Canvas(hBitmap);
		}
	}

    @Override
	protected final void onDraw(Canvas screen) 
	{			    
		// Always shows the view's own bitmap, even while drawing is redirected elsewhere.
		if (screen != null && bitmap != null && bitmapPaint != null)
			screen.drawBitmap(bitmap, 0, 0, bitmapPaint);
	}


    @Override
	public final boolean performClick()
    {
    	return super.performClick();
    }
	

	/**
	 * 1 fills and any other value strokes. This changes drawPaint only, so a later transfer-mode
	 * switch in setColorArgb discards it.
	 */
	final void setFill(int fillType)
	{
		if (canvas != null && bitmap != null && bitmapPaint != null)
		{
			switch (fillType)
			{
			case 0:
				drawPaint.setStyle(Paint.Style.STROKE);
				break;
				
			case 1:
				drawPaint.setStyle(Paint.Style.FILL);
				break;
				
			default:
				drawPaint.setStyle(Paint.Style.STROKE);
				break;
			}
		}
	}


    // --------------------------------------------------
	// Set line width value in pixels - values of 1 or less give a hairline.
	// --------------------------------------------------
	
	public final void setStrokeWidth(float newWidth)
	{
		if (canvas != null && bitmap != null && bitmapPaint != null)
		{
			// Scaled widths of 1 or less become 0, the hairline width; 0.3 at scaleFactor 2 gives
			// 1, then 0. The value is stored so setColorArgb can apply it again.
			strokeWidthPx = scaleSize(newWidth);
            if (strokeWidthPx <= 1)
                strokeWidthPx = 0;

            drawPaint.setStrokeWidth(strokeWidthPx);
		}
	}
	
}
