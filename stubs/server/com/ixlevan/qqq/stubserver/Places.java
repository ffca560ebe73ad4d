/*
 * Part of the stand-in backend (see StubServer): places. The app names a place by its parts
 * joined with "-" ("country-level1-level2-..."), as StringUtil.toFullAddress does; a city is the
 * first three parts.
 */
package com.ixlevan.qqq.stubserver;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

class Places {

	/** The cities the app ships (its place table's data), read from the project's assets. */
	static final Path SHIPPED = Paths.get("src/main/assets/place.csv");

	/** The shipped cities as full names (country, admin1, admin2 of each row); none when the file is absent. */
	static List<String> shipped() throws Exception {
		List<String> l = new ArrayList<String>();
		if (!Files.exists(SHIPPED))
			return l;
		List<String> lines = Files.readAllLines(SHIPPED, StandardCharsets.UTF_8);
		for (String line : lines.subList(1, lines.size())) {
			String[] p = line.split(",");
			if (p.length > 4)
				l.add(full(p[2], p[3], p[4]));
		}
		return l;
	}

	static String full(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String p : parts) {
			if (p != null && !p.trim().isEmpty()) {
				if (sb.length() > 0)
					sb.append('-');
				sb.append(p.trim());
			}
		}
		return sb.toString();
	}

	/** The city of a full place name: its first three parts. */
	static String city(String place) {
		if (place == null)
			return "";
		String[] p = place.split("-");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < p.length && i < 3; i++) {
			if (p[i].trim().isEmpty())
				continue;
			if (sb.length() > 0)
				sb.append('-');
			sb.append(p[i].trim());
		}
		return sb.toString();
	}

	/** The city the request names with country, adminAreaLevel1, adminAreaLevel2 (suffix "" or "_n"). */
	static String cityOf(Req r, String suffix) {
		return full(r.p("country" + suffix), r.p("adminAreaLevel1" + suffix), r.p("adminAreaLevel2" + suffix));
	}

	static String cityOf(Req r) {
		return cityOf(r, "");
	}

	/** The whole place the request names (all six levels). */
	static String placeOf(Req r) {
		return full(r.p("country"), r.p("adminAreaLevel1"), r.p("adminAreaLevel2"), r.p("adminAreaLevel3"),
				r.p("adminAreaLevel4"), r.p("adminAreaLevel5"));
	}

	/** Whether a place lies in the filter place ("" matches every place). */
	static boolean in(String place, String filter) {
		if (filter == null || filter.isEmpty())
			return true;
		if (place == null || place.isEmpty())
			return false;
		return place.equals(filter) || place.startsWith(filter + "-") || filter.startsWith(place + "-");
	}

	/** Puts country and adminAreaLevel1..2 of a place into o. */
	static void parts(JSONObject o, String place) throws Exception {
		String[] p = (place == null ? "" : place).split("-");
		o.put("country", p.length > 0 ? p[0] : "");
		for (int i = 1; i <= 5; i++)
			o.put("adminAreaLevel" + i, p.length > i ? p[i] : "");
	}
}
