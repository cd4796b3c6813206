// Stand-in for an outside widget library (cn.w.song.widget.scroll) that no package registry serves.
// Written only from its caller Welcome and the welcome layout: a horizontal pager over its child views.
package cn.w.song.widget.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向翻页：每个子View占满一页，左右滑动（超过一小段距离或快速甩动）翻到下一/上一页，
 * 翻页后回调OnPageViewChanged。
 */
public class SlidePageView extends ViewGroup {

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop, mMinFling;
	private int mCurrPage;
	private float mDownX, mLastX;
	private OnPageViewChangedListener mListener;

	public SlidePageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFling = vc.getScaledMinimumFlingVelocity();
	}

	public interface OnPageViewChangedListener {
		void OnPageViewChanged(int currPagePosition, View currPageView);
	}

	public void setOnPageViewChangedListener(OnPageViewChangedListener l) {
		mListener = l;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(w, h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * w, 0, (i + 1) * w, b - t);
		}
		if (changed) {
			scrollTo(mCurrPage * w, 0);
		}
	}

	// 翻页动画：每帧按Scroller的位置滚动
	private Runnable mScrollStep = new Runnable() {
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				postDelayed(this, 16);
			}
		}
	};

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// 横向拖动超过阈值就接管（页里的按钮收不到后续事件）
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mDownX = mLastX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// 跟着手指走，不超出首页和末页
			int sx = getScrollX() + (int) (mLastX - x);
			mLastX = x;
			scrollTo(Math.max(0, Math.min(sx, (getChildCount() - 1) * getWidth())), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float vx = mVelocityTracker.getXVelocity();
			int page = mCurrPage;
			if (x - mDownX > mTouchSlop || vx > mMinFling) {
				page--;
			} else if (mDownX - x > mTouchSlop || vx < -mMinFling) {
				page++;
			}
			snapToPage(page);
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;
		}
		return true;
	}

	private void snapToPage(int page) {
		page = Math.max(0, Math.min(page, getChildCount() - 1));
		int dx = page * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx) * 2, 500));
		removeCallbacks(mScrollStep);
		post(mScrollStep);
		if (page != mCurrPage) {
			mCurrPage = page;
			if (mListener != null) {
				mListener.OnPageViewChanged(page, getChildAt(page));
			}
		}
	}
}
