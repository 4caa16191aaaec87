/*
 * Draws an inline drawable so its vertical middle lines up with the middle of the surrounding
 * text, and reports line metrics that leave room for it. getSize runs during layout and sets the
 * line's ascent and descent from the icon and font heights. draw then shifts the canvas to the
 * chosen offset and paints the drawable there.
 */
package com.belribex.moe;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * 图片与文字垂直居中显示
 * 
 */

final public class CenteredImageSpan extends ImageSpan {
    private int alignMode = ALIGN_CENTER;
    
	public CenteredImageSpan(Drawable b) {
		super(b, ALIGN_CENTER); // alignMode, so draw centers the image on the text
	}

    @Override
	public final void draw(final Canvas canvas, final CharSequence text, final int start, final int end, final float x, final int top, final int y, final int bottom, final Paint paint) {
        Drawable drawable = getDrawable();
        // The save and restore pair keeps the translation from leaking into later text drawing on
        // the same canvas.
        canvas.save();

        // 获取文字的高度
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // The image bottom starts on the line bottom; in baseline mode it is then raised by the
        // font descent so it rests on the baseline.
        int transY = bottom - drawable.getBounds().bottom;
        // 获得将要显示的文字高度-图片高度除2=居中
        if (mVerticalAlignment == ALIGN_BASELINE) { // 图片底部对齐文字基线
            transY -= fm.descent;
        } else if (mVerticalAlignment == this.alignMode) {// 文字和图片居中显示
            // The glyph box middle is y plus the mean of ascent and descent: y=100, ascent=-30 and
            // descent=10 give 90, so a 40px-high drawable starts at 70.
            transY = (fm.descent + y + fm.ascent + y) / 2 - drawable.getBounds().bottom / 2;
        }
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }

	@Override
	public final int getSize(final Paint paint, final CharSequence text, final int start, final int end, final Paint.FontMetricsInt fm) {
		Drawable d = getDrawable();
		Rect rect = d.getBounds();
		if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int height = fmPaint.bottom - fmPaint.top,
					iconheight = rect.bottom - rect.top;
			// The metrics span half the icon height plus or minus a quarter of the text height:
			// icon 40 and text 20 give top 15 and bottom 25, so ascent is -25 and descent is 15.
			int top = iconheight / 2 - height / 4, bottom = iconheight / 2 + height / 4;
            fm.ascent = -bottom;
            fm.top = -bottom;
            fm.bottom = top;
            fm.descent = top;
		}
		// The reported width is the right edge of the bounds, which equals the drawable width only
		// when the bounds start at x 0.
		return rect.right;
	}
    
}
