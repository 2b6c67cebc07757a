/*
 * A singly linked entry pairing an int key with a value and the next node.
 */
package unnamed;

class ListNode
{

  int key;
  Object value;
  ListNode next;

  ListNode()
  {
  }
}
