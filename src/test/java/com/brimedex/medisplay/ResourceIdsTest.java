/*
 * Reads resource ids from two R.java files with one regex: the committed one in the sources and
 * the one aapt wrote under target. The first test fails if any packaged id differs from the
 * committed id of the same type and name. The second test scans the main Java sources for
 * R.type.name references and fails if any of them is not packaged.
 */
package com.brimedex.medisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/** The ids aapt gave the packaged resources (its -J output) are the committed ones in R.java, and the code finds its resources. */
public class ResourceIdsTest {

	/**
	 * A "class X" match sets the current type, and each "int name = 0x…" match after it is stored
	 * as "X.name" with the hex lower-cased. For example, "class id { int save = 0x7F0A0001" maps
	 * "id.save" to "0x7f0a0001".
	 */
	private static Map<String, String> ids(String path) throws Exception {
		Map<String, String> m = new TreeMap<>();
		String type = null;
		Matcher t = Pattern.compile("class (\\w+)|int (\\w+)\\s*=\\s*(0x\\w+)").matcher(new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
		while (t.find())
			if (t.group(1) != null) type = t.group(1);
			else m.put(type + "." + t.group(2), t.group(3).toLowerCase());
		return m;
	}

	@Test
	public void packagedIdsAreTheCommittedOnes() throws Exception {
		Map<String, String> committed = ids("src/main/java/com/brimedex/medisplay/R.java");
		Map<String, String> packaged = ids("target/aapt-r/com/brimedex/medisplay/R.java");
		// Guards against an empty or wrong packaged file, which would make the comparison pass
		// trivially.
		assertTrue(packaged.size() > 500);
		Map<String, String> differ = new TreeMap<>();
		for (Map.Entry<String, String> e : packaged.entrySet())
			if (!e.getValue().equals(committed.get(e.getKey()))) differ.put(e.getKey(), e.getValue() + " (committed " + committed.get(e.getKey()) + ")");
		assertEquals("{}", differ.toString());
	}

	@Test
	public void everyResourceTheJavaNamesIsPackaged() throws Exception {
		Map<String, String> packaged = ids("target/aapt-r/com/brimedex/medisplay/R.java");
		StringBuilder missing = new StringBuilder();
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java") && !p.endsWith("R.java"))::iterator) {
				// The lookbehind skips "android.R.id.x" and names that merely end in R, so only
				// the app's own R is checked.
				Matcher m = Pattern.compile("(?<![\\w.])R\\.(\\w+)\\.(\\w+)").matcher(new String(Files.readAllBytes(f), "UTF-8"));
				while (m.find())
					if (!packaged.containsKey(m.group(1) + "." + m.group(2))) missing.append(f.getFileName()).append(": ").append(m.group()).append('\n');
			}
		}
		assertEquals("", missing.toString());
	}
}
