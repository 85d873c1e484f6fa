/*
 * Draws a row of dots, one per page of the attached ViewPager's adapter, with the current page
 * filled and the others drawn as rings. Attaching a pager makes this view its page-change
 * listener: a selected page updates currentPage and redraws, and each pager event is passed on to
 * an optional listener set on the indicator. The width it asks for grows with the page count, so a
 * data change both relayouts and redraws.
 */
package com.zalmefen.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.zalmefen.sabbentertainer.R;

/** One circle per page of the ViewPager's adapter, the current page filled. */
@SuppressWarnings("deprecation")
public class CirclePageIndicator extends View implements PageIndicator {

	private final Paint paintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float radius;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The radius is 4 dp in pixels: at density 2 it is 8 px, and centres sit 3 radii (24 px)
		// apart, leaving a one-radius gap between dots.
		radius = 4 * getResources().getDisplayMetrics().density;
		paintStroke.setStyle(Paint.Style.STROKE);
		paintStroke.setStrokeWidth(getResources().getDisplayMetrics().density);
		setColors(0x00000000, 0xFF999999, getResources().getColor(R.color.color_standard_blue));
	}

	/** Colours of the empty pages, their ring, and the current page. */
	protected void setColors(int pageColor, int strokeColor, int fillColor) {
		paintPage.setColor(pageColor);
		paintStroke.setColor(strokeColor);
		paintFill.setColor(fillColor);
		invalidate();
	}

	private int getPageCount() {
		if (viewPager == null || viewPager.getAdapter() == null)
			return 0;
		return viewPager.getAdapter().getCount();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0)
			return;
		float distance = radius * 3;
		// Centres the row in the padded width: width 200, no padding, 3 pages and radius 8 give
		// left = (200 - 48) / 2 = 76, so the centres fall at 76, 100 and 124.
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - (count - 1) * distance) / 2f;
		float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			float centerX = left + i * distance;
			// The page background is skipped when its colour is fully transparent, as it is with
			// the default colours.
			if (paintPage.getAlpha() > 0)
				canvas.drawCircle(centerX, centerY, radius, paintPage);
			// Only the current page is filled; the others get a ring whose radius is cut by half
			// the stroke width, so its outer edge lines up with the filled dot's edge.
			if (i == currentPage)
				canvas.drawCircle(centerX, centerY, radius, paintFill);
			else
				canvas.drawCircle(centerX, centerY, radius - paintStroke.getStrokeWidth() / 2, paintStroke);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Room for at least one dot is measured even with no pager or pages; 3 pages at radius 8
		// need 48 + 16 + 1 = 65 px plus padding, matching the drawn span. resolveSize then applies
		// the parent's limits.
		int count = Math.max(getPageCount(), 1);
		int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + (count - 1) * radius + 1);
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Re-attaching the same pager does nothing. A different pager first removes this listener
		// from the old one, and the new pager's own listener is replaced, so other code must
		// register through setOnPageChangeListener here.
		if (viewPager == view)
			return;
		if (viewPager != null)
			viewPager.setOnPageChangeListener(null);
		viewPager = view;
		viewPager.setOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (viewPager != null)
			viewPager.setCurrentItem(item);
		// Set even without a pager, so a dot can be chosen before one is attached; with a pager,
		// onPageSelected may set it again to the same value.
		currentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		requestLayout();
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null)
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
		if (listener != null)
			listener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null)
			listener.onPageScrollStateChanged(state);
	}
}
