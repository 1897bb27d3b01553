package ordering;

/**
 * An entry that SortComparator orders by its order value.
 */
public class OrderedEntry
{
	public int order;
}
