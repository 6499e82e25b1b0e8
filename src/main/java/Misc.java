/*
 * Small helpers: link text that points to an EDB page by EID, and a forgiving number parser.
 */
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.doc.HTML;

/**
 * 雑多な補助: EDB へのリンクと数値の読み取り。
 */
class Misc {
	/** EDB 上の組織・人物・業績の頁 */
	static final String EDB_URL = "http://edb.example/EID=";

	static EdbDoc.Text createLinkToEDB(EdbEID eid, String label) {
		// A null label falls back to the EID's own text.
		return new EdbDoc.Text(label != null ? label : "" + eid).linkTo(EDB_URL + eid, HTML.Attr.v_target("EDB"));
	}

	static EdbDoc.Container createLinkToEDB3(String pre, EdbEID eid, String label, String post) {
		return EdbDoc.createBlock(null).add(new EdbDoc.Text(pre), createLinkToEDB(eid, label), new EdbDoc.Text(post));
	}

	/** 寛容な数値の読み取り: 空欄や "---" など数でないものは 0。 */
	static double atof(String text) {
		if (!TextUtility.textIsValid(text))
			return 0;
		try {
			// Commas are removed after trimming, so " 1,234.5 " gives 1234.5; text that still
			// fails to parse, such as "---", gives 0 instead of an exception.
			return Double.parseDouble(text.trim().replace(",", ""));
		} catch (NumberFormatException ex) {
			return 0;
		}
	}
}
