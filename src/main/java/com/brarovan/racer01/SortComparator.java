package com.brarovan.racer01;

import android.view.View;

import java.lang.reflect.Field;
import java.util.Comparator;

import ordering.OrderedEntry;
import views.ViewFields;

/**
 * sortKey picks the element type: 0 sorts ScheduledNotification by number, 1 sorts View by z, and
 * any other value sorts OrderedEntry by order.
 */
public final class SortComparator implements Comparator
{
	public final int sortKey;
	
	public SortComparator(int sortKey)
	{
		this.sortKey = sortKey;
	}
	
	@Override
	public final int compare(Object a, Object b)
	{
		switch(this.sortKey)
		{
		case 0:
			ScheduledNotification sa = (ScheduledNotification)a;
			ScheduledNotification sb = (ScheduledNotification)b;
			
			// Ascending by number.
			return sa.number - sb.number;
		case 1:
			View viewa = (View)a;
			View viewb = (View)b;
			Field field = ViewFields.field;
			
			float z1 = viewa.getZ();
			float z2 = viewb.getZ();
			
			// higher z sorts first
			if(z1 > z2)
				return -1;
			
			if(z1 < z2)
				return 1;
			
			return 0;
		default:
			OrderedEntry fa = (OrderedEntry)a;
			OrderedEntry fb = (OrderedEntry)b;
			
			// Ascending by order.
			return fa.order - fb.order;
		}
	}
}
