/*
 * Extends EditText so each draw paints a band behind the whole logical line holding the cursor and
 * prints that line's number at the visible right edge, sizing the number's font to about half a
 * row's height. It can also color quoted strings, apostrophe comments, "rem" comments and word
 * tokens with foreground spans. The coloring pass covers the visible rows plus four rows on each
 * side, and runs a second after a scroll through a Handler. The band and number are cached by
 * cursor offset in lastSelectionStart. Text edits, size changes and a new row height reset that
 * cache to -1. Selection changes are passed on to an optional listener.
 */
package com.velritix.basictrial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.EditText;
import com.velritix.basiccore.StringUtils;

public class EditTextEx extends EditText {
    private int lineNumberColor;
    private Paint lineNumberPaint;
    private int lineHighlightColor;
    private Paint lineHighlightPaint;
    /**
     * Cached band for the cursor's line, reused while lastSelectionStart still matches the cursor.
     */
    private final Rect currentLineRect = new Rect();
    /**
     * Scratch bounds of the last wrapped row, merged into currentLineRect.
     */
    private final Rect otherLineRect = new Rect();
    private int currentLineNumber;
    /**
     * Row height the number font was last fitted to; 0 forces a fit on the first draw.
     */
    private int lastLineHeight = 0;
    private final Rect lineBounds = new Rect();
    private final Rect textBounds = new Rect();
    private int textSize = 1;
    private boolean syntaxHighlightEnabled = false;
    /**
     * -1 means the cached band and number are stale and must be recomputed.
     */
    private int lastSelectionStart = -1;
    private OnSelectionChangedListener selectionListener = null;
    private final Handler handler = new Handler();
    /**
     * Non-null while a highlight pass is pending, so scrolls during that second post nothing more.
     */
    private Runnable highlightRunnable = null;

    /**
     * Receives every selection change that onSelectionChanged sees.
     */
    public interface OnSelectionChangedListener {
        void onSelectionChanged(int selStart, int selEnd);
    }

    public EditTextEx(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initPaints();
    }

    public EditTextEx(Context context) {
        super(context);
        initPaints();
    }

    public EditTextEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * The text size of 1 is only a start; onDraw refits it because lastLineHeight begins at 0.
     */
    private void initPaints() {
        this.lineNumberColor = Color.YELLOW;
        this.lineNumberPaint = new Paint();
        this.lineNumberPaint.setColor(this.lineNumberColor);
        this.lineNumberPaint.setTypeface(Typeface.DEFAULT);
        this.lineNumberPaint.setTextSize(this.textSize);
        this.lineNumberPaint.setAntiAlias(true);
        this.lineNumberPaint.setTextAlign(Paint.Align.RIGHT);
        this.lineHighlightColor = Color.LTGRAY;
        this.lineHighlightPaint = new Paint();
        this.lineHighlightPaint.setColor(this.lineHighlightColor);
        this.syntaxHighlightEnabled = false;
    }

    /**
     * Recolors the visible part of the text (plus a few lines around it).
     */
    private void highlightSyntax() {
        Editable text = getText();
        // Strips every foreground span over the whole text, not just the window, so colors left
        // outside the new window disappear; when disabled this is all the method does.
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            text.removeSpan(span);
        }
        if (this.syntaxHighlightEnabled) {
            int firstLine;
            int lastLine;
            int start;
            try {
                int lineTop = getLayout().getLineTop(0);
                firstLine = getLayout().getLineForVertical(getScrollY() + lineTop);
                lastLine = getLayout().getLineForVertical((getScrollY() + lineTop) + getHeight());
                // Assigned here so start is definitely set if the next lookup throws and leaves it
                // at the text's beginning.
                start = 0;
            } catch (Exception ignored) {
                return;
            }
            try {
                // Four rows of margin each way: with rows 10 to 30 visible, coloring spans from
                // the start of row 6 to the end of row 34.
                start = getLayout().getLineStart(Math.max(0, firstLine - 4));
            } catch (Exception ignored) {
                // start from the beginning of the text
            }
            int end;
            try {
                // If this row index is past the layout's last row, the exception falls back to the
                // end of the text.
                end = getLayout().getLineEnd(Math.min(getLayout().getLineCount(), lastLine + 4));
            } catch (Exception ignored) {
                end = text.length();
            }
            int stringColor = ReferenceHelper.getQuotedStringColor();
            int commentColor = ReferenceHelper.getCommentColor();
            while (start < end) {
                try {
                    boolean inString = false;
                    boolean inComment = false;
                    // skip to the next string, comment or identifier
                    while (start < end) {
                        char c = text.charAt(start);
                        if (c == '\"') {
                            inString = true;
                            break;
                        }
                        if (c == '\'') {
                            inComment = true;
                            break;
                        }
                        if (BasicUtil.isLetter(c) || c == '_') {
                            break;
                        }
                        start++;
                    }
                    // The opening character is already in the token. For "ab" x starting at the
                    // quote, tokenEnd moves past a, b and the closing quote to 4, so the span
                    // covers the quotes.
                    int tokenEnd = start + 1;
                    while (tokenEnd < end) {
                        char c = text.charAt(tokenEnd);
                        if (inString) {
                            tokenEnd++;
                            if (c == '\"' || c == '\n') {
                                break;
                            }
                        } else if (inComment) {
                            // A comment stops before its newline, while a string keeps the closing
                            // quote or newline that ends it.
                            if (c == '\n') {
                                break;
                            }
                            tokenEnd++;
                        } else {
                            if (!BasicUtil.isWordChar(c) && c != '$') {
                                break;
                            }
                            tokenEnd++;
                        }
                    }
                    // Guards subSequence, since tokenEnd can pass the text's length when skipping
                    // reached the end; returning ends the whole pass.
                    if (start < 0 || start > tokenEnd || tokenEnd > text.length()) {
                        return;
                    }
                    String token = text.subSequence(start, tokenEnd).toString();
                    // Tokens end at non-word characters, so only the whole word rem, in any case,
                    // starts a comment to the end of its line; "remark" does not.
                    if (token.equalsIgnoreCase("rem")) {
                        while (tokenEnd < end && text.charAt(tokenEnd) != '\n') {
                            tokenEnd++;
                        }
                        inComment = true;
                    }
                    int color = inString ? stringColor : inComment ? commentColor : ReferenceHelper.getWordColor(token);
                    if (tokenEnd > start) {
                        // Exclusive at both ends, so text typed at either edge does not take this
                        // color.
                        text.setSpan(new ForegroundColorSpan(color), start, tokenEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    start = tokenEnd;
                } catch (Exception ignored) {
                    return;
                }
            }
        }
    }

    /**
     * Coalesces bursts of scrolling into one pass a second after the first scroll; the runnable
     * clears the field when it runs so a later scroll can schedule again.
     */
    public final void scheduleSyntaxHighlight() {
        if (this.syntaxHighlightEnabled && this.highlightRunnable == null) {
            this.highlightRunnable = new Runnable() {
                @Override
                public final void run() {
                    highlightSyntax();
                    EditTextEx.this.highlightRunnable = null;
                }
            };
            this.handler.postDelayed(this.highlightRunnable, 1000);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int lineStart = 0;
        int selectionStart = getSelectionStart();
        if (selectionStart >= 0) {
            Editable text = getText();
            // Moves a cursor at the end of the text onto the last character so charAt below stays
            // in range, unless that character is a newline: the cursor then sits on the empty last
            // line.
            if (text.length() > 0 && selectionStart >= text.length() && text.charAt(text.length() - 1) != '\n') {
                selectionStart = text.length() - 1;
            }
            getLineBounds(0, this.lineBounds);
            // Grows the font from size 1 until the digit 0 is at least half the row height, or
            // size 100. With 40-pixel rows it stops once the digit measures 20 pixels.
            if (this.lineBounds.height() != this.lastLineHeight) {
                this.textSize = 1;
                this.lineNumberPaint.setTextSize(this.textSize);
                this.lineNumberPaint.getTextBounds("0", 0, 1, this.textBounds);
                int digitHeight = Math.abs(this.textBounds.height());
                while (digitHeight < this.lineBounds.height() / 2 && this.textSize < 100) {
                    this.textSize++;
                    this.lineNumberPaint.setTextSize(this.textSize);
                    this.lineNumberPaint.getTextBounds("0", 0, 1, this.textBounds);
                    digitHeight = Math.abs(this.textBounds.height());
                }
                this.lastLineHeight = this.lineBounds.height();
                // A new font means the cached number must be redrawn, so the cache is invalidated.
                this.lastSelectionStart = -1;
            }
            // Unchanged cursor position reuses the cached band and number instead of rescanning
            // the text, until the text, the view's size or the line height changes.
            if (selectionStart == this.lastSelectionStart && this.currentLineRect.bottom > 0) {
                canvas.drawRect(this.currentLineRect, this.lineHighlightPaint);
                canvas.drawText("" + this.currentLineNumber, getWidth() + getScrollX(), this.currentLineRect.bottom - this.currentLineRect.height() / 4, this.lineNumberPaint);
                super.onDraw(canvas);
                return;
            }
            int lineEnd;
            if (text.length() > 0) {
                String content = text.toString();
                // The number shown is the value from getLineIndex for the cursor offset plus one.
                this.currentLineNumber = StringUtils.getLineIndex(content, selectionStart) + 1;
                // Walks back to just after the previous newline and forward to the last character
                // before the next one. In "ab\ncd" with the cursor at 4, lineStart becomes 3 and
                // lineEnd stays 4.
                lineStart = selectionStart;
                while (lineStart > 0 && content.charAt(lineStart - 1) != '\n') {
                    lineStart--;
                }
                lineEnd = selectionStart;
                // A cursor on a newline leaves lineEnd at the cursor, so the band covers only the
                // row holding that newline.
                if (selectionStart < content.length() && content.charAt(selectionStart) != '\n') {
                    while (lineEnd < content.length() - 1 && content.charAt(lineEnd + 1) != '\n') {
                        lineEnd++;
                    }
                }
            } else {
                this.currentLineNumber = 1;
                lineEnd = 0;
            }
            // One logical line can wrap into several layout rows; the band runs from the first
            // row's top to the last row's bottom and takes the wider right edge.
            int firstRow = getLayout().getLineForOffset(lineStart);
            getLineBounds(firstRow, this.currentLineRect);
            int lastRow = getLayout().getLineForOffset(lineEnd);
            if (lastRow > firstRow) {
                getLineBounds(lastRow, this.otherLineRect);
                this.currentLineRect.bottom = this.otherLineRect.bottom;
                this.currentLineRect.right = Math.max(this.currentLineRect.right, this.otherLineRect.right);
            }
            if (this.currentLineRect.bottom > 0) {
                canvas.drawRect(this.currentLineRect, this.lineHighlightPaint);
                // Right-aligned at getWidth plus getScrollX, so the number stays on the visible
                // right edge while scrolled. Its baseline sits a quarter of the band's height
                // above the band's bottom.
                canvas.drawText("" + this.currentLineNumber, getWidth() + getScrollX(), this.currentLineRect.bottom - this.currentLineRect.height() / 4, this.lineNumberPaint);
                // The cache is stored only when a band was drawn, so a band with bottom at or
                // above 0 is recomputed on the next draw.
                this.lastSelectionStart = selectionStart;
            }
        }
        // The band and number are drawn first so the text paints over them.
        super.onDraw(canvas);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Edits can move lines and renumber them even when the cursor offset is unchanged, so the
        // cached band is dropped.
        this.lastSelectionStart = -1;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.lastSelectionStart = -1;
    }

    @Override
    protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
        super.onScrollChanged(horiz, vert, oldHoriz, oldVert);
        // Coloring follows scrolling only; text edits do not schedule a pass here.
        scheduleSyntaxHighlight();
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (this.selectionListener != null) {
            this.selectionListener.onSelectionChanged(selStart, selEnd);
        }
    }

    public void setLineHighlightColor(int color) {
        this.lineHighlightColor = color;
        this.lineHighlightPaint.setColor(this.lineHighlightColor);
    }

    public void setLineNumberColor(int color) {
        this.lineNumberColor = color;
        this.lineNumberPaint.setColor(this.lineNumberColor);
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Turning it off removes the colors at once; turning it on colors at the next scheduled pass.
     */
    public void setSyntaxHighlight(boolean enabled) {
        this.syntaxHighlightEnabled = enabled;
        if (!enabled) {
            // The flag is already false, so this call only strips the existing foreground spans.
            highlightSyntax();
        }
    }
}
