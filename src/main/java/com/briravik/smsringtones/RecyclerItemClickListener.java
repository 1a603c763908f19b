package com.briravik.smsringtones;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports taps and long presses on a RecyclerView's items with the item's view and adapter
 * position. A tap is left to the item's own buttons as well; after a long press the rest of the
 * gesture is taken, so a button under the finger is not clicked too.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private final GestureDetector gestureDetector;
    /**
     * Holds for one gesture only. It is cleared on each ACTION_DOWN.
     */
    private boolean longPressed;

    public RecyclerItemClickListener(Context context, RecyclerView recyclerView, OnItemClickListener listener) {
        // The detector schedules its long-press check on the calling thread's looper, so build
        // this on the main thread.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    // The position can be RecyclerView.NO_POSITION (-1) for a child that is being
                    // removed.
                    listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
                }
                // The detector's return value is ignored here. Only longPressed decides
                // interception.
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    // Set before the callback runs. From the next event on, onInterceptTouchEvent
                    // returns true, so the item never sees the gesture's UP.
                    longPressed = true;
                    listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) {
        // Without this reset, one long press would swallow every later gesture.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            longPressed = false;
        }
        // The detector sees every event, including the ones the children also get.
        gestureDetector.onTouchEvent(e);
        return longPressed;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
