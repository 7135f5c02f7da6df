/*
 * A doubly linked list whose nodes carry their own prev and next links, so a node can sit in only
 * one list at a time. addElement appends, insertBefore links a node ahead of a given one, and size
 * is updated by hand on each change.
 */
package tool;

public class LinkedList  {
	private LinkedNode first;

	private LinkedNode last;

	private int size;

	/**
	 * Assumes node is in this list; nothing checks this, and size drops regardless.
	 */
	public void remove( LinkedNode node ) {
		LinkedNode prev = node.prev;
		LinkedNode next = node.next;
		if (prev != null)
			prev.next = next;
		if (next != null)
			next.prev = prev;
		if (node == first)
			first = first.next;
		if (node == last)
			last = last.prev;
		size--;
	}

	public LinkedNode getFirst() {
		return first;
	}
	
	public LinkedNode getLast() {
		return last;
	}

	public int size()
	{
		return size;
	}

	public void insertBefore( LinkedNode inserted, LinkedNode node )
	{
		// On an empty list the given node is ignored, and inserted becomes the only element.
		if ( size == 0 )
		{
			inserted.prev = null;
			inserted.next = null;
			addElement( inserted );
			return;
		}
		LinkedNode prev = node.prev;
		if ( prev == null )
			first = inserted;
		else
			prev.next = inserted;
		inserted.prev = prev;
		inserted.next = node;
		node.prev = inserted;
		size++;
	}

	public void addElement( LinkedNode obj )
	{
		if ( size == 0 )
		{
			last = obj;
			first = obj;
			obj.prev = null;
			obj.next = null;
		}
		else
		{
			last.next = obj;
			obj.prev = last;
			obj.next = null;
			last = obj;
		}
		size++;
	}

	public void removeElement( LinkedNode obj )
	{
		// Scans from first, so an object not in the list leaves the list unchanged.
		LinkedNode node = first;

		while ( node != null )
		{
			if ( node == obj )
			{
				remove( node );
				break;
			}
			node = node.next;
		}
	}

	public void removeAllElements()
	{
		// Removed nodes keep their old links.
		first = null;
		last = null;
		size = 0;
	}
}
