/* Stand-in for the db.common library's PgRDB (written for this project): PostgreSQL columns, column values
 * and where-clauses. Values travel as PreparedStatement parameters; names must be plain SQL identifiers. */
package jp.ac.tokushima_u.db.common;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class PgRDB {
	private static final Pattern IDENTIFIER = Pattern.compile("[a-z_][a-z0-9_]*");

	/** Throws IllegalArgumentException unless name is a plain lower-case SQL identifier (it is put into SQL text). */
	public static String checkIdentifier(String name) {
		if (name==null || !IDENTIFIER.matcher(name).matches())
			throw new IllegalArgumentException("not a plain SQL identifier: "+name);
		return name;
	}

	public static class Column {
		private final String name;
		private final boolean notNull;
		public Column(String name) {
			this(name, false);
		}
		private Column(String name, boolean notNull) {
			this.name = checkIdentifier(name);
			this.notNull = notNull;
		}
		/** The same column declared NOT NULL (a new object: this one is unchanged). */
		public Column notNull() {
			return new Column(name, true);
		}
		public String getName() {
			return name;
		}
		public boolean isNotNull() {
			return notNull;
		}
		public Value createValue(String value) {
			return new Value(this, value);
		}
		public Condition eq(String value) {
			return new Condition(name+" = ?", value);
		}
	}

	public static class Value {
		public final Column column;
		public final String value;
		public Value(Column column, String value) {
			this.column = column;
			this.value = value;
		}
	}

	/** A piece of SQL with its ? parameters. */
	public static class Condition {
		public final String sql;
		public final List<Object> parameters;
		public Condition(String sql, Object... parameters) {
			this.sql = sql;
			this.parameters = Arrays.asList(parameters);
		}
	}

	/** A where-clause (without the WHERE keyword) and its parameters. */
	public static class Where {
		public final String sql;
		public final List<Object> parameters;
		public Where(Condition c) {
			sql = c.sql;
			parameters = c.parameters;
		}
	}
}
