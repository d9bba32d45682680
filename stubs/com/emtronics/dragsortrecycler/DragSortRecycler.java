/*
 * Stand-in for DragSortRecycler, a third-party drag-to-reorder helper for RecyclerView that no
 * package registry serves; own code, written from its callers. A touch going down on a row's handle
 * (or a call of startDrag) picks the row up, the row floats under the finger, and on release the
 * listener is told the row's position and the position under the floating row's centre.
 */
package com.emtronics.dragsortrecycler;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

public class DragSortRecycler extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    public interface OnItemMovedListener {
        void moved(int from, int to);
    }

    private int handleId;
    private float alpha = 1f;
    private int backgroundColor;
    private float scrollWindow;
    private float scrollSpeed;
    private OnItemMovedListener listener;
    private RecyclerView recyclerView;
    private View dragged;
    private int from = -1;
    private float fingerY;
    private float grabOffset;

    /** The id of the handle view inside each row. */
    public void setViewHandleId(int handleId) {
        this.handleId = handleId;
    }

    /** The floating row's alpha. */
    public void setFloatingAlpha(float alpha) {
        this.alpha = alpha;
    }

    /** The floating row's background colour. */
    public void setFloatingBgColor(int color) {
        backgroundColor = color;
    }

    /** The auto-scroll window at each edge, as a fraction of the list's height. */
    public void setAutoScrollWindow(float window) {
        scrollWindow = window;
    }

    /** The auto-scroll step, as a fraction of the list's height. */
    public void setAutoScrollSpeed(float speed) {
        scrollSpeed = speed;
    }

    public void setOnItemMovedListener(OnItemMovedListener listener) {
        this.listener = listener;
    }

    /** Starts dragging the row that holds the view. */
    public void startDrag(View view) {
        if (recyclerView == null) {
            return;
        }
        View row = recyclerView.findContainingItemView(view);
        if (row != null && recyclerView.getChildAdapterPosition(row) != RecyclerView.NO_POSITION) {
            dragged = row;
            from = recyclerView.getChildAdapterPosition(row);
            grabOffset = fingerY - row.getTop();
        }
    }

    /** Keeps the floating row under the finger while the list scrolls. */
    public RecyclerView.OnScrollListener getScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (dragged != null) {
                    rv.invalidate();
                }
            }
        };
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        recyclerView = rv;
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            fingerY = e.getY();
            dragged = null;
            View row = rv.findChildViewUnder(e.getX(), e.getY());
            View handle = row != null && handleId != 0 ? row.findViewById(handleId) : null;
            if (handle != null) {
                Rect bounds = new Rect(0, 0, handle.getWidth(), handle.getHeight());
                rv.offsetDescendantRectToMyCoords(handle, bounds);
                if (bounds.contains((int) e.getX(), (int) e.getY())) {
                    startDrag(handle);
                }
            }
            // The down still reaches the row, so that its handle can report the press.
            return false;
        }
        if (dragged != null) {
            onTouchEvent(rv, e);
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (dragged == null) {
            return;
        }
        fingerY = e.getY();
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            int height = rv.getHeight();
            if (fingerY < height * scrollWindow) {
                rv.scrollBy(0, (int) (-height * scrollSpeed));
            } else if (fingerY > height * (1 - scrollWindow)) {
                rv.scrollBy(0, (int) (height * scrollSpeed));
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            float centre = fingerY - grabOffset + dragged.getHeight() / 2f;
            int to = from;
            for (int i = 0; i < rv.getChildCount(); i++) {
                View child = rv.getChildAt(i);
                if (i == 0 || child.getTop() <= centre) {
                    to = rv.getChildAdapterPosition(child);
                }
            }
            dragged = null;
            if (listener != null) {
                listener.moved(from, to);
            }
        }
        rv.invalidate();
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallow) {
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (dragged == null) {
            return;
        }
        c.save();
        c.translate(dragged.getLeft(), fingerY - grabOffset);
        c.saveLayerAlpha(0, 0, dragged.getWidth(), dragged.getHeight(), (int) (alpha * 255));
        c.drawColor(backgroundColor);
        dragged.draw(c);
        c.restore();
        c.restore();
    }
}
