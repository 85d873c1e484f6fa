/*
 * Horizontal strip of tabs built from a ViewPager: each adapter page becomes a clickable TextView
 * that selects that page. The strip takes over the pager's page-change listener and tracks the
 * current page and scroll fraction from its events. From them it redraws the sliding indicator and
 * scrolls so the active tab stays near the centre, then forwards each event to an optional
 * delegate. Tabs are only created in notifyDataSetChanged, so it must run again whenever the
 * adapter's pages change.
 */
package com.zalmefen.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One TextView tab per page of the ViewPager (titles from the adapter's getPageTitle), an indicator
 * under the current tab, an underline across the strip and dividers between tabs. Sizes are pixels.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	/**
	 * The only child of the scroll view: one TextView per page, in page order, so a child index
	 * equals its page position.
	 */
	private final LinearLayout tabsContainer;
	private final Paint paintRect = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintDivider = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final PageListener pageListener = new PageListener();
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener delegatePageListener;

	/**
	 * The page at the left during a swipe and the fraction, 0 to 1, moved towards the next page;
	 * onDraw blends the two tabs' edges by this fraction.
	 */
	private int currentPosition;
	private float currentPositionOffset;
	private int indicatorColor = 0xFF666666;
	private int underlineColor = 0x1A000000;
	private int indicatorHeight;
	private int underlineHeight;
	private int dividerPadding;
	private int tabPadding;
	private int textSize;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		// A ViewGroup skips onDraw by default, and the indicator, underline and dividers are all
		// drawn there.
		setWillNotDraw(false);

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Defaults are given in dp and converted to pixels; the setters below take raw pixels.
		indicatorHeight = dp(8);
		underlineHeight = dp(2);
		dividerPadding = dp(12);
		tabPadding = dp(24);
		textSize = dp(12);
		paintDivider.setStrokeWidth(dp(1));
		paintDivider.setColor(0x1A000000);
	}

	private int dp(int value) {
		// The int cast rounds down: 8 dp at density 1.5 is 12 px, and 1 dp at 1.5 is 1 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		// Replaces any listener already on the pager; other code should use this strip's
		// setOnPageChangeListener to keep getting events.
		pager.setOnPageChangeListener(pageListener);
		currentPosition = pager.getCurrentItem();
		currentPositionOffset = 0;
		notifyDataSetChanged();
	}

	/** Receives the pager's page events, after the strip. */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		delegatePageListener = listener;
	}

	public void notifyDataSetChanged() {
		// Old tabs are cleared first, so with no pager or adapter the strip ends up empty.
		tabsContainer.removeAllViews();
		if (viewPager == null || viewPager.getAdapter() == null)
			return;
		int count = viewPager.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			CharSequence title = viewPager.getAdapter().getPageTitle(i);
			TextView tab = new TextView(getContext());
			// A null title shows as an empty tab.
			tab.setText(title == null ? "" : title);
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setFocusable(true);
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicking only moves the pager; the pager's events then move the indicator
					// and the scroll.
					viewPager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		updateTabStyles();
	}

	private void updateTabStyles() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			// Text size is applied in pixels, so the default, converted from 12 dp, keeps that
			// size on any screen.
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		requestLayout();
		invalidate();
	}

	private void scrollToChild(int position, int offset) {
		View tab = tabsContainer.getChildAt(position);
		if (tab == null)
			return;
		// keep the current tab about in the middle of the strip
		int scrollX = tab.getLeft() + offset - (getWidth() - tab.getWidth()) / 2;
		// Example: a tab at left 300 and width 100 in a 400 px strip scrolls to 300 - 150 = 150; a
		// negative result near the start clamps to 0. The offset adds the swipe progress in
		// pixels.
		scrollTo(Math.max(scrollX, 0), 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int tabCount = tabsContainer.getChildCount();
		// In the layout editor preview, or with no tabs, only the base class draws.
		if (isInEditMode() || tabCount == 0)
			return;
		int height = getHeight();

		// indicator under the current tab, sliding towards the next one while scrolling
		View currentTab = tabsContainer.getChildAt(currentPosition);
		if (currentTab != null) {
			float lineLeft = currentTab.getLeft();
			float lineRight = currentTab.getRight();
			View nextTab = tabsContainer.getChildAt(currentPosition + 1);
			if (currentPositionOffset > 0f && nextTab != null) {
				// A linear blend of the edges: offset 0.25 between a tab at 0 and the next at 100
				// puts the left edge at 25.
				lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
				lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
			}
			paintRect.setColor(indicatorColor);
			canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, paintRect);
		}

		// underline across the whole strip
		paintRect.setColor(underlineColor);
		// Drawn after the indicator, so its colour paints over the indicator's bottom
		// underlineHeight pixels.
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paintRect);

		// dividers between the tabs
		for (int i = 0; i < tabCount - 1; i++) {
			View tab = tabsContainer.getChildAt(i);
			// One divider at the right edge of every tab but the last, inset by dividerPadding at
			// top and bottom.
			canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding, paintDivider);
		}
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			currentPosition = position;
			currentPositionOffset = positionOffset;
			View tab = tabsContainer.getChildAt(position);
			if (tab != null)
				scrollToChild(position, (int) (positionOffset * tab.getWidth()));
			invalidate();
			if (delegatePageListener != null)
				delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE)
				scrollToChild(viewPager.getCurrentItem(), 0);
			if (delegatePageListener != null)
				delegatePageListener.onPageScrollStateChanged(state);
		}

		@Override
		public void onPageSelected(int position) {
			// a jump by setCurrentItem without scroll events still moves the indicator
			currentPosition = position;
			currentPositionOffset = 0;
			scrollToChild(position, 0);
			invalidate();
			if (delegatePageListener != null)
				delegatePageListener.onPageSelected(position);
		}
	}

	public void setIndicatorColor(int indicatorColor) {
		this.indicatorColor = indicatorColor;
		invalidate();
	}

	public void setUnderlineColor(int underlineColor) {
		this.underlineColor = underlineColor;
		invalidate();
	}

	public void setDividerColor(int dividerColor) {
		paintDivider.setColor(dividerColor);
		invalidate();
	}

	public void setIndicatorHeight(int indicatorHeightPx) {
		indicatorHeight = indicatorHeightPx;
		invalidate();
	}

	public void setUnderlineHeight(int underlineHeightPx) {
		underlineHeight = underlineHeightPx;
		invalidate();
	}

	public void setTextSize(int textSizePx) {
		textSize = textSizePx;
		// Size and padding must be reapplied to the existing tabs, whereas the colour and height
		// setters only need a redraw.
		updateTabStyles();
	}

	public void setTabPaddingLeftRight(int paddingPx) {
		tabPadding = paddingPx;
		updateTabStyles();
	}
}
