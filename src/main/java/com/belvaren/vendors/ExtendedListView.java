package com.belvaren.vendors;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * The basket's list, whose rows can be dragged into a new order. A row is picked up when the
 * finger has rested on it for the long-press time and then moves; until it is dropped the
 * listeners hear onDrag and, for the row under the finger, onInsert(from, to). Lifting the finger
 * gives onDrop(from, to).
 */
public class ExtendedListView extends ListView {

	public interface DropListener {
		void onInsert(int from, int to);

		void onDrop(int from, int to);
	}

	public interface DragListener {
		void onDrag(int x, int y, ListView listView);

		void onStartDrag(View itemView);

		void onStopDrag(View itemView);
	}

	private DropListener drop_listener;
	private DragListener drag_listener;

	private int drag_from = INVALID_POSITION;
	private int drag_to = INVALID_POSITION;
	private View drag_view;
	private boolean dragging;

	public ExtendedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		drop_listener = listener;
	}

	public void setDragListener(DragListener listener) {
		drag_listener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			dragging = false;
			drag_from = pointToPosition((int) ev.getX(), (int) ev.getY());
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && startDrag(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging && !(ev.getAction() == MotionEvent.ACTION_MOVE && startDrag(ev)))
			return super.onTouchEvent(ev);

		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int to = pointToPosition((int) ev.getX(), y);
			if (to != INVALID_POSITION) drag_to = to;
			if (drag_listener != null) drag_listener.onDrag((int) ev.getX(), y, this);
			if (drop_listener != null) drop_listener.onInsert(drag_from, drag_to);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			if (drag_listener != null) drag_listener.onStopDrag(drag_view);
			if (drop_listener != null && ev.getAction() == MotionEvent.ACTION_UP)
				drop_listener.onDrop(drag_from, drag_to);
			drag_view = null;
			break;
		}
		return true;
	}

	/**
	 * Picks the row up once the finger has rested on it long enough.
	 */
	private boolean startDrag(MotionEvent ev) {
		if (dragging) return true;
		if (drag_from == INVALID_POSITION || ev.getEventTime() - ev.getDownTime() < ViewConfiguration.getLongPressTimeout())
			return false;
		dragging = true;
		drag_to = drag_from;
		drag_view = getChildAt(drag_from - getFirstVisiblePosition());
		if (drag_listener != null) drag_listener.onStartDrag(drag_view);
		return true;
	}
}
