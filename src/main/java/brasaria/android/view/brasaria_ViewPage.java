/*
 * A ViewPager whose swipe paging can be turned off at any time with setPagingEnabled. Both touch
 * hooks check the flag before passing to ViewPager.
 */
package brasaria.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off. With paging off, touch events are neither
 * handled nor intercepted, so pages change only through setCurrentItem.
 */
public class brasaria_ViewPage extends ViewPager {
	// 是否允许左右滑动翻页
	private boolean mPagingEnabled = true;

	public brasaria_ViewPage(Context context) {
		super(context);
	}

	public brasaria_ViewPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		mPagingEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mPagingEnabled) {
			// Returning false tells the parent the event was not used, so it keeps going up the
			// view tree.
			return false;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mPagingEnabled) {
			// Not intercepting leaves every touch to the child views of the current page, so
			// buttons on the page still work.
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
