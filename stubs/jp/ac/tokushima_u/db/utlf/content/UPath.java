/* Stand-in for the UTLF library's UPath (written for this project): a path of keys through nested dictionaries. */
package jp.ac.tokushima_u.db.utlf.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UPath {
	private final List<String> keys = new ArrayList<String>();

	public UPath(String... keys) { this.keys.addAll(Arrays.asList(keys)); }
	public UPath(UPath p, String... keys) {
		this.keys.addAll(p.keys);
		this.keys.addAll(Arrays.asList(keys));
	}
	public UPath(UPath p, UPath q) {
		keys.addAll(p.keys);
		keys.addAll(q.keys);
	}
	public int size() { return keys.size(); }
	public String get(int i) { return keys.get(i); }
	public String car() { return keys.get(0); }
	public UPath cdr() { return new UPath(keys.subList(1, keys.size()).toArray(new String[0])); }
	public String getLast() { return keys.get(keys.size() - 1); }
	public String getString(String sep) { return String.join(sep, keys); }
	@Override
	public String toString() { return getString("/"); }
}
