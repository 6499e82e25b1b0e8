/*
 * Copies Scopus counts into each databook. For every databook it looks for
 * organization/<eid>/scopus-for-databook.utlf under the SRC directory. From that file it reads the
 * "Scopus論文" sheet and stores each row's yearly cells in category dictionary 2 under
 * Scopus論文/item/year. An IOException for one databook is printed, and the loop moves on to the
 * next.
 */
import java.io.File;
import java.io.IOException;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.media.USS;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;

class Importer_AP extends EdbDatabook.DOP_Modifier {
  private static final String Scopus_KEY = "Scopus論文";
  @Override
  public boolean doModify() throws UTLFException, IOException {
	String fn = cmdDict.getText("SRC", "");
	return importAP(new File(fn));
  }
  private boolean importAP(File apDir) throws UTLFException, IOException {
	for(OrganizationDatabook databook : getAllDatabooks()) {
	  try {
		File scopusFile = new File(apDir, "organization/"+databook.eid()+"/scopus-for-databook.utlf");
		// Databooks without a file are skipped without any message.
		if (!scopusFile.exists()) { continue; }
		System.err.println("\t"+databook.getNameID()+" : "+databook.eid());
		UTLF scopus = new UTLF(scopusFile);
		if (scopus == null) { continue; }
		importScopus(databook, scopus);
	  }
	  catch(IOException ex) {
		System.err.println(ex);
	  }
	}
	// Returns true even when some files failed to load.
	return true;
  }
  private boolean importScopus(OrganizationDatabook databook, UTLF scopus) throws UTLFException, IOException {
	UDict catDict = databook.getCategoryDict(2);
	USS uss = new USS(scopus);
	for(USS.USheet usheet : uss.getSheetList()) { 
	  // Only the sheet named Scopus_KEY is imported; all other sheets are ignored.
	  if (!Scopus_KEY.equals(usheet.getName())) { continue; }
	  for(USS.URow urow : usheet.getRows()) {
		UObject uo = urow.getValue(usheet, "項目");
		if (uo == null) { continue; }
		// Rows whose "項目" cell is missing or not valid text are skipped, since the item names the
		// destination path.
		if (!TextUtility.textIsValid(uo.getText())) { continue; }
		String item = uo.getText();
		UPath dstPath = new UPath(Scopus_KEY, item);
		for(int year : EdbDatabook.YEAR) {
		  uo = urow.getValue(usheet, ""+year);
		  if (uo == null) { continue; }
		  // Only non-null string cells are stored, and years with no column or no value leave the
		  // dictionary as it was.
		  if (!uo.isString() || uo.isNull()) { continue; }
		  UPath path = new UPath(dstPath, ""+year);
		  catDict.putNodeObject(path, uo);
		}
	  }
	}
	return true;
  }
}
