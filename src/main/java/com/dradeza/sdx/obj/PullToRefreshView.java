/*
 * A vertical LinearLayout that places a refresh header above its content and hides it with a
 * negative top margin equal to its measured height. onInterceptTouchEvent takes over a downward
 * drag once it passes the touch slop while the content cannot scroll up. onTouchEvent then moves
 * the header with the finger and switches between PULL and RELEASE. On lift it either calls the
 * refresh listener or hides the header again. No new pull can start until the caller calls
 * onHeaderRefreshComplete.
 */
package com.dradeza.sdx.obj;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradeza.sdx.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 竖直LinearLayout：头部(pull_to_refresh_header)放在内容上面，用负的上边距藏起；
 * 内容在顶部时往下拉超过头部高度再松手，回调onHeaderRefresh。
 */
public class PullToRefreshView extends LinearLayout {

	private static final int DONE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;

	private View mHeaderView;
	private ImageView mHeaderImageView;
	private ProgressBar mHeaderProgressBar;
	private TextView mHeaderTextView, mHeaderUpdateTextView;
	private int mHeaderViewHeight;
	private int mHeaderState = DONE;
	private float mDownY;
	/**
	 * The minimum move before a drag counts, scaled for screen density.
	 */
	private int mTouchSlop;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mHeaderImageView = (ImageView) mHeaderView.findViewById(R.id.pull_to_refresh_image);
		mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.pull_to_refresh_progress);
		mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_text);
		mHeaderUpdateTextView = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_updated_at);
		mHeaderView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		// 构造时加入，布局文件里的内容排在它后面
		addView(mHeaderView, 0);
		// Starts hidden: a margin of minus the height puts the header's bottom edge at the
		// layout's top.
		setHeaderTopMargin(-mHeaderViewHeight);
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener l) {
		mOnHeaderRefreshListener = l;
	}

	private void setHeaderTopMargin(int top) {
		// The header was inflated with this layout as root, so its params are
		// LinearLayout.LayoutParams and the cast holds.
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = top;
		mHeaderView.setLayoutParams(params);
	}

	// 内容已在最顶部（不能再往上滚）
	private boolean contentAtTop() {
		// Child 0 is the header, so child 1 is the content; with no content the layout counts as
		// at the top.
		return getChildCount() < 2 || !getChildAt(1).canScrollVertically(-1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = e.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// 往下拉且内容在顶部时由自己处理
			if (mHeaderState != REFRESHING && e.getY() - mDownY > mTouchSlop && contentAtTop()) {
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (mHeaderState == REFRESHING) {
			// While refreshing, touches that reach this view are consumed and ignored, so a second
			// refresh cannot start.
			return true;
		}
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = e.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Measured from mDownY, which was set in onInterceptTouchEvent, so the distance
			// includes the slop already travelled. Upward movement is clamped to 0, keeping the
			// header hidden.
			int dy = (int) (e.getY() - mDownY);
			if (dy < 0) {
				dy = 0;
			}
			setHeaderTopMargin(dy - mHeaderViewHeight);
			// Example with a 60-pixel header: dy 0 is DONE, dy 40 is PULL with margin -20, and dy
			// 90 is RELEASE with margin 30.
			int newstate = dy == 0 ? DONE : (dy > mHeaderViewHeight ? RELEASE : PULL);
			if (newstate != mHeaderState) {
				mHeaderState = newstate;
				if (newstate == RELEASE) {
					mHeaderImageView.setImageResource(R.drawable.ic_pulltorefresh_arrow_up);
					mHeaderTextView.setText(R.string.pull_to_refresh_release_label);
				} else {
					mHeaderImageView.setImageResource(R.drawable.ic_pulltorefresh_arrow);
					mHeaderTextView.setText(R.string.pull_to_refresh_pull_label);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only RELEASE starts a refresh; PULL and DONE both snap the header back.
			if (mHeaderState == RELEASE) {
				// 头部停在完全显示处，显示进度
				mHeaderState = REFRESHING;
				setHeaderTopMargin(0);
				mHeaderImageView.setVisibility(View.GONE);
				mHeaderProgressBar.setVisibility(View.VISIBLE);
				mHeaderTextView.setText(R.string.pull_to_refresh_refreshing_label);
				if (mOnHeaderRefreshListener != null) {
					mOnHeaderRefreshListener.onHeaderRefresh(this);
				}
			} else {
				mHeaderState = DONE;
				setHeaderTopMargin(-mHeaderViewHeight);
			}
			break;
		}
		return true;
	}

	/** 刷新结束：收起头部，写上更新时间 */
	public void onHeaderRefreshComplete() {
		// Restores the arrow and label that REFRESHING replaced, so the next pull looks the same
		// as the first.
		mHeaderState = DONE;
		setHeaderTopMargin(-mHeaderViewHeight);
		mHeaderImageView.setVisibility(View.VISIBLE);
		mHeaderImageView.setImageResource(R.drawable.ic_pulltorefresh_arrow);
		mHeaderProgressBar.setVisibility(View.GONE);
		mHeaderTextView.setText(R.string.pull_to_refresh_pull_label);
		mHeaderUpdateTextView.setText("最近更新:" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
	}
}
