/*
 * Base for operations run through execute(), sharing an EDB handle, file locations and a command
 * dictionary. The helpers resolve organization databooks from the static tables of
 * OrganizationDatabook and EdbDatabook.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.ac.tokushima_u.db.databook.IDConversion;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbEID;

abstract class DOP {
    EDB edb;
    File basefile;

    File organization_list_file;
    public abstract boolean execute();

    UDict cmdDict;
    String DATA_DIR;
    String PRINT_DIR;
    
    /**
     * Tries the name as given, then its IDConversion form. An error is printed only when both miss
     * and IDConversion does not mark the name void; either way null is returned.
     */
    protected static OrganizationDatabook getDatabook(String name) {
	OrganizationDatabook databook = OrganizationDatabook.ht_all_organization_databook.get(name);
	if(databook == null) {
	    String name2 = IDConversion.organizationConversion(name);
	    if(name2 != null) {
		databook = OrganizationDatabook.ht_all_organization_databook.get(name2);
	    }
	    if(databook == null && !IDConversion.organizationIsVoid(name)) {
		System.err.println("ERROR: cannot found : " + name);
	    }
	}
	return databook;
    }

    protected OrganizationDatabook getDatabook(EdbEID eid) {
	return OrganizationDatabook.getOrganizationDatabookByEID(eid);
    }

    /**
     * Returns a new list, so callers may reorder or change it without touching the shared table.
     */
    protected List<OrganizationDatabook> getAllDatabooks() {
	return new ArrayList<OrganizationDatabook>(OrganizationDatabook.ht_all_organization_databook.values());
    }

    protected List<GroupDatabook> getGroupDatabooks() {
	return new ArrayList<GroupDatabook>(EdbDatabook.groups);
    }
    
    protected UDict getDictionary(String id) {
	return OrganizationDatabook.getDictionary(id);
    }

    protected UDict getDictionaryByNIAD(String niad) {
	return OrganizationDatabook.getDictionaryByNIAD(niad);
    }
    

}
