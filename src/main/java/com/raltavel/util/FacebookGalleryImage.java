/*
 * Public fields for one picked image: thumbnail bitmap and uri, full-size uri, name and id.
 */
package com.raltavel.util;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * Public mutable holder; every field starts null until assigned.
 */
public class FacebookGalleryImage {
	public Bitmap	m_ThumbnailBitmap	= null;
	public URI		m_FullSizeUri		= null;
	public URI		m_ThumbnailUri		= null;
	
	public String	m_Name				= null;

	public Long	m_Id                    = null;
}
