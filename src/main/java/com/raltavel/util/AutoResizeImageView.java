package com.raltavel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows the set bitmap scaled to fit inside the view while keeping its aspect
 * ratio.
 */
public class AutoResizeImageView extends ImageView {
	// The normal bitmap that was set to by setImageBitmap()
	private Bitmap m_NormalBitmap	= null;
	// The final scaled bitmap
	private Bitmap m_ResizedBitmap	= null;

	// Size of the view; these are updated in onSizeChanged()
	private int m_Width	 = 0;
	private int m_Height = 0;
	
	// Should bilinear filtering be used?
	private boolean m_Filtering	 = false;
	// If an image is smaller than the view, should it be scaled to the view-size automatically?
	private boolean m_Upscale	 = true;
	
	public AutoResizeImageView(Context context) {
		super(context);
		refresh();
	}

	public AutoResizeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		refresh();
	}

	public AutoResizeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		refresh();
	}

	@Override
	public void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
	}
	
	@Override
	public void setImageBitmap(final Bitmap bitmap) {
		m_NormalBitmap = bitmap;
		refresh();
	}
	
	/**
	 * Always scales from the original bitmap, so repeated size changes never compound scaling
	 * loss. Before any bitmap is set, this hands null to the view.
	 */
	private void refresh() {
		if(m_NormalBitmap != null) {
			int minDimension = Math.min(m_Width, m_Height);
			
			// The view has not been measured yet
			if(minDimension <= 0) {
				// A 1x1 placeholder until onSizeChanged supplies real dimensions and refreshes
				// again.
				minDimension = 1;
				m_ResizedBitmap	= Bitmap.createScaledBitmap(m_NormalBitmap, minDimension, minDimension, m_Filtering);
			} else {
				// Rescale the image so there is no stretching or squeezing
				float	scalingFactorWidth	= (float)m_Width / (float)m_NormalBitmap.getWidth();
				float	scalingFactorHeight = (float)m_Height / (float)m_NormalBitmap.getHeight();

				int newWidth;
				int newHeight;
				
				// The width would overflow at the current scaling factor
				if(scalingFactorWidth < scalingFactorHeight) {
					// The smaller factor wins, so both sides fit. A 200x100 bitmap in a 300x300
					// view gives factors 1.5 and 3, so it becomes 300x150.
					newWidth  = m_Width;
					newHeight = (int)(((float)m_NormalBitmap.getHeight()) * scalingFactorWidth);
					// Bitmap.createScaledBitmap rejects zero sizes, so very thin images are
					// clamped to 1.
					if(newHeight == 0) newHeight = 1;
				}
				// The height would overflow at the current scaling factor
				else {
					newHeight = m_Height;
					newWidth  = (int)(((float)m_NormalBitmap.getWidth())  * scalingFactorHeight);
					if(newWidth == 0) newWidth = 1;
				}
				
				// Only upscale the image if the user wants that; otherwise don't
				if(		m_NormalBitmap.getWidth()  < m_Width && 
						m_NormalBitmap.getHeight() < m_Height && 
						m_Upscale == false) 
				{
					// With upscaling off and the bitmap smaller in both dimensions, it keeps its
					// own size.
					m_ResizedBitmap = Bitmap.createScaledBitmap(m_NormalBitmap, m_NormalBitmap.getWidth(), m_NormalBitmap.getHeight(), m_Filtering);
				} 
				else
				{
					m_ResizedBitmap = Bitmap.createScaledBitmap(m_NormalBitmap, newWidth, newHeight, m_Filtering);
				}
			}
		}
		super.setImageBitmap(m_ResizedBitmap);
	}
	
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		m_Width  = width;
		m_Height = height;
		refresh();
	}
	
	/**
	 * These flags take effect only at the next refresh, which happens on a new bitmap or a size
	 * change.
	 */
	public void enableFiltering() 	{m_Filtering = true;}
	public void disableFiltering() 	{m_Filtering = false;}
	public void enableUpscale() 	{m_Upscale   = true;}
	public void disableUpscale() 	{m_Upscale   = false;}
}
