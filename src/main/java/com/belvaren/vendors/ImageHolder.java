/*
 * Groups a bitmap, its source string and a loading flag.
 */
package com.belvaren.vendors;

import android.graphics.Bitmap;

public class ImageHolder {
	
	Bitmap bitmap;	
	boolean b_loading;
	String src;
}
