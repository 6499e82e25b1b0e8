/* Stand-in for the EDB client library's EdbOrganization (written for this project): an organization tuple with
   "@.name", "@.parent" (EID) and "@.period". */
package jp.ac.tokushima_u.edb.tuple;

import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.edb.EdbDate2;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbTC;
import jp.ac.tokushima_u.edb.EdbTuple;

public class EdbOrganization extends EdbTuple {
	public EdbOrganization(UDict dict) { super(dict); }
	public EdbEID getParent() { return EdbTC.getFirstValidEID(seek("@.parent")); }
	/** The period of existence; open at a missing end (or both when absent). */
	public EdbDate2 getPeriod() {
		EdbDate2 p = seek("@.period").isEmpty() ? null : toPeriod(seek("@.period").get(0));
		return p == null ? new EdbDate2(0, 99999999) : p;
	}
}
