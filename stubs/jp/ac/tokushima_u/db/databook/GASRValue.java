/* Stand-in for the db.databook library's GASRValue (written for this project): a person's research grant figures. */
package jp.ac.tokushima_u.db.databook;

import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;

/** The ITEMS of one grant record (0 when absent); records of one person are summed with addValues. */
public class GASRValue {
	public static final String[] ITEMS = { "申請件数", "採択件数", "採択金額" };
	public double[] values = new double[ITEMS.length];

	public GASRValue(int eid, UDict dict) throws UTLFException {
		if (dict != null) for (int i = 0; i < ITEMS.length; i++) values[i] = dict.getReal(new UPath(ITEMS[i]), 0);
	}

	/** Adds w times g's values. */
	public void addValues(GASRValue g, double w) {
		for (int i = 0; i < values.length; i++) values[i] += w * g.values[i];
	}
}
