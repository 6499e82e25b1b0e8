/*
 * Loads the evaluation sheet files listed under evalsheet, giving them consecutive years from
 * FirstYear, then imports them into the top organization databook and each group databook.
 */
import java.io.File;
import java.io.IOException;

import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UString;

class Importer_EvalSheet extends EdbDatabook.DOP_Modifier {
	
	@Override
	public boolean doModify() throws UTLFException, IOException {
		int year = (int)cmdDict.getInteger("FirstYear",EdbDatabook.YEAR[0]);
		for (UString fn : cmdDict.getNodeObjectList(UString.class,"evalsheet")) {
			// The first file that fails stops the run with false.
			if (!PersonDatabook.initializeEvalSheet(edb,year++,new File(DATA_DIR+"/"+fn.getText()))) return false;
		}
		OrganizationDatabook top = getDatabook(EdbDatabook.topEID);
		if (top == null) return false;
		top.importEvalSheet(edb,EdbDatabook.period,0);
		for (GroupDatabook g : getGroupDatabooks()) {
			g.edb = edb;
			g.importEvalSheet(edb,EdbDatabook.period,0);
		}
		return true;
	}
	
}
