/* Stand-in for the db.databook library's ESValue (written for this project): a person's 7 evaluation-sheet values. */
package jp.ac.tokushima_u.db.databook;

import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.edb.EdbEID;

/** One value per category, read from the record's keys named DatabookConfiguration.NameOfCategories (0 when absent). */
public class ESValue {
	public double[] values = new double[7];

	public ESValue(EdbEID eid, UDict dict) throws UTLFException {
		if (dict != null) for (int c = 0; c < values.length; c++) values[c] = dict.getReal(new UPath(DatabookConfiguration.NameOfCategories[c]), 0);
	}

	public double getValue(int c) {
		return values[c];
	}
}
