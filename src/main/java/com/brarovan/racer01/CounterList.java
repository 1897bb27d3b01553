package com.brarovan.racer01;

import java.util.ArrayList;

/**
 * Holds a raw list with notificationId and groupId fields; the class has no logic of its own.
 */
public final class CounterList
{
	public final ArrayList items = new ArrayList();
	public int notificationId;
	public int groupId;
}
