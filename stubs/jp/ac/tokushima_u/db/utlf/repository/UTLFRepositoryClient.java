/* Stand-in for the UTLF repository client (written for this project): no server is reached;
   documents are read from a local folder, <dir>/<domain>/<localId>.utlf. */
package jp.ac.tokushima_u.db.utlf.repository;

import java.io.File;
import java.io.IOException;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;

public class UTLFRepositoryClient {
	private final File dir;

	public UTLFRepositoryClient(File dir) { this.dir = dir; }

	/** 文書を取り寄せる。無ければ null。 */
	public UTLF retrieve(UTLFId id) throws IOException, UTLFException {
		File f = new File(new File(dir, id.getDomain()), id.getLocalId() + ".utlf");
		return f.isFile() ? new UTLF(f) : null;
	}
}
