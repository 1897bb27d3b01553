package views;

import java.lang.reflect.Field;

/**
 * A View field looked up by reflection; SortComparator reads it while it compares views by z.
 */
public abstract class ViewFields
{
	public static Field field;
}
