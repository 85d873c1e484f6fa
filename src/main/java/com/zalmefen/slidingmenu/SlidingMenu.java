package com.zalmefen.slidingmenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Side menu: the menu lies behind, the activity's content above it. showMenu() slides the content
 * to the right, leaving the behind offset of it visible; showContent() slides it back.
 */
public class SlidingMenu extends FrameLayout {

	/** Touch modes of the content: a drag from the left margin, from anywhere, or none. */
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	/** attachToActivity styles; only SLIDING_CONTENT is supported. */
	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;

	private final FrameLayout behindView;
	private final FrameLayout aboveView;
	private final Paint paintFade = new Paint();
	private Drawable shadowDrawable;
	private int shadowWidth;
	private int behindOffset;
	private float fadeDegree;
	private boolean fadeEnabled;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private boolean menuShowing;

	private final int touchSlop;
	private final int marginThreshold;
	private float downX;
	private float downY;
	private float startOffset;
	private boolean tracking;
	private boolean dragging;

	public SlidingMenu(Activity activity) {
		super(activity);
		behindView = new FrameLayout(activity);
		aboveView = new FrameLayout(activity);
		addView(behindView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(aboveView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		behindView.setVisibility(View.INVISIBLE);
		paintFade.setColor(Color.BLACK);
		touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
		marginThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
				getResources().getDisplayMetrics());
		setWillNotDraw(false);
	}

	/**
	 * SLIDING_CONTENT: takes the activity's content view out of android.R.id.content, puts it above
	 * the menu inside this view, and puts this view in its place.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		if (slideStyle != SLIDING_CONTENT)
			throw new IllegalArgumentException("only SLIDING_CONTENT is supported");
		if (getParent() != null)
			throw new IllegalStateException("already attached");
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		View content = contentParent.getChildAt(0);
		if (content != null) {
			contentParent.removeView(content);
			aboveView.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Inflates the menu layout behind the content. */
	public void setMenu(int layoutRes) {
		behindView.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, behindView, true);
	}

	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	@SuppressWarnings("deprecation")
	public void setShadowDrawable(int resId) {
		shadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	/** How much of the content stays visible when the menu is open. */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		LayoutParams params = (LayoutParams) behindView.getLayoutParams();
		params.rightMargin = behindOffset;
		behindView.setLayoutParams(params);
		setContentOffset(menuShowing ? menuWidth() : 0);
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void setFadeEnabled(boolean enabled) {
		fadeEnabled = enabled;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu() {
		menuShowing = true;
		setContentOffset(menuWidth());
	}

	public void showContent() {
		menuShowing = false;
		setContentOffset(0);
	}

	private int menuWidth() {
		return Math.max(getWidth() - behindOffset, 0);
	}

	private void setContentOffset(float offset) {
		aboveView.setTranslationX(offset);
		behindView.setVisibility(offset > 0 || menuShowing ? View.VISIBLE : View.INVISIBLE);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setContentOffset(menuShowing ? menuWidth() : 0);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		float offset = aboveView.getTranslationX();
		if (offset <= 0)
			return;
		// darken the half-open menu, then the shadow along the content's left edge
		if (fadeEnabled && menuWidth() > 0) {
			float openPercent = Math.min(offset / menuWidth(), 1f);
			paintFade.setAlpha((int) (fadeDegree * (1f - openPercent) * 255));
			canvas.drawRect(0, 0, offset, getHeight(), paintFade);
		}
		if (shadowDrawable != null && shadowWidth > 0) {
			shadowDrawable.setBounds((int) offset - shadowWidth, 0, (int) offset, getHeight());
			shadowDrawable.draw(canvas);
		}
	}

	// Touches: closed, a horizontal drag from the left margin (anywhere in TOUCHMODE_FULLSCREEN)
	// pulls the content; open, a drag or a tap on the content moves it or closes the menu.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (touchModeAbove == TOUCHMODE_NONE)
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			startOffset = aboveView.getTranslationX();
			dragging = false;
			tracking = menuShowing ? downX >= startOffset
					: (touchModeAbove == TOUCHMODE_FULLSCREEN || downX <= marginThreshold);
			return menuShowing && tracking;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			if (tracking && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				dragging = true;
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (touchModeAbove == TOUCHMODE_NONE || !tracking)
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			if (!dragging && Math.abs(dx) > touchSlop)
				dragging = true;
			if (dragging)
				setContentOffset(Math.max(0, Math.min(startOffset + dx, menuWidth())));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging && aboveView.getTranslationX() > menuWidth() / 2f)
				showMenu();
			else if (dragging || menuShowing)
				showContent();
			tracking = false;
			dragging = false;
			break;
		default:
			break;
		}
		return true;
	}
}
