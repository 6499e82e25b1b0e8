/* Stand-in for the EDB client library's EdbTuple (written for this project): one record of a table, read from
   a tuple dict of the edb.file ({"table":…, "EID":…, "DATE":…, "@.<column>": value or array}). */
package jp.ac.tokushima_u.edb;

import java.util.ArrayList;
import java.util.List;

import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;

public class EdbTuple implements EdbEIDHolder {
	protected final UDict dict;
	private final EdbEID eid;
	private final String table;

	public EdbTuple(UDict dict) {
		this.dict = dict;
		eid = toEID(dict.getObject("EID"));
		table = dict.getText("table", "");
	}
	@Override
	public EdbEID eid() { return eid; }
	public String getTable() { return table; }
	public boolean isPerson() { return "person".equals(table); }
	public boolean isOrganization() { return "organization".equals(table); }
	/** Nothing to do: columns are mapped when the file is read. */
	public void mapping() {}
	/** All values of a column (a multi-valued column is an array); empty when absent. */
	public List<UObject> seek(String col) { return UDict.listOf(UObject.class, dict.getObject(col)); }
	/** The first value's text, or null. */
	public String getText(String col) {
		List<UObject> l = seek(col);
		return l.isEmpty() ? null : l.get(0).getText();
	}
	public List<EdbEID> getEIDs(String col) {
		List<EdbEID> l = new ArrayList<EdbEID>();
		for (UObject o : seek(col)) {
			EdbEID e = toEID(o);
			if (e.isValid()) l.add(e);
		}
		return l;
	}
	public String getName() { return getText("@.name"); }
	/** EIDs of other records of the same person. */
	public List<EdbEID> getExpand() { return getEIDs("@.expand"); }

	/** An EID value: an integer (or its digits), or a dict with an "EID" entry; NULL otherwise. */
	protected static EdbEID toEID(UObject o) {
		if (o != null && o.isDict()) o = o.asDict().getObject("EID");
		if (o == null || o.getText() == null) return EdbEID.NULL;
		try {
			return new EdbEID(Integer.parseInt(o.getText().trim()));
		} catch (NumberFormatException ex) {
			return EdbEID.NULL;
		}
	}
	/** A date value yyyymmdd as a period (month or day 00 spans the month or year), or a period dict
	    {"From":…, "To":…} (missing = open); else null. */
	protected static EdbDate2 toPeriod(UObject o) {
		if (o == null) return null;
		if (o.isDict()) return new EdbDate2(toInt(o.asDict().getObject("From"), 0), toInt(o.asDict().getObject("To"), 99999999));
		int d = toInt(o, -1);
		return d < 0 ? null : new EdbDate2(d, d + (d % 100 == 0 ? 99 : 0) + (d / 100 % 100 == 0 ? 9900 : 0));
	}
	private static int toInt(UObject o, int def) {
		try {
			return o == null || o.getText() == null ? def : Integer.parseInt(o.getText().trim());
		} catch (NumberFormatException ex) {
			return def;
		}
	}
}
