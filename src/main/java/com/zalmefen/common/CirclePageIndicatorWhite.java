/*
 * Swaps the parent's default colours for white rings, a white current dot and a translucent dark
 * disc, which onDraw now paints because its alpha is non-zero.
 */
package com.zalmefen.common;

import android.content.Context;
import android.util.AttributeSet;

/** CirclePageIndicator in white, for pages over photos. */
public class CirclePageIndicatorWhite extends CirclePageIndicator implements PageIndicator {

	public CirclePageIndicatorWhite(Context context) {
		this(context, null);
	}

	public CirclePageIndicatorWhite(Context context, AttributeSet attrs) {
		super(context, attrs);
		setColors(0x40000000, 0xFFFFFFFF, 0xFFFFFFFF);
	}
}
