/*
 * A ListView with a pull-down refresh header and a load-more trigger at the end of the list.
 * onTouchEvent tracks a drag that starts while the first row is visible and moves through DONE,
 * PULL and RELEASE as the drag grows. On lift it either collapses the header or enters REFRESHING
 * and calls the refresh listener; the caller must then call onRefreshComplete. onScroll calls the
 * foot listeners once when a user scroll reaches the last row, and onFootLoadingComplete must be
 * called before another page can be requested.
 */
package com.dradeza.sdx.obj;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradeza.sdx.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新 + 滚到底部加载更多的ListView。头部(layout head)是第0行，平时用负的上边距收起。
 */
public class CustomListView extends ListView implements OnScrollListener {

	/**
	 * REFRESHING lasts from a lift in RELEASE until onRefreshComplete; while in it, drags do not
	 * move the header.
	 */
	private static final int DONE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;

	private View headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextview, lastUpdatedTextView;
	private int headContentHeight;
	private int state = DONE;
	/**
	 * True once the current gesture has a start point; cleared on every lift or cancel.
	 */
	private boolean isRecored;
	private float startY;
	/**
	 * Guards against a second load-more request until onFootLoadingComplete resets it.
	 */
	private boolean isFootLoading;
	/**
	 * True only while the user is touching or a fling is running; layout passes call onScroll
	 * while idle and are ignored.
	 */
	private boolean isScrolling;

	private OnRefreshListner refreshListner;
	private OnAddFootListener addFootListener;
	private OnFootLoadingListener footLoadingListener;

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflated with the list as parent, so layout params resolve, but left unattached until
		// addHeaderView makes it row 0.
		headView = LayoutInflater.from(context).inflate(R.layout.head, this, false);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrow);
		progressBar = (ProgressBar) headView.findViewById(R.id.progressbar);
		tipsTextview = (TextView) headView.findViewById(R.id.head_title);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_last_update);
		// 量出头部高度，再用负的上边距藏起来
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Unspecified specs give the header's natural height, which serves both as the hidden
		// offset and as the pull distance needed for RELEASE.
		headContentHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headContentHeight, 0, 0);
		// 头部不可点击，getItemAtPosition(0)就是它
		addHeaderView(headView, null, false);
		setOnScrollListener(this);
	}

	public interface OnRefreshListner {
		void onRefresh();
	}

	public interface OnAddFootListener {
		void addFoot();
	}

	public interface OnFootLoadingListener {
		void onFootLoading();
	}

	public void setOnRefreshListner(OnRefreshListner l) {
		refreshListner = l;
	}

	public void setOnAddFootListener(OnAddFootListener l) {
		addFootListener = l;
	}

	public void setOnFootLoadingListener(OnFootLoadingListener l) {
		footLoadingListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float y = ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 列表在顶部时才记录起点
			if (getFirstVisiblePosition() == 0) {
				isRecored = true;
				startY = y;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// 按下点落在子项上时这里收不到DOWN，从第一次MOVE开始记
			if (!isRecored && getFirstVisiblePosition() == 0) {
				isRecored = true;
				startY = y;
			}
			// While refreshing, movement is ignored, so the header stays fully shown at zero
			// padding.
			if (isRecored && state != REFRESHING) {
				int dy = (int) (y - startY);
				// Example with headContentHeight 80: dy -20 gives DONE, dy 50 gives PULL, and dy
				// 120 gives RELEASE.
				int newstate = dy <= 0 ? DONE : (dy > headContentHeight ? RELEASE : PULL);
				if (newstate != state) {
					state = newstate;
					changeHeaderView();
				}
				if (state != DONE) {
					// The header follows the finger. At dy 50 the padding is 50 - 80 = -30, so 50
					// pixels show; past 80 the padding turns positive and the header stretches.
					headView.setPadding(0, dy - headContentHeight, 0, 0);
					// Keeps position 0, the header, scrolled into view while its padding changes.
					setSelection(0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only a lift in RELEASE starts a refresh; a lift in PULL collapses the header. DONE
			// already had its padding reset when the state changed.
			if (state == RELEASE) {
				state = REFRESHING;
				changeHeaderView();
				if (refreshListner != null) {
					refreshListner.onRefresh();
				}
			} else if (state == PULL) {
				state = DONE;
				changeHeaderView();
			}
			isRecored = false;
			break;
		}
		return super.onTouchEvent(ev);
	}

	// 按状态改头部的箭头、进度和文字
	private void changeHeaderView() {
		switch (state) {
		case RELEASE:
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setImageResource(R.drawable.ic_pulltorefresh_arrow_up);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText(R.string.pull_to_refresh_release_label);
			break;
		case PULL:
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setImageResource(R.drawable.ic_pulltorefresh_arrow);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText(R.string.pull_to_refresh_pull_label);
			break;
		case REFRESHING:
			// Zero padding shows the header at its natural height for the whole refresh.
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextview.setText(R.string.pull_to_refresh_refreshing_label);
			break;
		default:
			headView.setPadding(0, -headContentHeight, 0, 0);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setImageResource(R.drawable.ic_pulltorefresh_arrow);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText(R.string.pull_to_refresh_pull_label);
		}
	}

	/** 刷新结束：收起头部，写上更新时间 */
	public void onRefreshComplete() {
		// State must be reset before changeHeaderView, which picks the padding, arrow and label
		// from it.
		state = DONE;
		lastUpdatedTextView.setText("最近更新:" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		changeHeaderView();
	}

	/** 底部加载结束，下次滚到底部可以再加载 */
	public void onFootLoadingComplete() {
		isFootLoading = false;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		isScrolling = scrollState != SCROLL_STATE_IDLE;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 用户正往上滚（不是重新布局）且最后一行露出来时加载下一页，一次只加载一页
		if (isScrolling && firstVisibleItem > 0 && visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
				&& totalItemCount > getHeaderViewsCount() + getFooterViewsCount() && !isFootLoading && footLoadingListener != null) {
			// Set before posting, so later onScroll calls in the same scroll cannot queue a second
			// load.
			isFootLoading = true;
			// 不在布局过程中加页脚，放到下一轮消息里
			post(new Runnable() {
				public void run() {
					if (addFootListener != null) {
						addFootListener.addFoot();
					}
					// onFootLoading always runs after the optional addFoot, so a footer added
					// there exists when loading starts.
					footLoadingListener.onFootLoading();
				}
			});
		}
	}
}
