/*
 * Receives the adapter position of a row whose edit or delete area was tapped.
 */
package evon.home.helpers

interface SwipeControllerActions {
    fun onEditClicked(position: Int)
    fun onDeleteClicked(position: Int)
}
