/* Stand-in for the db.databook library's IDConversion (written for this project): organization-name table
   (old names -> current name ID, void names; layout in stubs/README.md, "Organization-name table (IDConversion)"). */
package jp.ac.tokushima_u.db.databook;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UDict;

public class IDConversion {
	private static final Map<String, String> conversions = new HashMap<>();
	private static final Set<String> voids = new HashSet<>();

	/** Reads a top-level list of {"from": name, "to": name ID} and {"void": name}; replaces what was loaded. */
	public static synchronized void loadTable(File file) throws IOException, UTLFException {
		UTLF u = new UTLF(file);
		conversions.clear();
		voids.clear();
		for (UDict d : u.getObjectList(UDict.class)) {
			String from = d.getText("from", null), to = d.getText("to", null), v = d.getText("void", null);
			if (from != null && to != null) conversions.put(from, to);
			if (v != null) voids.add(v);
		}
	}

	/** The current name ID: the converted one for an old name, else the name itself; null for a void name. */
	public static synchronized String organizationConversion(String name) {
		return name == null || voids.contains(name) ? null : conversions.getOrDefault(name, name);
	}

	/** True for names of organizations that are gone and are not to be reported. */
	public static synchronized boolean organizationIsVoid(String name) {
		return name != null && voids.contains(name);
	}
}
