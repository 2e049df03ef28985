/*
 * Loads a table of UI strings once, when the class initialises, from a bundled resource holding a
 * count followed by key and value UTF pairs. translate returns the stored value, or the key itself
 * when there is none. If no resource is found or reading fails, the table stays empty or partial,
 * and lookups that miss echo the key.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class Strings {
	private static final Hashtable strings = new Hashtable();

	private static void load() {
		try {
			InputStream resourceAsStream = Strings.class.getResourceAsStream(getLocaleFile());
			if (resourceAsStream == null) {
				resourceAsStream = Strings.class.getResourceAsStream("/en_US.dat");
			}
			if (resourceAsStream == null) {
				return;
			}
			try {
				readStrings(resourceAsStream);
			} finally {
				resourceAsStream.close();
			}
		} catch (IOException e) {
			Logger.logError("Local", e);
		}
	}

	private static void readStrings(InputStream stream) throws IOException {
		DataInputStream input = new DataInputStream(stream);
		// The count is an unsigned short, so at most 65535 pairs; a repeated key keeps the last
		// value read.
		int count = input.readUnsignedShort();
		for (int index = 0; index < count; ++index) {
			String key = input.readUTF();
			String value = input.readUTF();
			strings.put(key, value);
		}
	}

	private static String getLocaleFile() {
		String locale = System.getProperty("microedition.locale");
		if (locale == null) {
			return "/en_US.dat";
		}
		locale = locale.replace('-', '_');
		// Whatever the locale is, the path returned here is the en_US one.
		return "/en_US.dat";
	}

	public static String translate(String key) {
		String value;
		// A null key has no lookup, so null is returned.
		return (value = lookup(key)) == null ? key : value;
	}

	private static String lookup(String key) {
		return key == null ? null : (String)strings.get(key);
	}

	static {
		load();
	}
}
