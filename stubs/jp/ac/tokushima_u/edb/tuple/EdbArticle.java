/* Stand-in for the EDB client library's EdbArticle (written for this project): an article tuple with
   "@.kind" and "@.category" (EIDs) and "@.student" ("学部" / "大学院": the student authors' scholar class). */
package jp.ac.tokushima_u.edb.tuple;

import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbTC;
import jp.ac.tokushima_u.edb.EdbTuple;

public class EdbArticle extends EdbTuple {
	public EdbArticle(UDict dict) { super(dict); }
	public EdbEID getKind() { return EdbTC.getFirstValidEID(seek("@.kind")); }
	public EdbEID getCategory() { return EdbTC.getFirstValidEID(seek("@.category")); }
	public boolean scholarClassIsBachelorStudent() { return hasStudent("学部"); }
	public boolean scholarClassIsGraduateSchoolStudent() { return hasStudent("大学院"); }
	private boolean hasStudent(String scholarClass) {
		for (UObject o : seek("@.student"))
			if (scholarClass.equals(o.getText())) return true;
		return false;
	}
}
