/* Stand-in for the EDB client library's EdbColumnCondition (written for this project): a tuple of the table
   matches when one of the column's values passes the test ("DATE" is the tuple's own date). */
package jp.ac.tokushima_u.edb;

import java.util.function.Predicate;

import jp.ac.tokushima_u.db.utlf.content.UObject;

public class EdbColumnCondition implements EdbCondition {
	private final String table, column;
	private final Predicate<UObject> test;

	private EdbColumnCondition(String table, String column, Predicate<UObject> test) {
		this.table = table;
		this.column = column;
		this.test = test;
	}
	/** The column holds that EID. */
	public static EdbColumnCondition createCondition(String table, String column, EdbEID eid) {
		return new EdbColumnCondition(table, column, o -> eid.isValid() && eid.equals(EdbTuple.toEID(o)));
	}
	/** The column holds that integer. */
	public static EdbColumnCondition createCondition(String table, String column, int n) {
		return new EdbColumnCondition(table, column, o -> o.getText() != null && o.getText().trim().equals(Integer.toString(n)));
	}
	/** The column's date lies in the period, or its period overlaps it. */
	public static EdbColumnCondition createCondition(String table, String column, EdbDate2 period) {
		return new EdbColumnCondition(table, column, o -> {
			EdbDate2 p = EdbTuple.toPeriod(o);
			return p != null && p.isOverlap(period);
		});
	}
	@Override
	public boolean matches(EdbTuple t) {
		if (!table.equals(t.getTable())) return false;
		for (UObject o : t.seek(column))
			if (test.test(o)) return true;
		return false;
	}
}
