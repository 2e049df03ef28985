/*
 * Receives the widget that was chosen, through onItemSelected.
 */
package unnamed;

public interface SelectionListener {
	public void onItemSelected(final InputEvent item);
}
