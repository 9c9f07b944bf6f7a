package com.quanetix.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The provider's configuration file, an INI text: one KEY=VALUE per line (key and value trimmed),
 * blank lines and lines starting with '#' or ';' ignored, "[section]" lines open a section.
 * readFile returns every key of the file, whatever its section, under its own name (the UKC_*
 * names Client.getConfig looks up); a later line overrides an earlier one. getBool reads the file
 * most recently given to readFile, by section and key; there is no other file location.
 */
public final class Config {
	public static final boolean isWindows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");

	// "section.key" (section lower case) of the last file read
	private static Map<String, String> sections = new HashMap<>();

	public static Map<String, String> readFile(String path) throws IOException {
		Map<String, String> map = new HashMap<>();
		Map<String, String> bySection = new HashMap<>();
		String section = "";
		for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
			line = line.trim();
			// Comments are whole lines only; a '#' after a value stays part of the value.
			if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
			if (line.startsWith("[") && line.endsWith("]")) {
				section = line.substring(1, line.length() - 1).trim().toLowerCase(Locale.ROOT);
				continue;
			}
			int eq = line.indexOf('=');
			// A line without '=', or with an empty key (eq 0), fails the whole file.
			if (eq <= 0) throw new IOException("Invalid configuration line: " + line);
			String key = line.substring(0, eq).trim();
			String value = line.substring(eq + 1).trim();
			map.put(key, value);
			// Keys before any section header land under section "" as ".KEY"; section names are
			// lower-cased, keys keep their case.
			bySection.put(section + "." + key, value);
		}
		// Replaced only after the whole file parsed, so a failing file leaves the previous
		// settings in place.
		sections = bySection;
		return map;
	}

	/**
	 * @return true when the last file read has the key in the section with a true value; false when
	 *         the key is absent
	 */
	public static boolean getBool(String section, String key) {
		return isTrue(sections.get(section.toLowerCase(Locale.ROOT) + "." + key));
	}

	/**
	 * @return true when the environment variable is "1" or "true" (any case)
	 */
	public static boolean getEnvBool(String name) {
		return isTrue(System.getenv(name));
	}

	private static boolean isTrue(String value) {
		return value != null && (value.equals("1") || value.equalsIgnoreCase("true"));
	}
}
