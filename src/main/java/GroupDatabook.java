/*
 * Databook for a composite group whose members are organization EIDs added with add rather than a
 * single organization. makeHierarchy builds a root Hierarchy with no organization and adds a child
 * for each member that edb resolves. It then recurses into each child, merges that child's persons
 * into the root and stores the result in the dictionary. printSummary and printDetailInHTML
 * recompute the student counts before printing. getChildrenDatabook maps members to their existing
 * databooks, and collectNIAD gathers their niad ids.
 */
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbCatalogue;
import jp.ac.tokushima_u.edb.EdbDate;
import jp.ac.tokushima_u.edb.EdbDate2;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.tuple.EdbOrganization;
import jp.ac.tokushima_u.edb.works.WorksPage;

public class GroupDatabook extends OrganizationDatabook {
  List<EdbEID> l_children_eid = new ArrayList<EdbEID>();
  String name;
  String idname;
  @Override
  boolean isGroup() { return true; }
  GroupDatabook(EDB ec) {
	super(ec);
	// A fresh YearValue is allocated for every index of yearValues before any values are written.
	for(int y=0;y<YEARs;y++) { yearValues[y]=new OrganizationDatabook.YearValue(); }
  }
  GroupDatabook(EDB ec, String n) {
	super(ec);
	for(int y=0;y<YEARs;y++) { yearValues[y]=new OrganizationDatabook.YearValue(); }
	name = n;
	idname = "徳島大学|(複合組織)" + name;
	caption = "Group: " + name;
	// The period runs from month 4 of the first YEAR to month 3 of the year after the last YEAR.
	period = new EdbDate2(new EdbDate(EdbDatabook.YEAR[0], 4, 0), new EdbDate(EdbDatabook.YEAR[YEARs-1]+1, 3, 99));
  }
  void add(int eid) { l_children_eid.add(new EdbEID(eid)); }
  /**
   * This lookup uses List.contains, so it matches on EdbEID.equals and scans the whole list.
   */
  boolean contains(int eid) { return l_children_eid.contains(new EdbEID(eid)); }
  static GroupDatabook getGroupDatabook(String id) {
	// The cast throws if the id maps to a databook that is not a GroupDatabook.
	return (GroupDatabook)ht_listing_organization.get(id);
  }
  void makeHierarchy(EdbDate2 p, int layer) {
	// The evaluated flag makes this run once; a later call with another period does nothing.
	if (evaluated) { return; }
	evaluated = true;
	ca_rperson = new EdbCatalogue();
	ca_aperson = new EdbCatalogue();
	Hierarchy hier = Hierarchy.create(edb, null, p);
	hier.period = p.duplicate();
	System.err.println("makeHierarchy: " + this + " (" + caption + ")" + "(" + period.getDateFrom()+ "〜" + period.getDateTo() + ")");
	for(EdbEID e : l_children_eid) {
	  EdbOrganization co = edb.getOrganization(e);
	  // Members that edb cannot resolve are skipped silently.
	  if (co == null) { continue; }
	  hier.ca_children.add(co.eid(), Hierarchy.create(edb, co, p));
	}
	// Each child's hierarchy is built first so that mergePerson copies its complete person set
	// into the root.
	for(EdbEID e : hier.ca_children.eidList()) {
	  Hierarchy h = (Hierarchy)hier.ca_children.lookup(e);
	  makeHierarchy(h, layer+1);
	  hier.mergePerson(h);
	}
	appendHierarchyToDictionary(hier, this);
  }
  @Override
  void printSummary(WorksPage page, OrganizationDatabook[] parents, int layer) {
	// Student counts are refreshed for all YEARs, not just the printed ones, before the summary is
	// printed.
	for(int y = 0; y < YEARs; y++) { yearValues[y].numberOfStudents = getNumberOfStudents(y); }
	printHeader(page, getID(), layer, "集計");
	printSummaryBody(page, parents, layer);
	printTrailer(page, layer);
  }
  @Override
  void printDetailInHTML() throws FileNotFoundException {
	// One HTML page is written per print year, labelled by EdbDatabook.YEAR[y]; if a page fails to
	// open, that year is skipped.
	for(int y = 0; y < PrintYEARs; y++) {
	  String yString=""+EdbDatabook.YEAR[y];
	  WorksPage page=new WorksPage(edb, getDirectory(), 2, yString);
	  if (!page.open(caption + " (" + yString + "年度)", WorksPage.F_HTML)) { continue; }
	  page.clearEOI();
	  page.htmlPuts("\t<div id=\"container\">\n");
	  page.print(WorksPage.F_HTML, createHTMLHeader(page, caption + " (" + yString + "年度)", null));
	  page.htmlPuts("\t\t<div class=\"contents\">\n");
	  yearValues[y].numberOfStudents = getNumberOfStudents(y);
	  printDetailBodyInHTML(page, y);
	  page.htmlPuts("\t\t</div>\n");
	  page.print(WorksPage.F_HTML, createHTMLFooter(page));
	  page.htmlPuts("\t</div>\n");
	  page.close();
	}
  }
  List<OrganizationDatabook> getChildrenDatabook() {
	List<OrganizationDatabook> list = new ArrayList<OrganizationDatabook>();
	for(EdbEID e : l_children_eid) {
	  OrganizationDatabook child = (OrganizationDatabook)OrganizationDatabook.ca_all_organization_databook.lookup(e);
	  // Members with no registered databook are left out of the list.
	  if (child == null) { continue; }
	  list.add(child);
	}
	return list;
  }
  Set<String> collectNIAD() {
	Set<String> ids = new HashSet<String>();
	for(OrganizationDatabook databook : this.getChildrenDatabook()) {
	  String id = databook.listing.niad;
	  // Invalid ids are dropped, and the Set keeps each niad once even when several members share
	  // it.
	  if (!TextUtility.textIsValid(id)) { continue; }
	  ids.add(id);
	}
	return ids;
  }
}
