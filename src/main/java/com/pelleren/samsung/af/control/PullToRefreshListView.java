package com.pelleren.samsung.af.control;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with one built-in header row, the pull indicator, at position 0, so adapter item i
 * sits at list position i + 1. It adds no footer of its own. A touch drag down while the list is
 * at the top, released past the threshold, enters the refreshing state and calls onRefresh once;
 * no new pull starts until onRefreshComplete.
 */
public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_PULL_TO_REFRESH = 1;
    private static final int STATE_RELEASE_TO_REFRESH = 2;
    private static final int STATE_REFRESHING = 3;

    // The pull is half of the finger's travel; a pull of 60 dp (120 dp of travel) refreshes.
    private static final float PULL_RESISTANCE = 2f;
    private static final int PULL_THRESHOLD_DIP = 60;

    private OnRefreshListener mOnRefreshListener;
    private AbsListView.OnScrollListener mOnScrollListener;
    private AbsListView.OnScrollListener mScrollForwarder;

    private LinearLayout mRefreshView;
    private TextView mRefreshViewText;
    private int mRefreshState = STATE_IDLE;
    private int mPullThreshold;
    // y where the pull started; -1 while no pull is tracked
    private float mStartY = -1;

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshListView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        mPullThreshold = (int) (PULL_THRESHOLD_DIP * density + 0.5f);
        int padding = (int) (10 * density + 0.5f);

        mRefreshView = new LinearLayout(context);
        mRefreshView.setOrientation(LinearLayout.VERTICAL);
        mRefreshView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        mRefreshViewText = new TextView(context);
        mRefreshViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mRefreshViewText.setTextColor(Color.GRAY);
        mRefreshViewText.setGravity(Gravity.CENTER);
        mRefreshViewText.setPadding(padding, padding, padding, padding);
        mRefreshViewText.setVisibility(View.GONE);
        mRefreshView.addView(mRefreshViewText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Not selectable, so a tap on the indicator is no item click.
        addHeaderView(mRefreshView, null, false);

        mScrollForwarder = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A pull ends when the indicator row scrolls out of view.
                if (firstVisibleItem > 0 && (mRefreshState == STATE_PULL_TO_REFRESH || mRefreshState == STATE_RELEASE_TO_REFRESH)) {
                    resetHeader();
                }
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        };
        super.setOnScrollListener(mScrollForwarder);
    }

    /**
     * The list listens to scrolling itself and passes every event on to this listener.
     */
    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        mOnScrollListener = l;
        if (mScrollForwarder != null) {
            super.setOnScrollListener(mScrollForwarder);
        }
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        mOnRefreshListener = onRefreshListener;
    }

    /**
     * Puts the indicator back to idle. Harmless when no refresh is running.
     */
    public void onRefreshComplete() {
        resetHeader();
    }

    private boolean isAtTop() {
        if (getFirstVisiblePosition() != 0) {
            return false;
        }
        View first = getChildAt(0);
        return first == null || first.getTop() >= getPaddingTop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float y = event.getY();
        boolean refreshStarted = false;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mStartY = (mRefreshState != STATE_REFRESHING && isAtTop()) ? y : -1;
                break;

            case MotionEvent.ACTION_MOVE:
                trackPull(y);
                break;

            case MotionEvent.ACTION_UP:
                // The finger's last position counts as a move too.
                trackPull(y);
                mStartY = -1;
                if (mRefreshState == STATE_RELEASE_TO_REFRESH) {
                    refreshStarted = true;
                    mRefreshView.setPadding(0, 0, 0, 0);
                    setRefreshState(STATE_REFRESHING);
                    if (mOnRefreshListener != null) {
                        mOnRefreshListener.onRefresh();
                    }
                } else if (mRefreshState == STATE_PULL_TO_REFRESH) {
                    resetHeader();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                mStartY = -1;
                if (mRefreshState != STATE_REFRESHING) {
                    resetHeader();
                }
                break;
        }

        if (refreshStarted) {
            // The list sees a cancel instead, so the pull never ends in an item click.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }

        // Keeps receiving the gesture even where the list itself would not take it.
        boolean handled = super.onTouchEvent(event);
        return handled || mOnRefreshListener != null;
    }

    /**
     * Grows the indicator with the pull while the list is at the top. Nothing happens without a
     * refresh listener or while a refresh runs.
     */
    private void trackPull(float y) {
        if (mOnRefreshListener == null || mRefreshState == STATE_REFRESHING) {
            return;
        }
        // The list may reach the top in the middle of a drag; the pull counts from there.
        if (mStartY < 0 && isAtTop()) {
            mStartY = y;
        }
        if (mStartY >= 0) {
            float pull = (y - mStartY) / PULL_RESISTANCE;
            if (pull > 0 && isAtTop()) {
                mRefreshView.setPadding(0, (int) pull, 0, 0);
                setRefreshState(pull >= mPullThreshold ? STATE_RELEASE_TO_REFRESH : STATE_PULL_TO_REFRESH);
            } else if (mRefreshState != STATE_IDLE) {
                resetHeader();
            }
        }
    }

    private void setRefreshState(int state) {
        if (mRefreshState == state) {
            return;
        }
        mRefreshState = state;
        switch (state) {
            case STATE_PULL_TO_REFRESH:
                mRefreshViewText.setText("Pull to refresh");
                mRefreshViewText.setVisibility(View.VISIBLE);
                break;
            case STATE_RELEASE_TO_REFRESH:
                mRefreshViewText.setText("Release to refresh");
                mRefreshViewText.setVisibility(View.VISIBLE);
                break;
            case STATE_REFRESHING:
                mRefreshViewText.setText("Refreshing...");
                mRefreshViewText.setVisibility(View.VISIBLE);
                break;
            default:
                mRefreshViewText.setVisibility(View.GONE);
                break;
        }
    }

    private void resetHeader() {
        mRefreshView.setPadding(0, 0, 0, 0);
        setRefreshState(STATE_IDLE);
    }
}
