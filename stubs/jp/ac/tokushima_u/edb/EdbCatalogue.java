/* Stand-in for the EDB client library's EdbCatalogue (written for this project): objects keyed by EID, in insertion order. */
package jp.ac.tokushima_u.edb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EdbCatalogue {
	private final List<EdbEID> eids = new ArrayList<EdbEID>();
	private final Map<EdbEID, Object> map = new HashMap<EdbEID, Object>();

	/** A known EID keeps its place and gets the new object. */
	public void add(EdbEID eid, Object o) {
		if (!map.containsKey(eid)) eids.add(eid);
		map.put(eid, o);
	}
	public void add(int eid, Object o) { add(new EdbEID(eid), o); }
	public boolean contains(EdbEID eid) { return map.containsKey(eid); }
	public boolean contains(int eid) { return contains(new EdbEID(eid)); }
	public Object lookup(EdbEID eid) { return map.get(eid); }
	public Object lookup(int eid) { return lookup(new EdbEID(eid)); }
	public List<EdbEID> eidList() { return new ArrayList<EdbEID>(eids); }
	public EdbEID eid(int i) { return eids.get(i); }
	public int size() { return eids.size(); }
}
