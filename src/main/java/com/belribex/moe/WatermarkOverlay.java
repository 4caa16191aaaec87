/*
 * Returns a copy of a bitmap with a watermark scaled to the image and drawn in its lower-left
 * corner, or the input itself when watermarking is off. A null bitmap gives null, and watermark
 * must not be null when watermarking is enabled.
 */
package com.belribex.moe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * 创建带水印的Bitmap。
 * 
 */

public final class WatermarkOverlay
{

	public static Bitmap overlayWatermark( final Bitmap bitmap, final Bitmap watermark, final boolean watermarkEnable )
	{

		Bitmap result = null;


		if ( bitmap != null )
		{
			if ( !watermarkEnable )
			{
				result = bitmap;
			}
			else
			{
				int bitmapWidth = bitmap.getWidth(),
						bitmapHeight = bitmap.getHeight(),
						watermarkWidth = watermark.getWidth(),
						watermarkHeight = watermark.getHeight();

				float scale;
				float translate;

				// The shorter side sets both size and margin: for a 1000x2000 image and a 300x100
				// mark, the scale is 0.5, so the mark is 150 wide with a 25px margin; otherwise
				// the mark's height is matched to 15% of the image height.
				if ( bitmapWidth < bitmapHeight )
				{
					scale = bitmapWidth * 0.15f / watermarkWidth;
					translate = bitmapWidth * 0.025f;
				}
				else
				{
					scale = bitmapHeight * 0.15f / watermarkHeight;
					translate = bitmapHeight * 0.025f;
				}

				// create the combine bitmap
				result = Bitmap.createBitmap( bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888 );

				Matrix matrix = new Matrix();
				matrix.setScale( scale, scale );
				// The Y offset puts the scaled mark's bottom one margin above the image bottom; in
				// the example that is 2000 - 25 - 50 = 1925.
				matrix.postTranslate( translate, bitmapHeight - translate - scale * watermarkHeight );

				Canvas canvas = new Canvas( result );
				canvas.drawBitmap( bitmap, 0, 0, null );
				canvas.drawBitmap( watermark, matrix, null );
				canvas.save( Canvas.ALL_SAVE_FLAG );

				canvas.restore();

			}
		}
		return result;
	}
}
