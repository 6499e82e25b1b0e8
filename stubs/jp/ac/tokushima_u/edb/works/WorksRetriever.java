/* Stand-in for the EDB client library's WorksRetriever (written for this project): works of one table,
   requested per year with an EdbTableCondition and retrieved by running it over the in-memory tuples. */
package jp.ac.tokushima_u.edb.works;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDate2;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbTableCondition;
import jp.ac.tokushima_u.edb.EdbTuple;

public abstract class WorksRetriever {
	protected static WorksManager manager;
	/** Number of years of the term (set by WorksManager.setTerm). */
	protected static int YEARs;
	protected final TableInfo tbl;
	/** The manager's EDB, null when there is no manager. */
	protected final EDB edb;

	public static class TableInfo {
		public final String name, tableName;
		/** EIDs of the table's tuples in file order, filled once an EDB is known. */
		public final List<EdbEID> l_all = new ArrayList<EdbEID>();
		private EDB filledFrom;

		public TableInfo(String name, String tableName) {
			this.name = name;
			this.tableName = tableName;
		}
		public String getTable() { return tableName; }
		private synchronized void fill(EDB edb) {
			if (edb == null || edb == filledFrom) return;
			l_all.clear();
			for (EdbTuple t : edb.getTuples(tableName))
				l_all.add(t.eid());
			filledFrom = edb;
		}
	}

	public static class WorkKind {
		public final int eid;
		public final String name, kname;

		/** s, a second label, is not kept here. */
		public WorkKind(int eid, String s, String name) { this(eid, s, name, null); }
		public WorkKind(int eid, String s, String name, String kname) {
			this.eid = eid;
			this.name = name;
			this.kname = kname;
		}
	}

	/** One year's query: queried() once a condition is requested; retrieve() runs it. */
	public static class Retriever {
		private final EDB edb;
		private final TableInfo tbl;
		private EdbTableCondition condition;
		private List<EdbEID> result = new ArrayList<EdbEID>();

		Retriever(EDB edb, TableInfo tbl) {
			this.edb = edb;
			this.tbl = tbl;
		}
		public void request(EdbTableCondition c) { condition = c; }
		public boolean queried() { return condition != null; }
		public void retrieve() {
			List<EdbEID> l = new ArrayList<EdbEID>();
			if (condition != null && edb != null)
				for (EdbTuple t : edb.getTuples(tbl.tableName))
					if (condition.matches(t)) l.add(t.eid());
			result = l;
		}
		public List<EdbEID> getResultEIDList() { return result; }
	}

	/** An ordered set of EIDs. */
	public static class EIDSet extends LinkedHashSet<EdbEID> {}

	protected WorksRetriever(TableInfo tbl) {
		this.tbl = tbl;
		edb = manager == null ? null : manager.getEDB();
		tbl.fill(edb);
	}
	public static void initialize(WorksManager m) { manager = m; }
	protected Retriever[] createRetrievers(int years) {
		Retriever[] r = new Retriever[years];
		for (int y = 0; y < years; y++)
			r[y] = new Retriever(edb, tbl);
		return r;
	}
	protected EIDSet[][] createEIDSets(int years, int kinds) {
		EIDSet[][] s = new EIDSet[years][kinds];
		for (int y = 0; y < years; y++)
			for (int k = 0; k < kinds; k++)
				s[y][k] = new EIDSet();
		return s;
	}
	/** Buffering ahead of the requests: nothing to do with the tuples in memory. */
	public void prefetch(EdbDate2 period, int depth) {}
	/** "en"-like language: true, "ja": false; otherwise whether the title is in Latin script. */
	protected static boolean languageIsLatin(EdbTuple t, String langCol, String titleCol) {
		String lang = t.getText(langCol);
		if (lang != null) {
			lang = lang.trim().toLowerCase();
			if (lang.startsWith("en") || lang.equals("英語")) return true;
			if (lang.startsWith("ja") || lang.equals("日本語")) return false;
		}
		String title = t.getText(titleCol);
		return title != null && title.codePoints().anyMatch(Character::isLetter) && title.codePoints().filter(Character::isLetter)
			.allMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.LATIN);
	}

	public abstract EdbTableCondition baseCondition(EdbDate2 period);
	public abstract List<String> getPersonXN();
	public abstract List<String> getOrganizationXN();
	public abstract void request(EdbDate2 period, EdbTuple tuple);
	public abstract void request(EdbDate2 period, EdbTuple tuple, boolean doQuery);
	public abstract void retrieve();
	public abstract void classify();
	public abstract void classify(boolean doClassify);
}
