/* Stand-in for the UTLF library's UArray (written for this project): an ordered list of values. */
package jp.ac.tokushima_u.db.utlf.content;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UArray extends UObject implements Iterable<UObject> {
	private final List<UObject> list = new ArrayList<UObject>();

	public UArray() {}
	public UArray(List<? extends UObject> objects) { list.addAll(objects); }
	@Override
	public boolean isArray() { return true; }
	public int size() { return list.size(); }
	public UObject get(int i) { return list.get(i); }
	public void add(UObject o) { list.add(o); }
	@Override
	public Iterator<UObject> iterator() { return list.iterator(); }
	/** 各要素 (辞書) を path の値の文字列で引ける辞書にする。 */
	public UDict enDict(UPath path) {
		UDict dict = new UDict();
		for (UObject o : list) {
			if (!o.isDict())
				continue;
			UObject key = o.asDict().getNodeObject(path);
			if (key != null && key.getText() != null)
				dict.putObject(key.getText(), o);
		}
		return dict;
	}
	@Override
	public void write(StringBuilder sb, String indent) {
		sb.append('[');
		String in = indent + "\t";
		for (int i = 0; i < list.size(); i++) {
			sb.append(i == 0 ? "\n" : ",\n").append(in);
			list.get(i).write(sb, in);
		}
		sb.append(list.isEmpty() ? "]" : "\n" + indent + "]");
	}
}
