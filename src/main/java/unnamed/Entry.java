/*
 * Holds one record decoded from a binary stream: title, coordinate, up to two descriptive parts, a
 * URL and a type. read takes these in a fixed order. The constructor drops null or empty parts, so
 * the getters return null for missing parts, and joinParts separates the parts that are present
 * with ", ".
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;

/**
 * Entry read from a data stream.
 */
public final class Entry {
	public final String title;
	public final Coordinate location;

	public final String url;
	public final int type;

	// non-empty parts only
	private final String[] parts;

	private Entry(Coordinate location, String title, String part1, String part2, String url, int type) {
		this.location = location;
		this.title = title;
		this.type = type;

		// filter empty strings
		boolean noPart1 = part1 == null || part1.length() == 0;
		boolean noPart2 = part2 == null || part2.length() == 0;

		// Length is 0, 1 or 2. If only part2 is present it lands in slot 0, so getFirstPart
		// returns it.
		this.parts = new String[(noPart1 ? 0 : 1) + (noPart2 ? 0 : 1)];

		int index = 0;
		if (!noPart1) this.parts[index++] = part1;
		if (!noPart2) this.parts[index] = part2;

		this.url = url;
	}

	public final String getFirstPart() {
		return parts.length > 0 ? parts[0] : null;
	}

	public final String getSecondPart() {
		return parts.length > 1 ? parts[1] : null;
	}

	public final String joinParts() {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < parts.length; i++) {
			sb.append(parts[i]);

			if (i < parts.length - 1 && parts[i + 1].length() > 0 && sb.length() > 0) sb.append(", ");
		}

		return sb.toString();
	}

	public static Entry read(DataInput dis) throws IOException {
		String title = dis.readUTF();
		Coordinate location = Coordinate.readCoord(dis);
		String part1 = dis.readUTF();
		String part2 = dis.readUTF();
		String url = dis.readUTF();
		// readByte is signed, so stored type values above 127 come out negative.
		byte type = dis.readByte();

		return new Entry(location, title, part1, part2, url, type);
	}

	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(title).append("|");
		sb.append(joinParts()).append("|");
		sb.append(url);

		return sb.toString();
	}
}
