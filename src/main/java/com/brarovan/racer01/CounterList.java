package com.brarovan.racer01;

import java.util.ArrayList;

/**
 * Holds a raw list with index and count fields; the class has no logic of its own.
 */
public final class CounterList
{
	public final ArrayList items = new ArrayList();
	public int index;
	public int count;
}
