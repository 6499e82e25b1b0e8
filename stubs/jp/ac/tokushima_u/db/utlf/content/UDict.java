/* Stand-in for the UTLF library's UDict (written for this project): a dictionary of named values, key order kept.
   put* replaces a value, add* appends one (the key then holds a UArray); *Node* methods on a UPath walk it,
   and the put/add forms make the dictionaries along it. */
package jp.ac.tokushima_u.db.utlf.content;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.tokushima_u.db.utlf.UTLFException;

public class UDict extends UObject {
	private final Map<String, UObject> map = new LinkedHashMap<String, UObject>();

	@Override
	public boolean isDict() { return true; }

	public List<String> getKeyList() { return new ArrayList<String>(map.keySet()); }
	public Set<String> getKeySet() { return map.keySet(); }

	public UObject getObject(String key) { return map.get(key); }
	public UObject getObject(UPath path) { return getNodeObject(path); }
	public UObject getNodeObject(String key) { return map.get(key); }
	public UObject getNodeObject(UPath path) {
		UDict d = this;
		for (int i = 0; i < path.size() - 1; i++)
			if ((d = asChildDict(d.map.get(path.get(i)))) == null)
				return null;
		return path.size() == 0 ? this : d.map.get(path.getLast());
	}
	/** 配列の場合は最初の辞書要素をたどる。 */
	private static UDict asChildDict(UObject o) {
		if (o != null && o.isArray())
			for (UObject e : o.asArray())
				if (e.isDict())
					return e.asDict();
		return o != null && o.isDict() ? o.asDict() : null;
	}
	public UDict getDict(String key) { return asChildDict(map.get(key)); }

	public void putObject(String key, UObject o) { map.put(key, o); }
	public void putNodeObject(String key, UObject o) { map.put(key, o); }
	public void putNodeObject(UPath path, UObject o) { makeParent(path).map.put(path.getLast(), o); }
	public void addObject(String key, UObject o) { add(this, key, o); }
	public void addObject(UPath path, UObject o) { add(makeParent(path), path.getLast(), o); }
	public void addNodeObject(String key, UObject o) { add(this, key, o); }
	public void addNodeObject(UPath path, UObject o) { add(makeParent(path), path.getLast(), o); }
	private static void add(UDict d, String key, UObject o) {
		UObject old = d.map.get(key);
		UArray a;
		if (old != null && old.isArray())
			a = old.asArray();
		else {
			d.map.put(key, a = new UArray());
			if (old != null)
				a.add(old);
		}
		a.add(o);
	}
	private UDict makeParent(UPath path) {
		UDict d = this;
		for (int i = 0; i < path.size() - 1; i++) {
			UDict c = asChildDict(d.map.get(path.get(i)));
			if (c == null)
				d.map.put(path.get(i), c = new UDict());
			d = c;
		}
		return d;
	}
	public void removeObject(String key) { map.remove(key); }
	public void removeObject(UPath path) {
		UDict d = this;
		for (int i = 0; i < path.size() - 1 && d != null; i++)
			d = asChildDict(d.map.get(path.get(i)));
		if (d != null)
			d.map.remove(path.getLast());
	}

	public <T extends UObject> List<T> getObjectList(Class<T> cls, String key) { return listOf(cls, map.get(key)); }
	public <T extends UObject> List<T> getObjectList(Class<T> cls, UPath path) { return listOf(cls, getNodeObject(path)); }
	public <T extends UObject> List<T> getNodeObjectList(Class<T> cls, String key) { return listOf(cls, map.get(key)); }
	/** 配列ならその要素のうち cls のもの、単一の値ならそれ一つ。 */
	public static <T extends UObject> List<T> listOf(Class<T> cls, UObject o) {
		List<T> list = new ArrayList<T>();
		if (o != null && o.isArray()) {
			for (UObject e : o.asArray())
				if (cls.isInstance(e))
					list.add(cls.cast(e));
		} else if (cls.isInstance(o))
			list.add(cls.cast(o));
		return list;
	}

	private static UObject single(UObject o) {
		return (o != null && o.isArray()) ? (o.asArray().size() > 0 ? o.asArray().get(0) : null) : o;
	}
	public String getText(String key, String def) { return text(map.get(key), def); }
	public String getText(UPath path, String def) { return text(getNodeObject(path), def); }
	/** 辞書の値はその "" の項目を自身の文字列とする (例: "財源": {"": "1061200", "名称": "…"})。 */
	private static String text(UObject o, String def) {
		o = single(o);
		if (o != null && o.isDict())
			o = single(o.asDict().map.get(""));
		return (o == null || o.getText() == null) ? def : o.getText();
	}
	public boolean getBoolean(String key, boolean def) {
		String t = getText(key, null);
		return t == null ? def : Boolean.parseBoolean(t.trim());
	}
	public long getInteger(String key, long def) throws UTLFException { return integer(key, map.get(key), def); }
	public long getInteger(UPath path, long def) throws UTLFException { return integer(path, getNodeObject(path), def); }
	/** 辞書はその "" の項目を値とし、無ければ def (例: "満期退学": {"男": 1, "女": 1})。 */
	private static long integer(Object key, UObject o, long def) throws UTLFException {
		o = single(o);
		if (o != null && o.isDict())
			o = single(o.asDict().map.get(""));
		if (o == null)
			return def;
		if (o.isInteger())
			return o.asInteger().getInteger();
		try {
			double v = Double.parseDouble(o.getText().trim().replace(",", ""));
			if (v == Math.rint(v))
				return (long)v;
		} catch (RuntimeException ex) {
		}
		throw new UTLFException("not an integer: " + key + " = " + o);
	}
	public double getReal(UPath path, double def) throws UTLFException {
		UObject o = single(getNodeObject(path));
		if (o == null)
			return def;
		if (o instanceof UReal)
			return ((UReal)o).getReal();
		try {
			return Double.parseDouble(o.getText().trim().replace(",", ""));
		} catch (RuntimeException ex) {
			throw new UTLFException("not a number: " + path + " = " + o);
		}
	}

	@Override
	public void write(StringBuilder sb, String indent) {
		sb.append('{');
		String in = indent + "\t";
		boolean first = true;
		for (Map.Entry<String, UObject> e : map.entrySet()) {
			sb.append(first ? "\n" : ",\n").append(in);
			new UString(e.getKey()).write(sb, in);
			sb.append(": ");
			e.getValue().write(sb, in);
			first = false;
		}
		sb.append(first ? "}" : "\n" + indent + "}");
	}
}
