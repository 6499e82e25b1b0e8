/*
 * Loads yearly budget records from UTLF files into per-year static BudgetSource slots, then sums
 * them per organization or person. loadConversionTable fills the name maps that loadGASR reads, so
 * it must run first. loadGENERAL and loadGASR index records by organization and by person EID, and
 * getBudget and getAmount add the 契約確定額 of matched records into purpose buckets. getBudget removes
 * each BID it matches from a remain list, so check_used, run afterwards, reports the records
 * nobody claimed. addDictionary writes the sums, in thousands, into an output dictionary.
 */
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.databook.IDConversion;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UArray;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbCatalogue;
import jp.ac.tokushima_u.edb.EdbDate2;
import jp.ac.tokushima_u.edb.EdbEID;

public class Budget {
    /**
     * Output category names. The purpose index found through a year's PToPurpose table is an index
     * into this array, so each year's table must list its entries in this same order.
     */
    static final String[] GENERAL_PURPOSEs = new String[]{"物件費", "人件費", "寄附金", "受託研究", "共同研究", "受託事業", "施設整備", "その他"};

    /**
     * Set of one-character purpose codes that map to one general category. Membership is an exact
     * string match against the lower-cased sixth character of 予算詳細.
     */
    static class PToPurpose {
	List<String> tbl;

	PToPurpose(String... values) {
	    tbl = new ArrayList<String>(Arrays.asList(values));
	}

	boolean contains(String purpose) {
	    return tbl.contains(purpose);
	}
    }
    
    // Budget2006
    static PToPurpose[] GeneralBudget2006_5 = {
	new PToPurpose("1","2","3"),	// 物件費
	new PToPurpose("4","5"),	// 人件費
	new PToPurpose("7","8"),	// 寄附金

	new PToPurpose("a","b","c","d"),// 受託研究
	new PToPurpose("e","f","g","h"), // 共同研究
	new PToPurpose("i","j","k","l"), // 受託事業
	new PToPurpose("m", "n"),	// 施設整備
	new PToPurpose("6","o","p","q")	// その他
    };
    // Budget2007
    static PToPurpose[] GeneralBudget2007_5 = {
	new PToPurpose("1","2"),	// 物件費
	new PToPurpose("3"),	// 人件費
	new PToPurpose("7","8"),	// 寄附金

	new PToPurpose("a","b","c","d"),// 受託研究
	new PToPurpose("e","f","g","h"), // 共同研究
	new PToPurpose("i","j","k","l"), // 受託事業
	new PToPurpose("m", "n","o"),	// 施設整備
	new PToPurpose("4","5","6","9","p") // その他
    };
    // Budget2008
    static PToPurpose[] GeneralBudget2008_5 = {
	new PToPurpose("1","2"),	// 物件費
	new PToPurpose("3"),	// 人件費
	new PToPurpose("7","8"),	// 寄附金

	new PToPurpose("a","b","c","d"),// 受託研究
	new PToPurpose("e","f","g","h"), // 共同研究
	new PToPurpose("i","j","k","l"), // 受託事業
	new PToPurpose("m", "n","o","q"),	// 施設整備
	new PToPurpose("4","5","6","9","p") // その他
    };
    // Budget2009
    static PToPurpose[] GeneralBudget2009_5 = {
	new PToPurpose("1","2"),	// 物件費
	new PToPurpose("3"),	// 人件費
	new PToPurpose("7","8"),	// 寄附金

	new PToPurpose("a","b","c","d"),// 受託研究
	new PToPurpose("e","f","g","h"), // 共同研究
	new PToPurpose("i","j","k","l"), // 受託事業
	new PToPurpose("m", "n","o"),	// 施設整備
	new PToPurpose("4","5","6","9","p","q") // その他
    };
    // Budget2010
    static PToPurpose[] GeneralBudget2010_5 = {
    	new PToPurpose("1","2"),	// 物件費
    	new PToPurpose("3"),	// 人件費
    	new PToPurpose("7","8"),	// 寄附金

    	new PToPurpose("a","b","c","d"),// 受託研究
    	new PToPurpose("e","f","g","h"), // 共同研究
    	new PToPurpose("i","j","k","l"), // 受託事業
    	new PToPurpose("m", "n","o"),	// 施設整備
    	new PToPurpose("4","5","6","9","p","q") // その他
        };

    /**
     * Per-year state shared by the static loaders and the instance methods. The org and person
     * dictionaries hold BIDs per key. The remain lists start with every loaded BID and shrink as
     * getBudget claims records.
     */
    static class BudgetSource {
	// General
	PToPurpose[] tbl_purpose;
	UArray generals_budget;
	/**
	 * The same general records keyed by BID text, built after the load loop; getBudget, getAmount
	 * and check_used look records up here.
	 */
	UDict dict_generals_budget;
	UDict dict_generals_org = new UDict();
	List<String> generals_remain = new ArrayList<String>();
	// GASR
	UArray gasr_budget;
	UArray gasr_expense;
	UDict dict_gasr_budget;
	UDict dict_gasr_org = new UDict();
	/**
	 * Keyed by the EID as decimal text; holds the BIDs of GASR records matched to that person.
	 */
	UDict dict_gasr_person = new UDict();
	List<String> gasr_remain = new ArrayList<String>();
    }
    /**
     * Indexed by year minus EdbDatabook.YEAR[0]. The static block below fills every slot with an
     * empty BudgetSource, so the loaders write into it directly. Callers must pass a year inside
     * that span, or the array index is out of range.
     */
    static BudgetSource[] budgetSource = new BudgetSource[EdbDatabook.YEARs];

    // General Budget File
    static boolean loadGENERAL(EDB edb, int year, File file) {
	int y = year - EdbDatabook.YEAR[0];
	try {
	    PToPurpose[] tbl_purpose = null;
	    // Years 2006 to 2010 each select their own code table. Any other year is logged and
	    // returns false before the file is read, which leaves the slot untouched.
	    switch(year) {
	    case 2006:
		tbl_purpose = GeneralBudget2006_5;
		break;
	    case 2007:
		tbl_purpose = GeneralBudget2007_5;
		break;
	    case 2008:
		tbl_purpose = GeneralBudget2008_5;
		break;
	    case 2009:
		tbl_purpose = GeneralBudget2009_5;
		break;
	    case 2010:
		tbl_purpose = GeneralBudget2010_5;
		break;
	    default:
		System.err.println("loadGENERAL: out of range : " + year);
		return false;
	    }
	    budgetSource[y].tbl_purpose = tbl_purpose;
	    UTLF budget = new UTLF(file);
	    budgetSource[y].generals_budget = new UArray(budget.getObjectList());
	    for(UObject uo : budgetSource[y].generals_budget) {
		if(!uo.isDict()) continue;
		UDict dict = uo.asDict();
		// Records are grouped by the name of the bearing department. A record without 負担部門/名称 is
		// logged and left out of dict_generals_org, but if it has a BID it still enters
		// generals_remain below.
		UObject org = dict.getNodeObject(new UPath("負担部門", "名称"));
		if(org == null) {
		    System.err.println("負担部門(" + dict.getText(new UPath("負担部門"), null) + ") is not found.");
		    continue;
		}
		String oname = org.getText();
		// When IDConversion gives a valid id, the id becomes the key, so getBudget must be called
		// with the same converted id.
		String id = IDConversion.organizationConversion(oname);
		if(TextUtility.textIsValid(id)) {
		    oname = id;
		}
		UObject bid = dict.getNodeObject("BID");
		if(org == null || bid == null) {
		    System.err.println("loadGENERAL: " + (bid != null ? bid.getText() : "null") + " : " + (org != null ? org.getText() : "null"));
		    continue;
		}
		// BIDs build up under the organization key; getBudget expects to read them back as an
		// array.
		budgetSource[y].dict_generals_org.addNodeObject(oname, bid);
	    }
	    // Builds the BID-keyed lookup only after the first pass, from the whole record list.
	    budgetSource[y].dict_generals_budget = budgetSource[y].generals_budget.enDict(new UPath("BID"));
	    for(UObject uo : budgetSource[y].generals_budget) {
		if(!uo.isDict()) continue;
		UDict dict = uo.asDict();
		// Records without a BID are skipped, as in the loop above.
		UObject bid = dict.getNodeObject("BID");
		if(bid == null) continue;
		budgetSource[y].generals_remain.add(bid.getText());
	    }
	    return true;
	}
	catch(UTLFException ex) {
	    System.err.println(ex);
	}
	catch(IOException ex) {
	    System.err.println(ex);
	}
	return false;
    }

    // GASR research conversion
    static Map<String, String> ht_gasr_name_to_name = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Maps a researcher name or alias to an EID. loadGASR also caches here the names it resolves
     * by catalogue search.
     */
    static Map<String, Integer> ht_gasr_name_to_eid = Collections.synchronizedMap(new HashMap<String, Integer>());
    /**
     * Maps a researcher name, sometimes suffixed with /year, to an organization name.
     */
    static Map<String, String> ht_gasr_name_to_oname = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Must run before loadGASR, which reads these three maps. In each NAME-NAME entry, the
     * canonical name and each valid alias map to the EID when EDB.EIDisValid accepts it, and each
     * alias maps to the canonical name. When a NAME-ORGANIZATION entry lists several 組織 values,
     * the last valid one wins, because each put replaces the one before.
     */
    static void loadConversionTable(EDB edb, File file) throws UTLFException,IOException {
	UTLF u = new UTLF(file);
	if(u == null) {
	    System.err.println("Budget : conversion table (" + file + ") is not found!");
	    return;
	}
	UDict dict = u.getContentDict();
	if(dict == null) return;
	for(UDict pdict : dict.getObjectList(UDict.class, "NAME-NAME")) {
	    String name = pdict.getText("研究者", null);
	    if(name == null) continue;
	    // A missing EID defaults to 0; only values that EIDisValid accepts are stored.
	    int eid = (int)pdict.getInteger("EID", 0);
	    if(EDB.EIDisValid(eid)) {
		ht_gasr_name_to_eid.put(name, eid);
	    }
	    for(UString uoo : pdict.getNodeObjectList(UString.class, "別名")) {
		String alias = uoo.getText();
		if(TextUtility.textIsValid(alias)) {
		    ht_gasr_name_to_name.put(alias, name);
		    if(EDB.EIDisValid(eid)) {
			ht_gasr_name_to_eid.put(alias, eid);
		    }
		}
	    }
	}
	for(UDict pdict : dict.getObjectList(UDict.class, "NAME-ORGANIZATION")) {
	    String name = pdict.getText("研究者", null);
	    if(name == null) continue;
	    for(UString uoo : pdict.getNodeObjectList(UString.class, "組織")) {
		String oname = uoo.getText();
		if(TextUtility.textIsValid(oname)) {
		    ht_gasr_name_to_oname.put(name, oname);
		}
	    }
	}
    }

    /**
     * Loads one year's grant records and files each record's rewritten BID under either an
     * organization or a person EID. The organization map is checked first, so a researcher found
     * there is never looked up as a person.
     */
    static boolean loadGASR(EDB edb, int year, File file) {
	int y = year - EdbDatabook.YEAR[0];
	try {
	    UTLF budget = new UTLF(file);
	    budgetSource[y].gasr_budget = new UArray(budget.getObjectList());
	    for(UObject uo : budgetSource[y].gasr_budget) {
		if(!uo.isDict()) continue;
		UDict dict = uo.asDict();
		UObject o = dict.getNodeObject("BID");
		if(o == null) continue;
		// Rewrites the BID into a qualified utlf form and stores it back into the record. The BID
		// index built later and the org and person maps then all hold the same text.
		UString bid = new UString("utlf:BID=" + o.getText() + "/" + "fa.budget.example");
		dict.putNodeObject("BID", bid);
		UPath path = new UPath("予算科目", "研究者");
		o = dict.getNodeObject(path);
		if(o == null) {
		    System.err.println("loadGASR: not found :" + path);
		    continue;
		}
		String name0 = o.getText();
		// The plain name is tried first, then a year-specific key such as name/2009, so one
		// researcher can map to a different organization each year.
		String oname = ht_gasr_name_to_oname.get(name0);
		if(oname == null) {
		    oname = ht_gasr_name_to_oname.get(name0 + "/" + year);
		}
		if(oname != null) {
		    String on = IDConversion.organizationConversion(oname);
		    // Unlike loadGENERAL, this keeps any non-null converted id.
		    if(on != null) oname = on;
		    budgetSource[y].dict_gasr_org.addNodeObject(oname, bid);
		}
		else {
		    // Strips parenthesised suffixes, including an unclosed trailing one; for example "A
		    // B(x)" becomes "A B". If the alias table has an entry for the raw name, that entry
		    // overrides the result.
		    String name = name0.replaceAll("\\(.*\\)", "").replaceAll("\\(.*$","");
		    String n = ht_gasr_name_to_name.get(name0);
		    if(n != null) name = n;
		    int eid = 0;
		    // The EID map is looked up by the raw name, so an entry from the conversion table
		    // skips the catalogue search.
		    Integer ieid = ht_gasr_name_to_eid.get(name0);
		    if(ieid != null) {
			eid = ieid;
		    }
		    else {
			// Searches for persons whose CAP matches the name, with each whitespace character
			// turned into a regex dot. The first search is anchored at both ends; if it finds
			// nothing, the second is anchored only at the start. Exactly one hit is accepted and
			// cached; several hits or none are logged and leave eid at 0.
			EdbCatalogue ca = edb.egLook("person.{@.CAP~\"^" + name.replaceAll("\\s", ".") + "$\"}");
			if(ca.size() == 0) {
			    ca = edb.egLook("person.{@.CAP~\"^" + name.replaceAll("\\s", ".") + "\"}");
			}
			if(ca.size() == 1) {
			    eid = ca.eid(0).get();
			    ht_gasr_name_to_eid.put(name, eid);
			}
			else if(ca.size() > 1) {
			    System.err.print("\t" + name0 + "(" + ca.size() + ") : ");
			    System.err.print("duplicate");
			    System.err.println();
			}
			else {
			    System.err.print("\t" + name0 + "(" + name + ") : ");
			    System.err.print("Not found");
			    System.err.println();
			}
		    }
		    // A record whose person could not be resolved is indexed nowhere, so it stays in
		    // gasr_remain and check_used reports it.
		    if(eid != 0) {
			budgetSource[y].dict_gasr_person.addNodeObject("" + eid, bid);
		    }
		}
	    }
	    // Built after the BID rewrite, so its keys are the qualified forms held by the org and
	    // person maps.
	    budgetSource[y].dict_gasr_budget = budgetSource[y].gasr_budget.enDict(new UPath("BID"));
	    for(UObject uo : budgetSource[y].gasr_budget) {
		if(!uo.isDict()) continue;
		UDict dict = uo.asDict();
		UObject bid = dict.getNodeObject("BID");
		if(bid == null) continue;
		budgetSource[y].gasr_remain.add(bid.getText());
	    }
	    return true;
	}
	catch(UTLFException ex) {
	    System.err.println(ex);
	}
	catch(IOException ex) {
	    System.err.println(ex);
	}
	return false;
    }

    /**
     * BIDs counted by this instance, kept free of duplicates so that merging with add never counts
     * a record twice.
     */
    List<String> l_general_budgets = new ArrayList<String>();
    List<String> l_gasr_budgets = new ArrayList<String>();
    /**
     * Sums of 契約確定額 per GENERAL_PURPOSEs index.
     */
    long[] general_purposes = new long[GENERAL_PURPOSEs.length];
    long gasr_total = 0;
    /**
     * Index 0 collects 物品費 and 設備備品費 records and index 1 all others; only getAmount fills it.
     */
    long[] gasr_purposes = new long[2];
    
    static {
	// Runs at class initialisation, so every year slot exists before any loader or getBudget
	// indexes it.
	for(int i = 0; i < budgetSource.length; ++i) {
	    budgetSource[i] = new BudgetSource();
	}
    }

    // ignore organization
    static List<String> ignore_orgs;
    static {
	// Organization names left out of check_used's report on unused general records.
	ignore_orgs = new ArrayList<String>(Arrays.asList(new String[]{
		    "徳島大学|事務局",
		    "徳島大学|学務部",
		    "徳島大学|研究連携推進機構",
		}));
    }

    // ignore person
    static List<String> ignore_persons;
    static {
	// Entries take the name/year form that check_used builds; GASR records that match are not
	// reported.
	ignore_persons = new ArrayList<String>(Arrays.asList(new String[]{
	    "山田太郎(甲班)/2009",
	    "山田太郎(乙班)/2009",
	}));
    }

    /**
     * Builds a Budget for organization id and year from the loaded indexes. General records filed
     * under id are collected and their amounts are summed per purpose at once. GASR records are
     * collected from the organization index and from the person index of each ca_person member
     * whose period overlaps the fiscal year, and are then summed into gasr_total. Each matched BID
     * leaves the year's remain list, which check_used relies on.
     */
    static Budget getBudget(int year, String id, EdbCatalogue ca_person) {
	Budget budget = new Budget();
	int y = year - EdbDatabook.YEAR[0];
	// General Budget
	if(budgetSource[y].generals_budget != null && budgetSource[y].dict_generals_org != null) {
	    UObject a_budgets = budgetSource[y].dict_generals_org.getObject(id);
	    if(a_budgets != null && a_budgets.isArray()) {
		if(a_budgets.asArray().size() != 0) {
		    try {
			for(UObject bid : a_budgets.asArray()) {
			    String bids = bid.getText();
			    UObject uo = budgetSource[y].dict_generals_budget.getObject(bids);
			    if(uo != null && uo.isDict()) {
				budgetSource[y].generals_remain.remove(bids);
				if(!budget.l_general_budgets.contains(bids)) {
				    budget.l_general_budgets.add(bids);
				}
				UDict dict = uo.asDict();
				UObject o = dict.getNodeObject("予算詳細");
				if(o == null) continue;
				String n = o.getText();
				// the purpose code is the sixth character of 予算詳細
				String p = n.substring(5,6).toLowerCase();
				// idx counts the tables tried before a match. If no table holds the code, it ends
				// at the table length, eight, and the amount is dropped. Example: code "3" in 2007
				// matches the second table, so idx is 1, 人件費.
				int idx = 0;
				for(PToPurpose ptop : budgetSource[y].tbl_purpose) {
				    if(ptop.contains(p)) break;
				    ++idx;
				}
				if(idx < GENERAL_PURPOSEs.length) {
				    // A missing 契約確定額 counts as 0.
				    budget.general_purposes[idx] += dict.getInteger("契約確定額", 0);
				}
			    }
			}
		    }
		    catch(UTLFException ex) {
			System.err.println(ex);
		    }
		}
	    }
	}
	// GASR
	if(budgetSource[y].gasr_budget != null) {
	    List<UString> a_budgets = budgetSource[y].dict_gasr_org.getObjectList(UString.class, id);
	    for(UObject o : a_budgets) {
		String bid = o.getText();
		UObject uo = budgetSource[y].dict_gasr_budget.getObject(bid);
		if(uo != null && uo.isDict()) {
		    budgetSource[y].gasr_remain.remove(bid);
		    if(!budget.l_gasr_budgets.contains(bid)) {
			budget.l_gasr_budgets.add(bid);
		    }
		}
        }
	    // ca_person entries are cast to PersonDatabook. Only people whose period overlaps the
	    // given fiscal year add their grants.
	    for(EdbEID eid : ca_person.eidList()) {
		PersonDatabook pe = (PersonDatabook)ca_person.lookup(eid);
		if(!pe.period.isOverlap(EdbDate2.createFiscalYear(year))) continue;
		a_budgets = budgetSource[y].dict_gasr_person.getObjectList(UString.class, "" + eid);
		for(UObject o : a_budgets) {
		    String bid = o.getText();
		    UObject uo = budgetSource[y].dict_gasr_budget.getObject(bid);
		    if(uo != null && uo.isDict()) {
			budgetSource[y].gasr_remain.remove(bid);
			if(!budget.l_gasr_budgets.contains(bid)) {
			    budget.l_gasr_budgets.add(bid);
			}
		    }
		}
	    }
	    // The sum runs over the merged list after both sources, so a BID reached through both the
	    // organization and a person is counted once.
	    try {
		for(String bid : budget.l_gasr_budgets) {
		    UObject uo = budgetSource[y].dict_gasr_budget.getObject(bid);
		    if(uo != null && uo.isDict()) {
			UDict dict = uo.asDict();
			budget.gasr_total += dict.getInteger("契約確定額", 0);
		    }
		}
	    }
	    catch(UTLFException ex) {
		System.err.println(ex);
	    }
	}
	return budget;
    }

    /**
     * Writes the amount divided by 1000, so 1234567 is passed to textFromReal as 1234.567. An
     * amount of exactly zero becomes "---".
     */
    private void putMonetary(UDict dict, UPath p, long v) {
	String s = (v == 0) ? "---" : TextUtility.textFromReal(0, v/1000.0);
	dict.putNodeObject(p, new UString(s));
    }
    
    /**
     * Writes each category sum under 財務/category/year and the external total and its two split
     * sums under 外部資金, all through putMonetary.
     */
    void addDictionary(UDict dict, String id, int year) {
	String yString = "" + year;
	for(int idx = 0; idx < GENERAL_PURPOSEs.length; ++idx) {
	    UPath dst = new UPath("財務");
	    if(GENERAL_PURPOSEs[idx] != null) {
		dst = new UPath(dst, GENERAL_PURPOSEs[idx]);
	    }
	    dst = new UPath(dst, yString);
	    putMonetary(dict, dst, general_purposes[idx]);
	}
	UPath dst = new UPath("外部資金", yString);
	putMonetary(dict, dst, gasr_total);
	dst = new UPath("外部資金", "物品費", yString);
	putMonetary(dict, dst, gasr_purposes[0]);
	dst = new UPath("外部資金", "その他", yString);
	putMonetary(dict, dst, gasr_purposes[1]);
    }
    
    /**
     * Merges only the BID lists, without duplicates. Amounts are not merged, so getAmount must run
     * on the merged instance to fill its sums.
     */
    void add(Budget b) {
	for(String bid : b.l_general_budgets) {
	    if(!l_general_budgets.contains(bid)) l_general_budgets.add(bid);
	}
	for(String bid : b.l_gasr_budgets) {
	    if(!l_gasr_budgets.contains(bid)) l_gasr_budgets.add(bid);
	}
    }
    
    /**
     * Adds sums from this instance's BID lists onto whatever the fields already hold. General
     * records are bucketed by the same sixth-character code lookup as getBudget; a code found in
     * no table is logged and skipped. Each GASR amount goes into gasr_total and into one of the
     * two gasr_purposes buckets, chosen by 予算詳細/名称.
     */
    void getAmount(int year, String id) {
	int y = year - EdbDatabook.YEAR[0];
	// General
	try {
	    for(String bid : l_general_budgets) {
		UObject uo = budgetSource[y].dict_generals_budget.getObject(bid);
		if(uo != null && uo.isDict()) {
		    UDict dict = uo.asDict();
		    UObject o = dict.getNodeObject("予算詳細");
		    if(o == null) {
			System.err.println("not found : 予算詳細 : " + bid);
			continue;
		    }
		    String n = o.getText();
		    // the purpose code is the sixth character of 予算詳細
		    String p = n.substring(5,6).toLowerCase();
		    int idx = 0;
		    for(PToPurpose ptop : budgetSource[y].tbl_purpose) {
			if(ptop.contains(p)) break;
			++idx;
		    }
		    if(idx >= GENERAL_PURPOSEs.length) {
			System.err.println("not found : " + n);
			continue;
		    }
		    general_purposes[idx] += dict.getInteger("契約確定額", 0);
		}
		else {
		    System.err.println("not found : " + bid);
		}
	    }
	}
	catch(UTLFException ex) {
	    System.err.println(ex);
	}
	// 外部資金
	try {
	    for(String bid : l_gasr_budgets) {
		UObject uo = budgetSource[y].dict_gasr_budget.getObject(bid);
		if(uo != null && uo.isDict()) {
		    UDict dict = uo.asDict();
		    // The amount is added to the total before the 名称 check, so a record without 名称 still
		    // counts in gasr_total but in neither split bucket.
		    long m = dict.getInteger("契約確定額", 0);
		    gasr_total += m;

		    UObject o = dict.getNodeObject(new UPath("予算詳細", "名称"));
		    if(o == null) {
			System.err.println("not found : 予算詳細 : " + bid);
			continue;
		    }
		    String n = o.getText();
		    if("物品費".equals(n) || "設備備品費".equals(n)) {
			gasr_purposes[0] += m;
		    }
		    else {
			gasr_purposes[1] += m;
		    }
		}
		else {
		    System.err.println("not found : " + bid);
		}
	    }
	}
	catch(UTLFException ex) {
	    System.err.println(ex);
	}
	// Logs the id, the GASR total and the number of GASR records.
	System.err.print("\t" + id);
	System.err.print(":" + gasr_total);
	System.err.print(":(" + l_gasr_budgets.size() + ")");
	System.err.println();
    }

    /**
     * Run after all getBudget calls. Prints each general BID still in a remain list unless its
     * department is in ignore_orgs. Prints each remaining GASR BID unless its researcher/year is
     * in ignore_persons. GASR records without a researcher are passed over silently.
     */
    static void check_used() {
	for(int y = 0; y < EdbDatabook.YEARs; ++y) {
	    for(String s : budgetSource[y].generals_remain) {
		UObject o = budgetSource[y].dict_generals_budget.getObject(s);
		String org = o.asDict().getText(new UPath("負担部門", "名称"), "(null)");
		if(org != null && ignore_orgs.contains(org)) continue;
		System.err.println("Budget : not used :" + EdbDatabook.YEAR[y] + " : " + s);
		if(o != null && o.isDict()) System.err.println("\tNOT USED: " + o.asDict().getText(new UPath("負担部門", "名称"), "(null)"));
	    }
	    for(String s : budgetSource[y].gasr_remain) {
		UPath path = new UPath("予算科目", "研究者");
		UObject uo = budgetSource[y].dict_gasr_budget.getObject(s);
		if(uo != null && uo.isDict()) {
		    UObject o = uo.asDict().getNodeObject(path);
		    if(o == null) continue;
		    String name0 = o.getText();
		    if(name0 != null) {
			if(ignore_persons.contains(name0 + "/" + EdbDatabook.YEAR[y])) continue;
			System.err.println("GASR : not used :" + EdbDatabook.YEAR[y] + " : " + s);
			System.err.println("\tNOT USED: " + name0 + "/" + EdbDatabook.YEAR[y]);
		    }
		}
	    }
	}
    }

}
