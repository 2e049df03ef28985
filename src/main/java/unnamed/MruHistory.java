package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/** MRU history of some kind of strings.
 * The last items are at the end of the vector, the oldest items will be removed<br>
 *
 * Note: trim() and toLowerCase() operations will happen <br>
 * <br>
 */
public final class MruHistory implements Callback  {

	private final String storeName;
	/**
	 * Always at least 1, which the constructor enforces.
	 */
	private final int maxSize;
	private boolean loaded;

	/** All item will be lowercase */
	private final Vector items;

	/** Create a memory.
	 *
	 * @param mruName name for the history
	 * @param max_size the maximum size
	 */
	public MruHistory(String mruName, int max_size)  {
		items=new Vector();
		if (max_size < 1)	throw new IllegalArgumentException("maximumSize < 1: " + max_size);
		storeName = "MRUMemory_" + mruName;		maxSize = max_size;
		PreferenceStore.addListener(this);
	}

	/**
	 * add one item to the history. will be tested against the last inserted
	 * @param text what?
	 */
	public final void add(String text)  {
		if (text == null) return;
		else {
			ensureLoaded();
			text = text.trim().toLowerCase();
			if (text.length() == 0)	return;			// ignore empty
			// Re-adding the newest entry does nothing. Any older copy is moved to the end so
			// entries stay unique.
			if (items.size() > 0 && items.lastElement().equals(text)) return;	// let's prevent double inserting
			items.removeElement(text);
			if (items.size() >= maxSize) items.removeElementAt(0);
			items.addElement(text);

			save();
		}
	}

	/**
	 * remove an item from the history
	 * @param text what?
	 */
	public final void remove(String text)  {
		if (text == null) return;
		else {
			ensureLoaded();
			text = text.trim().toLowerCase();
			if (items.removeElement(text)) save();
		}
	}

	/** remove all items of this history */
	private void clear()  {	loaded = true;PreferenceStore.putCached(storeName, null);			items.removeAllElements();	}

	/** the strings of the memory, newest first
	 * @return the entries of the history
	 */
	public final String[] getAll() {
		ensureLoaded();
		int listSize = size();
		final String[] valueHolder= new String[listSize];
		for (int i = 0; i < listSize; i++) {
			valueHolder[i] = (String) (items.elementAt(listSize - i - 1));
		}
		return valueHolder;
	}

	/** The storage has been reset  */
	public final void invoke()  {
		// Called when preferences are reset. The list is reread lazily on next use.
		loaded = false;
		items.removeAllElements();
	}

	/**
	 * Get the current size
	 * @return the number of stored items
	 */
	public final int size() {
		ensureLoaded();
		return items.size();
	}

	/**
	 * Load memory each time  do something with storage
	 */
	private void ensureLoaded()  {
		if (!loaded) this.load();
	}

	/**
	 * Load all old stored items
	 */
	private void load()  {
		// Set first so an exception or recursion cannot trigger repeated loads.
		loaded = true;
		try {
			final DataInput in = PreferenceStore.openInput(this.storeName);
			if (in != null) {

				final int max = in.readUnsignedShort();
				for (int i = 0; i < max; i++) {
					final String itemValue = in.readUTF();
					// Keeps only the newest maxSize entries of the stored list and skips
					// duplicates.
					if (i >= max - this.maxSize) {
						if (items.contains(itemValue) == false) {
							items.addElement(itemValue);
						}
					}
				}
			}
		} catch (IOException e) {
			Logger.logError("MEMORY", e);
			clear();
		}
	}

	/**
	 * Store all items
	 */
	private void save()  {
		try {
			final ByteArrayOutputStream abaos = new ByteArrayOutputStream();
			final DataOutputStream daos = new DataOutputStream(abaos);
			synchronized (items) {//lock items on memory

				final int itemSize = items.size();
				// The count is written as a short, and load reads it back unsigned, so up to 65535
				// entries.
				daos.writeShort(itemSize);
				for (int i = 0; i < itemSize; i++) {

					daos.writeUTF((String) items.elementAt(i));
				}
			}
			final byte[] data = abaos.toByteArray();
			PreferenceStore.putCached(this.storeName, data);
		} catch (IOException e) {
			Logger.logError("MEMORY", e);
		}
	}

}
