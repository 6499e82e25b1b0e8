/*
 * Loads the files listed under source as GASR data for consecutive years starting at 2008, then
 * imports them into the top organization databook and each group databook.
 */
import java.io.File;
import java.io.IOException;

import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UString;

class Importer_GASR extends EdbDatabook.DOP_Modifier {
	
	@Override
	public boolean doModify() throws UTLFException, IOException {
		int year = 2008;
		for (UString fn : cmdDict.getNodeObjectList(UString.class,"source")) {
			System.err.println("GASR: "+fn.getText());
			// The first file that fails stops the run with false.
			if (!PersonDatabook.initializeGASR(edb,year++,new File(DATA_DIR+"/"+fn.getText()))) return false;
		}
		OrganizationDatabook top = getDatabook(EdbDatabook.topEID);
		if (top == null) return false;
		top.importGASR(edb,EdbDatabook.period,0);
		for (GroupDatabook g : getGroupDatabooks()) {
			g.edb = edb;
			g.importGASR(edb,EdbDatabook.period,0);
		}
		return true;
	}
	
}
