/* Stand-in for the EDB client library's EdbTC (written for this project): helpers on tuple column values. */
package jp.ac.tokushima_u.edb;

import java.util.List;

import jp.ac.tokushima_u.db.utlf.content.UObject;

public class EdbTC {
	/** The first valid EID among the values (as EdbTuple.seek gives them), or EdbEID.NULL. */
	public static EdbEID getFirstValidEID(List<UObject> values) {
		for (UObject o : values) {
			EdbEID e = EdbTuple.toEID(o);
			if (e.isValid()) return e;
		}
		return EdbEID.NULL;
	}
}
