/*
 * Passes each touch the list sees to a gesture detector without claiming it. On a single tap or a
 * long press, the detector finds the row under the touch point and hands its ViewHolder to
 * onItemClick or onItemLongClick.
 */
package com.example.txtreader.ui;

import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * The list's item touch listener: a tap or a long press on a row calls back with that row's
 * ViewHolder. The touches still reach the rows.
 */
public abstract class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener
{
    private final GestureDetectorCompat gestureDetector;

    public RecyclerItemClickListener(final RecyclerView recyclerView)
    {
        gestureDetector = new GestureDetectorCompat(recyclerView.getContext(),
                new GestureDetector.SimpleOnGestureListener()
                {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e)
                    {
                        // findChildViewUnder returns null for a touch between rows or below the
                        // last one; no callback runs then.
                        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                        if (child != null)
                            onItemClick(recyclerView.getChildViewHolder(child));
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e)
                    {
                        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                        if (child != null)
                            onItemLongClick(recyclerView.getChildViewHolder(child));
                    }
                });
    }

    public abstract void onItemClick(RecyclerView.ViewHolder viewHolder);

    public abstract void onItemLongClick(RecyclerView.ViewHolder viewHolder);

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e)
    {
        gestureDetector.onTouchEvent(e);
        // Returning false leaves the gesture to the RecyclerView and its rows, so scrolling still
        // works and this class's onTouchEvent is never called.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e)
    {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
    {
    }
}
