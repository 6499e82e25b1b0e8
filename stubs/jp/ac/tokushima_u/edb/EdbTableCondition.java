/* Stand-in for the EDB client library's EdbTableCondition (written for this project): a query on one table;
   the constructor's conditions are OR-ed, the added ones AND-ed to them. */
package jp.ac.tokushima_u.edb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EdbTableCondition {
	private final String table;
	private final List<EdbCondition> anyOf = new ArrayList<EdbCondition>(), allOf = new ArrayList<EdbCondition>();

	public EdbTableCondition(String table, EdbColumnCondition c) { this(table, new EdbColumnCondition[]{ c }); }
	public EdbTableCondition(String table, EdbColumnCondition[] cs) {
		this.table = table;
		anyOf.addAll(Arrays.asList(cs));
	}
	public void addCondition(EdbCondition c) { allOf.add(c); }
	public void addConditions(EdbCondition[] cs) { allOf.addAll(Arrays.asList(cs)); }
	public boolean matches(EdbTuple t) {
		if (!table.equals(t.getTable())) return false;
		for (EdbCondition c : allOf)
			if (!c.matches(t)) return false;
		if (anyOf.isEmpty()) return true;
		for (EdbCondition c : anyOf)
			if (c.matches(t)) return true;
		return false;
	}
}
