package unnamed;

/**
 * Pairs a widget with its layout flags and the cell the layout gives it.
 */
public final class Slot {

	/** The cell the layout places the widget in */
	public ItemPaintInfo cell = new ItemPaintInfo();
	/** The layout flags */
	public int flags = -1;
	/** Holds the representative class */
	public InputEvent owner;

	/**
	 * Create the slot
	 * @param owner owner
	 * @param flags the layout flags
	 *
	 */
	public Slot(InputEvent owner, int flags) {
		this.flags = flags;
		this.owner = owner;

	}

}
