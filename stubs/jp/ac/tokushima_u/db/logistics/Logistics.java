/* Stand-in for the logistics library's Logistics (written for this project): ids made by id handlers, the
 * logger default and the UTLF repository client, which reads the local folder named by the system property
 * utlf.repository [repository] (nothing is fetched from a network). */
package jp.ac.tokushima_u.db.logistics;

import java.io.File;
import java.io.PrintWriter;

import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryClient;

public class Logistics {
	private static final PrintWriter stderr = new PrintWriter(System.err, true);

	/** A UTLF id accepted by an id handler of type T; getLocalId(n) is the part its pattern captured as $n. */
	public static class Id<T> extends UTLFId {
		private final String[] captures;
		public Id(String localId, String domain, String[] captures) {
			super(localId, domain);
			this.captures = captures.clone();
		}
		public String getLocalId(int n) {
			return n>=1 && n<=captures.length ? captures[n-1] : null;
		}
	}

	public static boolean isValid(Id<?> id) {
		return id!=null;
	}

	/** log, or a writer on System.err when it is null. */
	public static PrintWriter validateLogger(PrintWriter log) {
		return log!=null ? log : stderr;
	}

	/** The two flags choose modes of the remote repository service, which is not to be had: both are ignored. */
	public static UTLFRepositoryClient createRepositoryClient(boolean cached, boolean writable) {
		return new UTLFRepositoryClient(new File(System.getProperty("utlf.repository", "repository")));
	}
}
