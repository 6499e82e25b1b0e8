/*
 * Loads the budget conversion table, then the GENERAL and GASR files for each "source" entry's
 * YEAR. After that, it has the top databook and then every group databook import budgets for
 * EdbDatabook.period.
 */
import java.io.File;
import java.io.IOException;

import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;

class Importer_Budget  extends EdbDatabook.DOP_Modifier {
  @Override
  public boolean doModify() throws UTLFException, IOException {
	Budget.loadConversionTable(edb, new File(DATA_DIR + "/" + cmdDict.getText("conversion", "")));
	for(UDict dict : cmdDict.getObjectList(UDict.class, "source")) {
	  int year = (int)dict.getInteger("YEAR", 0L);
	  // Entries without a YEAR read as 0 and are skipped.
	  if (year == 0) { continue; }
	  System.err.println("Budget: " + year);
	  UObject fileObject = dict.getNodeObject("GENERAL");
	  // A missing file name or a failed load stops the whole import with false, even after earlier
	  // years have loaded.
	  if (fileObject == null) { return false; }
	  if (!Budget.loadGENERAL(edb, year, new File(DATA_DIR + "/" + fileObject.getText()))) { return false; }
	  fileObject = dict.getNodeObject("GASR");
	  if (fileObject == null) { return false; }
	  if (!Budget.loadGASR(edb, year, new File(DATA_DIR + "/" + fileObject.getText()))) { return false; }
	}
	OrganizationDatabook top = getDatabook(EdbDatabook.topEID);
	if (top == null) { return false; }
	top.importBudget(edb, EdbDatabook.period, 0);
	for(GroupDatabook g : getGroupDatabooks()) {
	  // Each group is given this modifier's edb before it imports its budget.
	  g.edb = edb;
	  g.importBudget(edb, EdbDatabook.period, 0);
	}
	Budget.check_used();
	return true;
  }
}
