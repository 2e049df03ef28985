package unnamed;

/**
 * Pairs a paint holder with its index and owning event. index stays -1 only if nothing sets it.
 */
public final class Slot {

	/** The image */
	public ItemPaintInfo tileImage = new ItemPaintInfo();
	/** Keeps the index of representative Slot */
	public int index = -1;
	/** Holds the representative class */
	public InputEvent owner;

	/**
	 * Create the slot
	 * @param ownerHandler owner
	 * @param ind the index
	 *
	 */
	public Slot(InputEvent ownerHandler, int ind) {
		tileImage = new ItemPaintInfo();
		this.index = ind;
		owner = ownerHandler;

	}

}
