/*
 * Imports a yearly file whose records carry an organization code column and sums each integer
 * field per organization and year. doImportYearly groups the records by code and passes each
 * code's records to store for the organization found by that code. It then gathers the records of
 * every group's codes and stores their sums in the group's dictionary.
 */
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;

/**
 * 大学基本情報 (NIAD-DB) の年度別ファイル: NIAD 組織コードごとの記録の整数項目を合計して取り込む。
 */
class Importer_NIADDB extends EdbDatabook.DOP_ImportYearly {
	/** 組織コードの列名 (設定 NIAD-DB/organization-column) */
	static String NIAD_SOSHIKI_CD;

	@Override
	public boolean doImportYearly(int year, File file) throws UTLFException, IOException {
		UDict codes = UTLFUtil.makeHierarchyDict(file, new UPath(NIAD_SOSHIKI_CD));
		if (codes == null)
			return false;
		for (String code : codes.getKeyList()) {
			// A code that matches no organization is reported and skipped here, but its records
			// still count toward any group that lists the code.
			UDict dict = getDictionaryByNIAD(code);
			if (dict == null) {
				System.err.println("NIAD-DB: cannot find : " + code);
				continue;
			}
			store(dict, codes.getObjectList(UDict.class, code), year);
		}
		for (GroupDatabook g : getGroupDatabooks()) {
			List<UDict> records = new ArrayList<UDict>();
			for (String code : g.collectNIAD())
				records.addAll(codes.getObjectList(UDict.class, code));
			store(getDictionary(g.getNameID()), records, year);
		}
		return true;
	}

	/** 整数項目ごとに合計し、一般/NIAD-DB/<項目>/<年度> に置く。 */
	private void store(UDict dict, List<UDict> records, int year) {
		// Keys are the integer-valued fields other than the code, in first-seen order, and a
		// record lacking a key adds 0. For example, records {a:3} and {a:4,b:1} give a=7 and b=1,
		// each put under the general category at NIAD-DB/key/year.
		List<String> keys = new ArrayList<String>();
		for (UDict r : records)
			for (String k : r.getKeyList()) {
				UObject o = r.getObject(k);
				if (!k.equals(NIAD_SOSHIKI_CD) && o.isInteger() && !keys.contains(k))
					keys.add(k);
			}
		for (String k : keys) {
			int sum = 0;
			for (UDict r : records)
				sum += UTLFUtil.getHierarchyInteger(r, new UPath(k), 0);
			dict.putNodeObject(new UPath(Works.nameOfCategories[Works.CAT_General], "NIAD-DB", k, "" + year), new UInteger(sum));
		}
	}
}
