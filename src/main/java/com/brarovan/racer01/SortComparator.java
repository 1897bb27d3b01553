/*
 * Comparator whose sortKey picks what it compares. Key 0 orders notifications by ascending number,
 * key 1 orders Views by descending z elevation, and any other key orders entries by ascending
 * order field.
 */
package com.brarovan.racer01;

import android.view.View;

import java.util.Comparator;

import ordering.OrderedEntry;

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
		// Both arguments are cast to the type that belongs to the key, so mixing types throws
		// ClassCastException.
		switch(this.sortKey)
		{
		case 0:
			ScheduledNotification firstNotification = (ScheduledNotification)a;
			ScheduledNotification secondNotification = (ScheduledNotification)b;
			
			return firstNotification.number - secondNotification.number;
		case 1:
			View firstView = (View)a;
			View secondView = (View)b;
			
			float z1 = firstView.getZ();
			float z2 = secondView.getZ();
			
			// higher z sorts first
			if(z1 > z2)
				return -1;
			
			if(z1 < z2)
				return 1;
			
			return 0;
		default:
			OrderedEntry firstEntry = (OrderedEntry)a;
			OrderedEntry secondEntry = (OrderedEntry)b;
			
			return firstEntry.order - secondEntry.order;
		}
	}
}
