/* Stand-in for the logistics library's ExtRDBCluster (written for this project): the external database
 * that ExtRDB tables are kept in (here one ExtRDB; the tables run on its connection). */
package jp.ac.tokushima_u.db.logistics;

import java.sql.Connection;

public class ExtRDBCluster<T extends ExtRDB> {
	private final T db;
	public ExtRDBCluster(T db) {
		this.db = db;
	}
	public Connection getConnection() {
		return db.getConnection();
	}
}
