/* Stand-in for the EDB client library's EDB session (written for this project): no server; connect() reads the
   tuples of the UTLF file named by system property edb.file [edb.utlf] (a top-level array of tuple dicts)
   into memory, standalone() works with none. */
package jp.ac.tokushima_u.edb;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.edb.tuple.EdbArticle;
import jp.ac.tokushima_u.edb.tuple.EdbOrganization;
import jp.ac.tokushima_u.edb.tuple.EdbPerson;

public class EDB {
	public static final EdbEID EID_MyOrganizationTop = new EdbEID(1);
	private static final Pattern EG_CAPTION = Pattern.compile("(\\w+)\\.\\{@\\.CAP~\"(.*)\"\\}");
	private final Map<EdbEID, EdbTuple> tuples = new HashMap<EdbEID, EdbTuple>();
	private final Map<String, List<EdbTuple>> tables = new LinkedHashMap<String, List<EdbTuple>>();

	public static boolean EIDisValid(int eid) { return eid > 0; }

	public boolean connect() {
		standalone();
		try {
			for (UObject o : new UTLF(new File(System.getProperty("edb.file", "edb.utlf"))).getObjectList())
				if (o.isDict()) put(o.asDict());
			return true;
		} catch (Exception ex) {
			System.err.println(ex);
			standalone();
			return false;
		}
	}
	private void put(UDict d) {
		String table = d.getText("table", "");
		EdbTuple t = "person".equals(table) ? new EdbPerson(d) : "organization".equals(table) ? new EdbOrganization(d)
			: "article".equals(table) ? new EdbArticle(d) : new EdbTuple(d);
		if (!t.eid().isValid()) return;
		tuples.put(t.eid(), t);
		tables.computeIfAbsent(table, k -> new ArrayList<EdbTuple>()).add(t);
	}
	public void standalone() {
		tuples.clear();
		tables.clear();
	}
	/** Session brackets and workers: nothing to do for an in-memory store. */
	public void egBegin() {}
	public void egEnd() {}
	public void egClose() {}
	public void waitForWorkers() {}
	/** The date (yyyymmdd) taken as today: nothing in the stand-in depends on it. */
	public void setPresent(int yyyymmdd) {}

	public EdbTuple getTuple(EdbEID eid) { return tuples.get(eid); }
	public EdbPerson getPerson(EdbEID eid) {
		EdbTuple t = tuples.get(eid);
		return t instanceof EdbPerson ? (EdbPerson)t : null;
	}
	public EdbOrganization getOrganization(EdbEID eid) {
		EdbTuple t = tuples.get(eid);
		return t instanceof EdbOrganization ? (EdbOrganization)t : null;
	}
	/** The tuples of a table in file order. */
	public List<EdbTuple> getTuples(String table) {
		List<EdbTuple> l = tables.get(table);
		return l == null ? new ArrayList<EdbTuple>() : new ArrayList<EdbTuple>(l);
	}
	public List<EdbOrganization> getChildOrganizations(EdbEID parent) {
		List<EdbOrganization> l = new ArrayList<EdbOrganization>();
		for (EdbTuple t : getTuples("organization"))
			if (parent.equals(((EdbOrganization)t).getParent())) l.add((EdbOrganization)t);
		return l;
	}
	/** Only the form table.{@.CAP~"regex"}: the tuples whose caption (@.name) the regex finds. */
	public EdbCatalogue egLook(String query) {
		Matcher m = EG_CAPTION.matcher(query.trim());
		if (!m.matches()) throw new IllegalArgumentException("unsupported EG query: " + query);
		Pattern p = Pattern.compile(m.group(2));
		EdbCatalogue ca = new EdbCatalogue();
		for (EdbTuple t : getTuples(m.group(1)))
			if (t.getName() != null && p.matcher(t.getName()).find()) ca.add(t.eid(), t);
		return ca;
	}
}
