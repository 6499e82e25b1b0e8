/* Stand-in for the logistics library's ExtRDB (written for this project): an external PostgreSQL database
 * reached through JDBC, and its tables. A table has text columns plus the bigint age column c_age; every row
 * written carries the source's last-modified time as its age (the rows of one multiple insert get
 * lastModified, lastModified+1, ... so that they stay distinct under an index that pairs a key with age).
 * deleteAndInsert/deleteAndMultipleInsert are buffered until flush(); delete() flushes them, then runs at once.
 * All values go as statement parameters; table and column names are checked plain identifiers. SQL errors are
 * thrown as IllegalStateException (the table operations declare no checked exception). */
package jp.ac.tokushima_u.db.logistics;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jp.ac.tokushima_u.db.common.PgRDB;

public class ExtRDB implements AutoCloseable {
	public static final PgRDB.Column c_age = new PgRDB.Column("age").notNull();

	private final Connection connection;

	/** user and password may be null (then the URL or the server's settings decide). */
	public ExtRDB(String url, String user, String password) throws SQLException {
		connection = DriverManager.getConnection(url, user, password);
	}
	public Connection getConnection() {
		return connection;
	}
	@Override
	public void close() throws SQLException {
		connection.close();
	}

	public static class ExtRDBTable {
		public final String name;
		private final List<PgRDB.Column> columns;
		private ExtRDBCluster<? extends ExtRDB> cluster;
		private final List<Runnable> pending = new ArrayList<>();

		public ExtRDBTable(String name, PgRDB.Column... columns) {
			this.name = PgRDB.checkIdentifier(name);
			this.columns = List.of(columns);
		}

		private Connection connection() {
			if (cluster==null)
				throw new IllegalStateException("ExtRDBTable "+name+": create() was not called");
			return cluster.getConnection();
		}
		private void execute(String sql, List<?> parameters) {
			try (PreparedStatement ps = connection().prepareStatement(sql)) {
				for (int i = 0; i<parameters.size(); i++)
					ps.setObject(i+1, parameters.get(i));
				ps.executeUpdate();
			} catch (SQLException e) {
				throw new IllegalStateException(sql+": "+e.getMessage(), e);
			}
		}

		/** Binds the table to cluster and creates it when it is missing, or anew (dropped first) when renew;
		 * true when it was created. */
		public boolean create(ExtRDBCluster<ExtRDB> cluster, boolean renew) {
			this.cluster = cluster;
			try (PreparedStatement ps = connection().prepareStatement
			     ("SELECT 1 FROM information_schema.tables WHERE table_schema = current_schema() AND table_name = ?")) {
				ps.setString(1, name);
				boolean exists;
				try (ResultSet rs = ps.executeQuery()) {
					exists = rs.next();
				}
				if (exists && !renew)
					return false;
				try (Statement st = connection().createStatement()) {
					if (exists)
						st.executeUpdate("DROP TABLE "+name);
					st.executeUpdate("CREATE TABLE "+name+" ("+Stream.concat(columns.stream().map(c -> c.getName()+" text"+(c.isNotNull() ? " NOT NULL" : "")), Stream.of(c_age.getName()+" bigint NOT NULL")).collect(Collectors.joining(", "))+")");
				}
				return true;
			} catch (SQLException e) {
				throw new IllegalStateException("create "+name+": "+e.getMessage(), e);
			}
		}

		/** Creates the index (named <table>_<columns>_idx) at once and returns its name. */
		public String createIndex(boolean unique, PgRDB.Column... columns) {
			List<String> cols = Stream.of(columns).map(PgRDB.Column::getName).collect(Collectors.toList());
			String index = name+"_"+String.join("_", cols)+"_idx";
			execute("CREATE "+(unique ? "UNIQUE " : "")+"INDEX "+index+" ON "+name+" ("+String.join(", ", cols)+")", List.of());
			return index;
		}
		public String createIndex(PgRDB.Column column, boolean unique) {
			return createIndex(unique, column);
		}
		/** The unique index (over NOT NULL columns) that identifies rows in logical replication. */
		public void setReplicaIdentity(String index) {
			execute("ALTER TABLE "+name+" REPLICA IDENTITY USING INDEX "+PgRDB.checkIdentifier(index), List.of());
		}

		/** Deletes the rows matching where, at once, after the operations buffered before it. */
		public void delete(PgRDB.Where where) {
			flush();
			deleteRows(where);
		}
		private void deleteRows(PgRDB.Where where) {
			execute("DELETE FROM "+name+" WHERE "+where.sql, where.parameters);
		}
		private void insert(long age, List<PgRDB.Value> values) {
			List<Object> parameters = new ArrayList<>();
			StringBuilder cols = new StringBuilder(c_age.getName()), marks = new StringBuilder("?");
			parameters.add(age);
			for (PgRDB.Value v : values) {
				cols.append(", ").append(v.column.getName());
				marks.append(", ?");
				parameters.add(v.value);
			}
			execute("INSERT INTO "+name+" ("+cols+") VALUES ("+marks+")", parameters);
		}

		/** On flush: deletes the rows matching where, then inserts one row of values. */
		public void deleteAndInsert(long lastModified, PgRDB.Where where, List<PgRDB.Value> values) {
			deleteAndMultipleInsert(lastModified, where, List.of(values));
		}
		/** On flush: deletes the rows matching where, then inserts a row per list of values (none when empty). */
		public void deleteAndMultipleInsert(long lastModified, PgRDB.Where where, List<? extends List<PgRDB.Value>> rows) {
			List<List<PgRDB.Value>> copy = new ArrayList<>();
			for (List<PgRDB.Value> row : rows)
				copy.add(List.copyOf(row));
			synchronized (pending) {
				pending.add(() -> {
					deleteRows(where);
					long age = lastModified;
					for (List<PgRDB.Value> row : copy)
						insert(age++, row);
				});
			}
		}

		/** Runs the buffered operations in order, in one transaction. */
		public void flush() {
			List<Runnable> ops;
			synchronized (pending) {
				ops = new ArrayList<>(pending);
				pending.clear();
			}
			if (ops.isEmpty())
				return;
			Connection c = connection();
			try {
				c.setAutoCommit(false);
				try {
					ops.forEach(Runnable::run);
					c.commit();
				} catch (RuntimeException e) {
					c.rollback();
					throw e;
				} finally {
					c.setAutoCommit(true);
				}
			} catch (SQLException e) {
				throw new IllegalStateException("flush "+name+": "+e.getMessage(), e);
			}
		}
	}
}
