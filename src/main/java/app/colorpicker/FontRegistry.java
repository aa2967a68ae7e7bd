package app.colorpicker;

import java.util.ArrayList;
import java.util.List;

/**
 * The font families offered for text items, by the system family names Typeface.create takes.
 */
public class FontRegistry {
	public static class FontEntry {
		public final String name;

		public FontEntry(String name) {
			this.name = name;
		}
	}

	public static List<FontEntry> getFonts() {
		// A new list on each call, so one caller's changes reach no other caller.
		List<FontEntry> fonts = new ArrayList<FontEntry>();
		fonts.add(new FontEntry("sans-serif"));
		fonts.add(new FontEntry("serif"));
		fonts.add(new FontEntry("monospace"));
		return fonts;
	}
}
