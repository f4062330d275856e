/*
 * Builds and restyles a strip of tab views from a list of MadTabsItem, laid out horizontally or
 * vertically, and reports touches to a MadTabs parent by the touched tab's id. Setters and
 * onSizeChanged only mark the strip dirty. The real rebuild is deferred to the next draw pass,
 * where updateItems inflates one child per item, sizes it from the current width or height and
 * stores it in items_view. select() then restyles those stored views in place through
 * updateItemsStat without rebuilding them.
 */
package com.beldevel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ms.app2.R;

public class MadTabsView extends LinearLayout
{    
    public static final int ORIENT_ANGLE_90 = 90;
    public static final int ORIENT_ANGLE_0 = 0;
	
	/**
	 * Slot 0 is the selected-tab background and slot 1 the unselected one; they default to white
	 * and black.
	 */
	private Drawable[] background = new Drawable [] {
				new ColorDrawable(0xFFFFFFFF),
				new ColorDrawable(0xFF000000)};

	/**
	 * Set by setOrientationChanged and cleared at the end of the next rebuild, so the icon
	 * rotation plays for only one rebuild.
	 */
	private boolean b_orientation_changed = false;
	
	private int selected_item = 0;
	
	private int item_width = 1;
	private int item_height = 1;
	private int max_items = 5;
	private MadTabsItem[] items = null;
	private View[] items_view = null;
	
	private MadTabs parrent = null;
	
	private int degrees = 0;
	
	/**
	 * Dirty flag that lets the draw hooks rebuild children once per change instead of on every
	 * frame.
	 */
	private boolean b_need_update = false;
	
	public void setOrientationChanged(){
		b_orientation_changed = true;
	}
	
	public void setParrent(MadTabs par){
		parrent = par;
	}
	
	/*
	 * selected item background
	 */
	public void setSelectedBackground(final Drawable draw){
		background[0] = draw;
		b_need_update = true;
	}

	/*
	 * unselected item background
	 */
    public void setUnselectedBackground(final Drawable draw){
    	background[1] = draw;
    	b_need_update = true;
    }
    
    @Override
	protected void onDraw(Canvas canvas) {
		// Whichever draw hook runs first does the rebuild; the cleared flag makes the other one
		// return at once.
		updateItems();
		super.onDraw(canvas);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		updateItems();
		super.dispatchDraw(canvas);
	}


    /**
     * Rebuild needs a real size, so it runs from drawing rather than from the setters. For
     * example, 3 horizontal items in a 600 px wide view give item_width 200 and item_height equal
     * to the full view height.
     */
    private void updateItems(){
    	if (!b_need_update) return;
    	b_need_update = false;
    	// Old children go first so that a rebuild never stacks a second set of tabs.
    	removeAllViews();
    	// no items set (or an empty list was given): nothing to build
    	if (items == null) return;
    	final int ln = Math.min(items.length, max_items);
    	item_width = 0;
    	item_height = 0;
    	if (ln > 0){
    		item_width = getWidth() / (isHorizontal() ? ln : 1);
    		item_height = getHeight() / (isVertical() ? ln : 1); 		
    	}
    	Log.i("% test %", " width: " + getWidth() + " height: " + getHeight());
    	
    	final int colour = getContext().getResources().getColor(R.color.mad_tab_title);
        final int colour_sel = getContext().getResources().getColor(R.color.mad_tab_title_sel);

    	
    	final LayoutInflater mInflater = LayoutInflater.from(getContext());
    	final LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(item_width, item_height);
    	for (int i = 0; i < items.length; i++){
    		// vertical tabs are added in reverse order
    		final int index = isHorizontal() ? i : items.length - i - 1;
    		final View item = mInflater.inflate(R.layout.tab_item, null);
    		
    		final MadTabsItem info_item = items[index];
    		item.setId(info_item.id);
        	item.setSelected(selected_item == index);
    		// Picks slot 0 of background when this tab is selected and slot 1 otherwise.
    		item.setBackgroundDrawable(background[selected_item == index?0:1]);
    		
        	final ImageView icon = (ImageView)item.findViewById(R.id.menuItemIcon);
        	final TextView  text = (TextView)item.findViewById(R.id.menuItemLabel);
        	
        	icon.setImageResource(selected_item == index ? info_item.icon_selected : info_item.icon);
        	text.setText(info_item.title);        	
        	text.setTextColor(selected_item == index ? colour_sel : colour);

        	addView(item, llp);
        	// Every tab shares one listener, which tells tabs apart by the id set above.
        	item.setOnTouchListener(on_touch_item);
        	items_view[index] = item;
        	
        	// Needs parrent to have been set whenever setOrientationChanged was called before this
        	// rebuild.
        	if (b_orientation_changed && parrent.isTab()){
        		// Horizontal icons turn from 90 to 0 degrees and vertical ones from 270 to 360, so
        		// both end upright after 800 ms around their centre; fillAfter keeps the end
        		// angle.
        		final int start_angle = isHorizontal() ? 90 : 270;
        		final int stop_angle = isHorizontal() ? 0 : 360;
	        	final RotateAnimation rotateAnimation = new RotateAnimation(start_angle, stop_angle,
	                    RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
	        	rotateAnimation.setInterpolator(new LinearInterpolator());
	        	rotateAnimation.setDuration(800);
	        	rotateAnimation.setFillAfter(true);
	        	icon.startAnimation(rotateAnimation);
        	}
    		
    		Log.i("% test %", "add: " + index);
    	}
    	b_orientation_changed = false;
    }
    
    /**
     * Restyles the tabs that already exist without rebuilding them. It relies on items_view[i]
     * holding the view for items[i], which updateItems guarantees by storing views under index. It
     * stops at the first empty slot, which is the case before the first rebuild.
     */
    private void updateItemsStat(){
    	if (items_view == null || items == null)
    	{
    		return;
    	}
    	
    	final int colour = getContext().getResources().getColor(R.color.mad_tab_title);
        final int colour_sel = getContext().getResources().getColor(R.color.mad_tab_title_sel);
        
    	for (int i = 0; i < items_view.length; i++){
	    	View item = items_view[i];
	    	if (item == null) return;
	    	
			final MadTabsItem info_item = items[i];
	    	item.setSelected(selected_item == i);
	    	item.setBackgroundDrawable(background[selected_item == i?0:1]);
	    	
	    	
	    	final ImageView icon = (ImageView)item.findViewById(R.id.menuItemIcon);
	    	final TextView  text = (TextView)item.findViewById(R.id.menuItemLabel);
	    	
	    	icon.setImageResource(selected_item == i ? info_item.icon_selected : info_item.icon);
	    	text.setText(info_item.title);        	
	    	text.setTextColor(selected_item == i ? colour_sel : colour);
    	}
    	invalidate();
    }
    
    private boolean isVertical()   {return getOrientation() == VERTICAL;}
    private boolean isHorizontal() {return getOrientation() == HORIZONTAL;}
    
	private final OnTouchListener on_touch_item = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only the press starts a selection; returning true consumes every event for the tab.
			if (parrent != null && event.getAction() == MotionEvent.ACTION_DOWN){
				parrent.notifySelect(v.getId());
			}
			return true;
		}
	}; 
	
    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	Log.i("% test %", "onSizeChanged");
		super.onSizeChanged(w, h, oldw, oldh);
		// The tab size is derived from the view size, so a new size forces a rebuild on the next
		// draw.
		b_need_update = true;
		invalidate();
	}

	public MadTabsView(final Context context, int orientation) {
		super(context);
		// ORIENT_ANGLE_0 gives a horizontal strip; any other value, not only ORIENT_ANGLE_90,
		// gives a vertical one.
		setOrientation(orientation == ORIENT_ANGLE_0 ? HORIZONTAL : VERTICAL);
		items = null;
		items_view = null;
		parrent = null;
		degrees = 0;
		b_need_update = true;
	}
	
	/**
	 * arr_items must not be null. The items are copied into a fresh array, and items_view is sized
	 * to match but stays empty until the next rebuild.
	 */
	public void setItems(ArrayList<MadTabsItem> arr_items, int max_count){
		
		if (arr_items.size() > 0){
			items = new MadTabsItem[arr_items.size()];
			items_view = new View[items.length];
			arr_items.toArray(items);
		}
		else {
			items = null;
			items_view = null;
		}
		max_items = max_count;
		b_need_update = true;
		invalidate();
	}
	
	/**
	 * No bounds check: an index that matches no item leaves every tab styled as unselected.
	 */
	public void select(int index){
		selected_item = index;
		updateItemsStat();
	}
	
	public void setDegrees(int degr){
		degrees = degr; 
	}
}
