/*
 * Link fields that LinkedList sets when adding, inserting or removing a node.
 */
package tool;

public class LinkedNode {
	public LinkedNode next;
	public LinkedNode prev;
}
