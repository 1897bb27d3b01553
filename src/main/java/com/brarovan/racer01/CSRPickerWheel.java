/*
 * Controls a single wheel picker shown over CSRPlayerActivity. Init must run first: it stores the
 * activity, looks up layout and view ids by name, and posts InitTask. Native code fills the list
 * with BeginPopulatePickerWheel, SetPickerWheelItem and EndPopulatePickerWheel, then shows, hides
 * and selects. View changes are posted through runOnUiThread, while state such as bVisible and
 * SelectedItem changes at once on the calling thread. Button clicks and visibility changes go back
 * to native code through static CSFunction callbacks, and each is skipped while unset.
 */
package com.brarovan.racer01;

import android.widget.FrameLayout;

import java.util.ArrayList;

import kankan.wheel.widget.WheelView;

public class CSRPickerWheel
{   
	CSRPlayerActivity MainActivity = null;
    
    ArrayList<String> Items;
    
    public void BeginPopulatePickerWheel(int capacity)
    {
    	// Only the initial capacity. Items are added afterwards by SetPickerWheelItem.
    	Items = new ArrayList<String>(capacity);
    }
    
    public void EndPopulatePickerWheel()
    {
    	Items.trimToSize();
    	// With no WheelView yet, the items are only kept and no update task is posted.
    	if (View != null)
    	{
    		MainActivity.runOnUiThread ( new UpdateItemsTask(this) );
    	}
    }
    
    public void HidePickerWheel()
    {
    	if (bVisible)
    	{
    		MainActivity.runOnUiThread ( new HideTask(this) );
			// The callback fires straight away, before the posted HideTask has run on the UI
			// thread. Because of the bVisible guard, repeated hides are no-ops.
			PickerWheelHideCallback();
    		bVisible = false;
    	}
    }
    
    
    public void ShowPickerWheel()
    {
    	if (bVisible == false)
    	{
    		MainActivity.runOnUiThread ( new ShowTask(this) );
			// As with hiding, the callback fires before ShowTask runs, and a second show while
			// visible does nothing.
			PickerWheelShowCallback();
    		bVisible = true;
    	}
    }
    
    public void SetPickerWheelItem(int index, String item)
    {
       // Inserts at index and shifts later items. index must lie between 0 and the current size, or
       // add throws.
       Items.add(index, item);
    }
    
    public void SetPickerWheelSelection(int index)
    {
    	// Selecting the current index posts nothing. SelectedItem is still stored when View is
    	// null.
    	if (SelectedItem != index)
    	{
    		SelectedItem = index;
		   
    		if (View != null)
    		{ 	
    			MainActivity.runOnUiThread ( new SelectionTask(this) );		   
    		}
    	}
    }
    
    public static void PickerWheelNextCallback()
    {
    	if (PickerWheelNext != null)
    	{
    		PickerWheelNext.Call();
    	}
    }
    
    public static void PickerWheelSelectionCallback(int index)
    {
    	if (PickerWheelSelection != null)
    	{
    		// The index is sent as a decimal string, for example 3 becomes "3", because CSFunction
    		// has no int overload.
    		PickerWheelSelection.Call(Integer.toString(index));
    	}
    }
    
    public static void PickerWheelPrevCallback()
    {
    	if (PickerWheelPrev != null)
    	{
    		PickerWheelPrev.Call();
    	}
    }
    
    public static void PickerWheelHideCallback()
    {
    	if (PickerWheelHide != null)
    	{
    		PickerWheelHide.Call();
    	}
    }
    
    public static void PickerWheelShowCallback()
    {
    	if (PickerWheelShow != null)
    	{
    		PickerWheelShow.Call();
    	}
    }
    
    public void SetPickerWheelLocalisedStrings(String next, String prev, String done)
    {
    	// Empty strings keep the current label. LocalisedStringsTask is posted even when no label
    	// changed.
    	if (!next.isEmpty())
    	{
    		NextStr = next;
    	}
    	if (!prev.isEmpty())
    	{
    		PrevStr = prev;
    	}
    	if (!done.isEmpty())
    	{
    		DoneStr = done;
    	}
    	
	 MainActivity.runOnUiThread ( new LocalisedStringsTask(this) );
    }
    
    public static class WheelResourceIds
    {
    	public int wheelView = 0;
    	public int nextButton = 0;
    	public int backButton = 0;
    	public int doneButton = 0;
    	public int text = 0;
    	public int csrLayout = 0;
    	public int wheelLayout = 0;
    	
    	public void SetWheelViewIds(int id)
    	{
    		wheelView = id;
    	}
    	public void SetNextButtonIds(int id)
    	{
    		nextButton = id;    
    	}   	
    	public void SetBackButton(int id)
    	{
    		backButton = id;    
    	}
    	public void SetDoneButton(int id)
    	{
    		doneButton = id;    
    	}
    	public void SetText(int id)
    	{
    		text = id;    
    	}
    	public void SetCsrLayout(int id)
    	{
    		csrLayout = id;    
    	}
    	public void SetWheelLayout(int id)
    	{
    		wheelLayout = id;    
    	}
    }
    
    /**
     * Static, so every Init replaces it with freshly looked-up ids.
     */
    public static WheelResourceIds RIDs = null;
    FrameLayout MainLayout = null;   // The layout for our activity
    WheelView View = null;
    
    protected CSRPickerWheel()
    {
        // Exists only to defeat instantiation.
    }
    
    private static CSRPickerWheel sInstance = null;
    /**
     * Created on the first call; later calls return the same instance.
     */
    public static CSRPickerWheel Instance()
    {
    	if(sInstance==null) 
        {
    		sInstance = new CSRPickerWheel();
        }
        return sInstance;
    }

	public void Init(CSRPlayerActivity activity) 
	{		
		MainActivity = activity;
		     
	     Items = new ArrayList<String>();
	     
	     RIDs = new WheelResourceIds();
	     // getIdentifier returns 0 when the name is not found, so that field keeps its default of
	     // 0.
	     RIDs.SetCsrLayout(activity.getResources().getIdentifier("wheel_csr_layout", "layout", activity.getPackageName()));
	     RIDs.SetWheelLayout(activity.getResources().getIdentifier("wheel_layout", "layout", activity.getPackageName()));
	     RIDs.SetWheelViewIds(activity.getResources().getIdentifier("wheelview", "id", activity.getPackageName()));
	     RIDs.SetText(activity.getResources().getIdentifier("text", "id", activity.getPackageName()));
	     RIDs.SetNextButtonIds(activity.getResources().getIdentifier("next_button", "id", activity.getPackageName()));
	     RIDs.SetBackButton(activity.getResources().getIdentifier("back_button", "id", activity.getPackageName()));
	     RIDs.SetDoneButton(activity.getResources().getIdentifier("done_button", "id", activity.getPackageName()));
	     
	     MainActivity.runOnUiThread(new InitTask(this));	

	}

	public boolean IsVisible()
	{
		return bVisible;
	}

	private boolean bVisible = false;
	public static CSFunction PickerWheelNext;
	public static CSFunction PickerWheelSelection;
	public static CSFunction PickerWheelPrev;
	int SelectedItem = 0;
	public static CSFunction PickerWheelHide;
	public static CSFunction PickerWheelShow;
	
	String NextStr = "Next";
	String PrevStr = "Back";
	String DoneStr = "Done";

	public void OnButtonClicked(int id) 
	{
        // Ids that match no button are ignored. If two buttons share an id, the earlier branch
        // wins.
        if(id == RIDs.backButton)
		{
			PickerWheelPrevCallback();
		}
        else if(id == RIDs.nextButton)
		{
			PickerWheelNextCallback();
		}
        else if(id == RIDs.doneButton)
		{
			// Done only hides the wheel, which also fires the hide callback; no selection callback
			// is sent here.
			HidePickerWheel();
		}
	}    
}
