/*
 * Keeps one dictionary per organization, keyed first by category name, and a static registry of
 * every organization and group built from the listing file. initialize fills the registry and can
 * load saved dictionaries. makeHierarchy walks the EDB organization tree, merges members upward
 * and records them under the hierarchy key, and loadHierarchy later rebuilds children and member
 * catalogues from that record once per instance. The evaluate and import methods recurse into
 * children before aggregating member values into category dictionaries; process adds group totals,
 * terminate saves every dictionary, and the print and export methods render them as pages, graphs
 * and spreadsheets.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.databook.GASRValue;
import jp.ac.tokushima_u.db.media.USS;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReal;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbCatalogue;
import jp.ac.tokushima_u.edb.EdbDate2;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbTuple;
import jp.ac.tokushima_u.edb.doc.HTML;
import jp.ac.tokushima_u.edb.tuple.EdbOrganization;
import jp.ac.tokushima_u.edb.tuple.EdbPerson;
import jp.ac.tokushima_u.edb.works.WorksPage;

/**
 * 組織ごとのデータブック。組織一覧から作られ、カテゴリ名を最上位の鍵とする辞書を一つ持つ。
 * 全組織 (グループを含む) の登録簿も兼ねる。
 */
public class OrganizationDatabook extends Databook {

	//-------------------------------------------------------------------------
	//-- 組織一覧の項目 -------------------------------------------------------
	//-------------------------------------------------------------------------

	/** 組織一覧の一項目: 名称ID, EID, NIAD組織コード (見出し・属性・期間は caption, attribute, period) */
	static class Listing {
		/**
		 * Name ID used as the registry key; listing entries without an ID are skipped by
		 * initialize.
		 */
		String id;
		/**
		 * A NULL EID keeps the organization out of the EID catalogue and leaves it without an EDB
		 * subject.
		 */
		EdbEID eid = EdbEID.NULL;
		String niad = "";
	}
	Listing listing = new Listing();

	/** 年度ごとの集計値 */
	static class YearValue {
		static class Teacher {
			double personMonthes = 0;
		}
		Teacher aTeacher = new Teacher();
		long numberOfStudents = 0;
	}
	/**
	 * One slot per YEAR index; the constructor fills every slot, so evaluate writes into them
	 * without null checks.
	 */
	YearValue[] yearValues = new YearValue[YEARs];

	/** 本務者・所属者 (EID → PersonDatabook) */
	EdbCatalogue ca_rperson = new EdbCatalogue();
	/**
	 * Both catalogues are replaced by appendHierarchyToDictionary or loadHierarchy, not filled in
	 * place.
	 */
	EdbCatalogue ca_aperson = new EdbCatalogue();
	List<OrganizationDatabook> l_children = new ArrayList<OrganizationDatabook>();
	/**
	 * evaluated, together with a non-null budgets, makes evaluate and importBudget do their work
	 * once even when an organization is reached again.
	 */
	boolean evaluated = false;
	private boolean hierarchyLoaded = false;
	private Budget[] budgets = null;

	/** カテゴリ名を鍵とする辞書 */
	UDict dictionary = new UDict();

	OrganizationDatabook(EDB edb) {
		super(edb, null);
		for (int y = 0; y < YEARs; y++)
			yearValues[y] = new YearValue();
	}

	@Override
	String getID() { return getNameID(); }
	String getNameID() { return listing.id; }
	EdbEID eid() { return listing.eid; }
	boolean isGroup() { return false; }
	/** 出力先のフォルダ (PRINT_DIR からの相対, 名称IDをファイル名に使える形にしたもの) */
	String getDirectory() { return "organization/" + getNameID().replaceAll("[|/\\\\:*?\"<>\\s]", "_"); }

	UDict getCategoryDict(int c) { return UTLFUtil.makeDict(dictionary, Works.nameOfCategories[c]); }

	/** 組織の存続期間が PrintYEAR[y] 年度と重なるときに限り値を示す (y は印字用年度の番号: GraphPath, printList)。 */
	boolean isAvailable(int c, UPath path, int y) {
		// Only the period decides; c and path do not change the result, and a null period shows
		// every year.
		return period == null || period.isOverlap(EdbDate2.createFiscalYear(EdbDatabook.PrintYEAR[y]));
	}

	/** 学校基本調査の在学者数 (男+女) */
	long getNumberOfStudents(int y) {
		UDict dict = getCategoryDict(Works.CAT_Education);
		String ys = "" + EdbDatabook.YEAR[y];
		// A missing count defaults to 0, so a year that records only one sex still yields that
		// sex's total.
		return UTLFUtil.getHierarchyInteger(dict, new UPath("学校基本調査", "在学者", "男", ys), 0)
			+ UTLFUtil.getHierarchyInteger(dict, new UPath("学校基本調査", "在学者", "女", ys), 0);
	}

	//-------------------------------------------------------------------------
	//-- 登録簿 ---------------------------------------------------------------
	//-------------------------------------------------------------------------

	static Map<String, OrganizationDatabook> ht_all_organization_databook = new HashMap<String, OrganizationDatabook>();
	/**
	 * Insertion-ordered, so iteration follows the listing file and then the groups.
	 */
	static Map<String, OrganizationDatabook> ht_listing_organization = new LinkedHashMap<String, OrganizationDatabook>();
	static EdbCatalogue ca_all_organization_databook = new EdbCatalogue();
	static List<OrganizationDatabook> l_all_databook = new ArrayList<OrganizationDatabook>();

	static OrganizationDatabook getOrganizationDatabookByEID(EdbEID eid) {
		// Only organizations registered with a valid EID can be found this way.
		return (OrganizationDatabook)ca_all_organization_databook.lookup(eid);
	}
	static UDict getDictionary(String id) {
		OrganizationDatabook db = ht_all_organization_databook.get(id);
		return db == null ? null : db.dictionary;
	}
	static UDict getDictionaryByNIAD(String niad) {
		// Linear scan in registry order; the first organization whose code matches wins.
		for (OrganizationDatabook db : l_all_databook)
			if (niad.equals(db.listing.niad))
				return db.dictionary;
		return null;
	}
	private static void regist(OrganizationDatabook db) {
		ht_all_organization_databook.put(db.getNameID(), db);
		ht_listing_organization.put(db.getNameID(), db);
		if (db.eid().isValid())
			ca_all_organization_databook.add(db.eid(), db);
		l_all_databook.add(db);
	}

	/**
	 * 組織一覧とグループから登録簿を作り、base が与えられればその辞書を読み込む。
	 * @return 読み込みの成否。
	 */
	static boolean initialize(EDB edb, File base, File list) {
		// Every registry is emptied first, so a repeated initialize starts from nothing.
		ht_all_organization_databook.clear();
		ht_listing_organization.clear();
		ca_all_organization_databook = new EdbCatalogue();
		l_all_databook.clear();
		try {
			for (UDict d : new UTLF(list).getObjectList(UDict.class)) {
				OrganizationDatabook db = new OrganizationDatabook(edb);
				db.listing.id = d.getText("ID", null);
				if (db.listing.id == null)
					continue;
				// A missing EID reads as 0.
				db.listing.eid = new EdbEID((int)d.getInteger("EID", 0));
				db.listing.niad = d.getText("NIAD", "");
				db.caption = d.getText("caption", db.listing.id);
				db.attribute = (int)d.getInteger("attribute", 0);
				// The global period is the default; a period dictionary overrides it, with From
				// defaulting to 0 and To to 99999999 when absent.
				db.period = EdbDatabook.period;
				UObject p = d.getObject("period");
				if (p != null && p.isDict())
					db.period = new EdbDate2((int)p.asDict().getInteger("From", 0), (int)p.asDict().getInteger("To", 99999999));
				// The EDB subject is looked up only when an EDB is given, so the registry can be
				// built with a null EDB.
				if (edb != null && db.eid().isValid())
					db.subject = edb.getOrganization(db.eid());
				regist(db);
			}
			// Groups are registered after the listing, under their idname, so they come last in
			// l_all_databook.
			for (GroupDatabook g : EdbDatabook.groups) {
				g.listing.id = g.idname;
				regist(g);
			}
			// Only organizations whose name appears in the saved file get its dictionary; the rest
			// keep the empty one from construction.
			if (base != null) {
				UDict all = new UTLF(base).getContentDict();
				for (OrganizationDatabook db : l_all_databook) {
					UDict d = all.getDict(db.getNameID());
					if (d != null)
						db.dictionary = d;
				}
			}
			return true;
		} catch (IOException | UTLFException ex) {
			System.err.println(ex);
			return false;
		}
	}

	/** 全組織の辞書を base に書き出す (null なら書かない)。 */
	static void terminate(File base) {
		if (base == null)
			return;
		UDict all = new UDict();
		for (OrganizationDatabook db : l_all_databook)
			all.putObject(db.getNameID(), db.dictionary);
		try {
			new UTLF(all).save(base);
		} catch (IOException ex) {
			System.err.println(ex);
		}
	}

	static void clearDictionaries() {
		for (OrganizationDatabook db : l_all_databook)
			db.dictionary = new UDict();
	}

	//-------------------------------------------------------------------------
	//-- 組織階層 -------------------------------------------------------------
	//-------------------------------------------------------------------------

	static final String HIERARCHY_KEY = "階層";

	/** EDB 上の組織の節点と、期間内の構成員 */
	static class Hierarchy {
		EDB edb;
		EdbOrganization org;
		EdbDate2 period;
		EdbCatalogue ca_children = new EdbCatalogue();
		EdbCatalogue ca_rperson = new EdbCatalogue();
		EdbCatalogue ca_aperson = new EdbCatalogue();

		/** 組織の職 (本務・併任) を持つ人物を、職の期間と period の重なりで集める。org が null なら構成員なし。 */
		static Hierarchy create(EDB edb, EdbOrganization org, EdbDate2 period) {
			// With a null org the node has no members; makeHierarchy, however, dereferences
			// hier.org, so it needs a non-null org.
			Hierarchy h = new Hierarchy();
			h.edb = edb;
			h.org = org;
			h.period = period.duplicate();
			if (org == null)
				return h;
			// Every person tuple is scanned for each node, so the work grows with persons times
			// organizations.
			for (EdbTuple t : edb.getTuples("person")) {
				for (EdbPerson.Post post : ((EdbPerson)t).getPosts()) {
					if (!post.organization.equals(org.eid()) || !post.period.isOverlap(period))
						continue;
					// The member's period is the overlap of the post's period and the requested
					// period.
					PersonDatabook pe = PersonDatabook.create(edb, t.eid(), post.period.intersection(period), null);
					if (pe == null)
						continue;
					// A person's first qualifying post decides each catalogue entry separately;
					// for example, a non-primary post followed by a primary post puts the first
					// post's overlap into the members list and the primary post's overlap into the
					// primary list.
					if (post.primary && !h.ca_rperson.contains(t.eid()))
						h.ca_rperson.add(t.eid(), pe);
					if (!h.ca_aperson.contains(t.eid()))
						h.ca_aperson.add(t.eid(), pe);
				}
			}
			return h;
		}

		void mergePerson(Hierarchy h) {
			merge(ca_rperson, h.ca_rperson);
			merge(ca_aperson, h.ca_aperson);
		}
		private static void merge(EdbCatalogue to, EdbCatalogue from) {
			// When an EID is in both catalogues, the entry already in the target is kept.
			for (EdbEID e : from.eidList())
				if (!to.contains(e))
					to.add(e, from.lookup(e));
		}
	}

	/** 子組織を EDB から加えて下位へ進み、構成員を上位へ併合して、登録簿の組織の辞書に記録する。 */
	static void makeHierarchy(Hierarchy hier, int layer) {
		for (EdbOrganization co : hier.edb.getChildOrganizations(hier.org.eid())) {
			// A child with no period counts as always existing, and every descendant is built with
			// the root node's period, not its own.
			if (co.getPeriod() == null || co.getPeriod().isOverlap(hier.period))
				hier.ca_children.add(co.eid(), Hierarchy.create(hier.edb, co, hier.period));
		}
		// Depth first, so each child's subtree is complete before its members are merged, and
		// members reach every ancestor.
		for (EdbEID e : hier.ca_children.eidList()) {
			Hierarchy h = (Hierarchy)hier.ca_children.lookup(e);
			makeHierarchy(h, layer + 1);
			hier.mergePerson(h);
		}
		OrganizationDatabook db = getOrganizationDatabookByEID(hier.org.eid());
		System.err.println("makeHierarchy: " + layer + " : " + hier.org.eid() + " (" + hier.ca_aperson.size() + ")");
		// A node absent from the registry still passes its members up but records nothing.
		if (db != null)
			appendHierarchyToDictionary(hier, db);
	}

	/** 子組織・本務者・所属者を辞書の「階層」に置き換えて記録する。 */
	static void appendHierarchyToDictionary(Hierarchy hier, OrganizationDatabook db) {
		UDict h = new UDict();
		for (EdbEID e : hier.ca_children.eidList())
			h.addObject("子組織", new UInteger(e.get()));
		for (EdbEID e : hier.ca_rperson.eidList())
			h.addObject("本務", ((PersonDatabook)hier.ca_rperson.lookup(e)).makePersonDict());
		for (EdbEID e : hier.ca_aperson.eidList())
			h.addObject("所属", ((PersonDatabook)hier.ca_aperson.lookup(e)).makePersonDict());
		// putObject replaces any earlier hierarchy record entirely.
		db.dictionary.putObject(HIERARCHY_KEY, h);
		// The databook now holds the node's catalogue objects themselves, members merged from
		// descendants included.
		db.ca_rperson = hier.ca_rperson;
		db.ca_aperson = hier.ca_aperson;
	}

	/** 辞書に記録された階層から子組織と構成員を組み立てる (一度だけ)。 */
	void loadHierarchy(EDB edb) {
		if (hierarchyLoaded)
			return;
		// The flag is set before recursing, so a child reached a second time returns at once.
		hierarchyLoaded = true;
		UDict h = dictionary.getDict(HIERARCHY_KEY);
		if (h == null)
			return;
		for (UInteger c : h.getObjectList(UInteger.class, "子組織")) {
			OrganizationDatabook child = getOrganizationDatabookByEID(new EdbEID((int)c.getInteger()));
			// Child EIDs not in the registry are skipped.
			if (child == null)
				continue;
			child.addParent(this);
			child.loadHierarchy(edb);
			l_children.add(child);
		}
		ca_rperson = loadPersons(edb, h, "本務");
		ca_aperson = loadPersons(edb, h, "所属");
	}
	private EdbCatalogue loadPersons(EDB edb, UDict h, String key) {
		EdbCatalogue ca = new EdbCatalogue();
		for (UDict d : h.getObjectList(UDict.class, key)) {
			// Entries that PersonDatabook.create rejects are dropped.
			PersonDatabook pe = PersonDatabook.create(edb, d);
			if (pe == null)
				continue;
			pe.addParent(this);
			for (UTLFId id : pe.utlfIDs)
				PersonDatabook.registByID(id, pe);
			// Keyed by the subject's EID, so persons() later yields them in catalogue order.
			ca.add(pe.subject.eid(), pe);
		}
		return ca;
	}
	List<PersonDatabook> persons(EdbCatalogue ca) {
		List<PersonDatabook> list = new ArrayList<PersonDatabook>();
		for (EdbEID e : ca.eidList())
			list.add((PersonDatabook)ca.lookup(e));
		return list;
	}
	/** YEAR[y] 年度に在籍した所属者 */
	List<PersonDatabook> membersIn(int y) {
		// A member counts for a year when their period overlaps the fiscal year of YEAR[y].
		EdbDate2 fy = EdbDate2.createFiscalYear(EdbDatabook.YEAR[y]);
		List<PersonDatabook> list = new ArrayList<PersonDatabook>();
		for (PersonDatabook pe : persons(ca_aperson))
			if (pe.period.isOverlap(fy))
				list.add(pe);
		return list;
	}

	//-------------------------------------------------------------------------
	//-- EDB からの業績集計 (import-EDB) ------------------------------------------
	//-------------------------------------------------------------------------

	void evaluate(EDB edb, EdbDate2 period, int layer) {
		if (evaluated)
			return;
		evaluated = true;
		loadHierarchy(edb);
		// Children are evaluated first, so mergeWorks receives their finished totals.
		for (OrganizationDatabook child : l_children)
			child.evaluate(edb, period, layer + 1);
		System.err.println("evaluate: " + getNameID() + " (" + ca_aperson.size() + ")");
		resetWorks();
		for (OrganizationDatabook child : l_children)
			mergeWorks(child); // 子組織自身の業績も上位へ
		List<PersonDatabook> members = persons(ca_aperson);
		for (PersonDatabook pe : members) {
			pe.requestWorks();
			pe.classifyWorks();
			mergeAWorks(pe);
		}
		for (PersonDatabook pe : persons(ca_rperson)) {
			pe.requestWorks(); // 本務の期間が所属と異なることがある
			pe.classifyWorks();
			mergeRWorks(pe);
		}
		// The organization's own works are requested only when initialize found an EDB subject for
		// it.
		if (subject != null)
			requestWorks(period);
		classifyWorks();
		for (int y = 0; y < YEARs; y++) {
			yearValues[y].aTeacher.personMonthes = 0;
			for (PersonDatabook pe : members)
				yearValues[y].aTeacher.personMonthes += pe.getMonthes(y);
			yearValues[y].numberOfStudents = getNumberOfStudents(y);
		}
		addSummaryWorks(dictionary);
	}

	void printHeader(WorksPage page, String id, int layer, String title) {
		page.print(WorksPage.F_LaTeX, new EdbDoc.RawText("\\begin{組織}{" + id + "}{" + layer + "}{"),
				new EdbDoc.Text(caption), new EdbDoc.RawText("}{" + title + "}\n"));
		// Heading level is 2 plus the layer, capped at 3, so levels run from 2 to 5.
		page.print(WorksPage.F_HTML, EdbDoc.createHeading(2 + Math.min(layer, 3), caption + " (" + title + ")").add(HTML.Attr.v_id(id)));
	}
	void printTrailer(WorksPage page, int layer) {
		page.print(WorksPage.F_LaTeX, new EdbDoc.RawText("\\end{組織}\n"));
		page.htmlPuts("<hr/>\n");
	}
	/** 集計値定義と、年度ごとの教員数・学生数・業績数の表 */
	void printSummaryBody(WorksPage page, OrganizationDatabook[] parents, int layer) {
		printSummaryWorks(page);
		StringBuilder sb = new StringBuilder("<table>\n<tr><th>年度</th><th>教員(人年)</th><th>学生数</th><th>業績数</th></tr>\n");
		for (int y = 0; y < YEARs; y++) {
			int works = 0;
			// The works count is the sum of every entry in aWorks for year y.
			for (Works w : aWorks)
				works += w.getSum(y);
			sb.append("<tr><td>" + EdbDatabook.YEAR[y] + "</td><td>" + TextUtility.textFromReal(2, yearValues[y].aTeacher.personMonthes / 12.0)
					+ "</td><td>" + yearValues[y].numberOfStudents + "</td><td>" + works + "</td></tr>\n");
		}
		page.htmlPuts(sb.append("</table>\n").toString());
	}
	void printSummary(WorksPage page, OrganizationDatabook[] parents, int layer) {
		printHeader(page, getID(), layer, "集計");
		printSummaryBody(page, parents, layer);
		printTrailer(page, layer);
		// Children receive this organization's parents with this organization appended.
		OrganizationDatabook[] np = Arrays.copyOf(parents, parents.length + 1);
		np[parents.length] = this;
		for (OrganizationDatabook child : l_children)
			child.printSummary(page, np, layer + 1);
	}

	/** 年度ごとの詳細頁 (業績一覧と構成員) を組織のフォルダに書き、子組織へ進む。 */
	void printDetailInHTML() throws FileNotFoundException {
		for (int y = 0; y < PrintYEARs; y++) {
			String yString = "" + EdbDatabook.YEAR[y];
			WorksPage page = new WorksPage(edb, getDirectory(), 2, yString);
			// A page that fails to open is skipped without output for that year.
			if (!page.open(caption + " (" + yString + "年度)", WorksPage.F_HTML))
				continue;
			page.clearEOI();
			page.htmlPuts("\t<div id=\"container\">\n");
			page.print(WorksPage.F_HTML, createHTMLHeader(page, caption + " (" + yString + "年度)", null));
			page.htmlPuts("\t\t<div class=\"contents\">\n");
			printDetailBodyInHTML(page, y);
			page.htmlPuts("\t\t</div>\n");
			page.print(WorksPage.F_HTML, createHTMLFooter(page));
			page.htmlPuts("\t</div>\n");
			page.close();
		}
		for (OrganizationDatabook child : l_children)
			child.printDetailInHTML();
	}
	void printDetailBodyInHTML(WorksPage page, int y) {
		printDetailWorksInHTML(page, y);
		page.print(WorksPage.F_HTML, EdbDoc.createHeading(3, "構成員"));
		page.htmlPuts("<table width=\"100%\">\n");
		for (PersonDatabook pe : persons(ca_aperson)) {
			EdbDoc.Container row = pe.createDetailInHTML(page, this, y);
			if (row != null)
				page.print(WorksPage.F_HTML, row);
		}
		page.htmlPuts("</table>\n");
	}

	/** 組織の一覧 (LaTeX と HTML) */
	static void printListInLaTeX(WorksPage page) {
		page.htmlPuts("<ul>\n");
		for (OrganizationDatabook db : l_all_databook) {
			page.print(WorksPage.F_LaTeX, new EdbDoc.RawText("\\組織一覧{" + db.getID() + "}{" + db.eid() + "}{"),
					new EdbDoc.Text(db.caption), new EdbDoc.RawText("}\n"));
			// Each item links to the TARGET_YEAR page inside that organization's folder.
			page.htmlPuts("<li><a href=\"" + db.getDirectory() + "/" + EdbDatabook.TARGET_YEAR + ".html\">");
			page.print(WorksPage.F_HTML, new EdbDoc.Text(db.caption));
			page.htmlPuts("</a></li>\n");
		}
		page.htmlPuts("</ul>\n");
	}

	//-------------------------------------------------------------------------
	//-- 構成員に基づく取り込み ----------------------------------------------------
	//-------------------------------------------------------------------------

	/** 予算: 自組織分に子組織分を加え、読み込まれた年度について財務・外部資金を書く。 */
	void importBudget(EDB edb, EdbDate2 period, int layer) {
		if (budgets != null)
			return;
		// Assigned before recursing, so a second visit returns at once.
		budgets = new Budget[YEARs];
		loadHierarchy(edb);
		for (OrganizationDatabook child : l_children)
			child.importBudget(edb, period, layer + 1);
		for (int y = 0; y < YEARs; y++) {
			int year = EdbDatabook.YEAR[y];
			// Years with neither budget source stay null, and a parent skips null child entries.
			if (Budget.budgetSource[y].generals_budget == null && Budget.budgetSource[y].gasr_budget == null)
				continue;
			budgets[y] = Budget.getBudget(year, getNameID(), ca_aperson);
			for (OrganizationDatabook child : l_children)
				if (child.budgets[y] != null)
					budgets[y].add(child.budgets[y]);
			// A separate Budget receives the sum, so getAmount and addDictionary act on it rather
			// than on budgets[y], which parents add.
			Budget total = new Budget();
			total.add(budgets[y]);
			total.getAmount(year, getNameID());
			total.addDictionary(getCategoryDict(Works.CAT_General), getNameID(), year);
		}
	}

	/** 評価シート: 構成員の値のカテゴリごとの平均 */
	void importEvalSheet(EDB edb, EdbDate2 period, int layer) {
		loadHierarchy(edb);
		for (OrganizationDatabook child : l_children)
			child.importEvalSheet(edb, period, layer + 1);
		for (int y = 0; y < YEARs; y++) {
			double[] sum = new double[Works.numberOfCategories];
			int n = 0;
			for (PersonDatabook pe : membersIn(y)) {
				pe.getESValue();
				// Members without a sheet value for the year count in neither the sum nor n; two
				// members with 60 and 80 in a category give "70.00".
				if (!pe.hasESValue(y))
					continue;
				for (int c = 0; c < sum.length; c++)
					sum[c] += pe.getESValue(y, c);
				n++;
			}
			// With no values, nothing is written for that year and any earlier value stays.
			if (n == 0)
				continue;
			for (int c = 0; c < sum.length; c++)
				getCategoryDict(c).putNodeObject(new UPath("教員評価", "平均値", "" + EdbDatabook.YEAR[y]),
						new UString(TextUtility.textFromReal(2, sum[c] / n)));
		}
	}

	/** 科研費: 構成員の値の合計 */
	void importGASR(EDB edb, EdbDate2 period, int layer) {
		loadHierarchy(edb);
		for (OrganizationDatabook child : l_children)
			child.importGASR(edb, period, layer + 1);
		for (int y = 0; y < YEARs; y++) {
			double[] sum = new double[GASRValue.ITEMS.length];
			boolean found = false;
			for (PersonDatabook pe : membersIn(y)) {
				pe.getGASRValue();
				GASRValue g = pe.getGASRValue(y);
				if (g == null)
					continue;
				found = true;
				for (int i = 0; i < sum.length; i++)
					sum[i] += g.values[i];
			}
			// If no member has a value for the year, nothing is written; otherwise each item total
			// is written with no decimals.
			if (!found)
				continue;
			for (int i = 0; i < sum.length; i++)
				getCategoryDict(Works.CAT_Research).putNodeObject(new UPath("科研費", GASRValue.ITEMS[i], "" + EdbDatabook.YEAR[y]),
						new UString(TextUtility.textFromReal(0, sum[i])));
		}
	}

	//-------------------------------------------------------------------------
	//-- ファイルからの取り込み --------------------------------------------------
	//-------------------------------------------------------------------------

	/** rec の「組織」以外の葉を base/…/year に記録する。 */
	private static void storeRecord(UDict rec, UPath base, int year) {
		// Records whose organization is missing or unknown are ignored.
		OrganizationDatabook db = DOP.getDatabook(rec.getText("組織", ""));
		if (db != null)
			for (String k : rec.getKeyList())
				if (!k.equals("組織"))
					storeLeaves(db.dictionary, rec.getObject(k), new UPath(base, k), "" + year);
	}
	private static void storeLeaves(UDict dst, UObject o, UPath path, String year) {
		// Nested dictionaries are flattened onto the path: {a:{b:5}} under base X in 2020 puts 5
		// at X/a/b/2020.
		if (o.isDict())
			for (String k : o.asDict().getKeyList())
				storeLeaves(dst, o.asDict().getObject(k), new UPath(path, k), year);
		else
			dst.putNodeObject(new UPath(path, year), o);
	}

	/** 追加要求: 各記録の「組織」の辞書に、カテゴリから始まる項目を year 年度として記録する。 */
	static void appendRequest(int year, File file) throws UTLFException, IOException {
		for (UDict rec : new UTLF(file).getObjectList(UDict.class))
			storeRecord(rec, new UPath(), year);
	}

	/** d の destination (カテゴリから始まる "/" 区切りの経路) の下に、各記録の項目を d の year 年度として記録する。 */
	static void importUTLF(File file, UDict d) throws UTLFException, IOException {
		int year = (int)d.getInteger("year", EdbDatabook.TARGET_YEAR);
		String dest = d.getText("destination", "");
		// An empty destination stores from the root, so each record's first keys must then be
		// category names.
		UPath base = dest.isEmpty() ? new UPath() : new UPath(dest.split("/"));
		for (UDict rec : new UTLF(file).getObjectList(UDict.class))
			storeRecord(rec, base, year);
	}

	/**
	 * Excel ブック: シート名がカテゴリ名, 列「組織」「項目」と年度の列。
	 * first では記された項目を取り除き、次の回で値を書く (同じ項目の数値は加算)。
	 */
	static void appendOrganizationData(EDB edb, File workbook, boolean first) throws UTLFException, IOException {
		DataFormatter fmt = new DataFormatter();
		InputStream in = new FileInputStream(workbook);
		Workbook wb = null;
		try {
			wb = WorkbookFactory.create(in);
			for (Sheet sheet : wb) {
				String cat = sheet.getSheetName();
				// The first physical row is the header; sheets without one, or without both
				// organization and item columns, are skipped.
				Row head = sheet.getRow(sheet.getFirstRowNum());
				if (head == null)
					continue;
				List<String> cols = new ArrayList<String>();
				for (int i = 0; i < head.getLastCellNum(); i++)
					cols.add(fmt.formatCellValue(head.getCell(i)).trim());
				int co = cols.indexOf("組織"), ci = cols.indexOf("項目");
				if (co < 0 || ci < 0)
					continue;
				for (Row row : sheet) {
					if (row.getRowNum() == head.getRowNum())
						continue;
					String org = fmt.formatCellValue(row.getCell(co)).trim();
					String item = fmt.formatCellValue(row.getCell(ci)).trim();
					if (!TextUtility.textIsValid(org) || !TextUtility.textIsValid(item))
						continue;
					OrganizationDatabook db = DOP.getDatabook(org);
					if (db == null)
						continue;
					// Item "a/b" on sheet "研究" gives the path 研究/a/b.
					UPath path = new UPath(new UPath(cat), new UPath(item.split("/")));
					// The first pass only removes the listed item, so the next pass writes into a
					// cleared path.
					if (first) {
						db.dictionary.removeObject(path);
						continue;
					}
					for (int i = 0; i < cols.size(); i++) {
						Cell cell = row.getCell(i);
						// Only header cells of exactly four digits are treated as year columns.
						if (i == co || i == ci || cell == null || !cols.get(i).matches("\\d{4}"))
							continue;
						UPath yp = new UPath(path, cols.get(i));
						if (cell.getCellType() == CellType.NUMERIC) {
							double v = cell.getNumericCellValue();
							UObject old = db.dictionary.getNodeObject(yp);
							// A number is added only to an existing value that reports isString;
							// "1,200" plus 300 stores 1500.
							if (old != null && old.isString())
								v += Misc.atof(old.getText());
							// Whole values become UInteger and others UReal.
							db.dictionary.putNodeObject(yp, v == Math.rint(v) ? new UInteger((long)v) : new UReal(v));
						} else if (TextUtility.textIsValid(fmt.formatCellValue(cell)))
							db.dictionary.putNodeObject(yp, new UString(fmt.formatCellValue(cell).trim()));
					}
				}
			}
		} finally {
			// The workbook and then the stream are closed even when reading fails.
			if (wb != null)
				wb.close();
			in.close();
		}
	}

	//-------------------------------------------------------------------------
	//-- 処理・出力 -----------------------------------------------------------
	//-------------------------------------------------------------------------

	/** 数値の文字列 (桁区切りの "," を許す) */
	private static final String NUMBER = "-?[\\d,]+(\\.\\d*)?";

	/** カテゴリの下の数値の葉の経路を集める。 */
	private static void numericLeaves(UDict dict, UPath path, Map<String, UPath> paths) {
		for (String k : dict.getKeyList()) {
			UObject o = dict.getObject(k);
			if (o.isDict())
				numericLeaves(o.asDict(), new UPath(path, k), paths);
			else if (o.isString() && o.getText() != null && o.getText().trim().matches(NUMBER))
				paths.putIfAbsent(new UPath(path, k).toString(), new UPath(path, k));
		}
	}

	/** 各グループに、子組織が持ちグループに無い数値の葉を、子組織の合計として加える。 */
	static void process() {
		for (GroupDatabook g : EdbDatabook.groups) {
			List<OrganizationDatabook> children = g.getChildrenDatabook();
			Map<String, UPath> paths = new LinkedHashMap<String, UPath>();
			for (OrganizationDatabook c : children)
				for (String cat : Works.nameOfCategories) {
					UDict d = c.dictionary.getDict(cat);
					if (d != null)
						numericLeaves(d, new UPath(cat), paths);
				}
			for (UPath path : paths.values()) {
				// Values the group already has are never overwritten.
				if (g.dictionary.getNodeObject(path) != null)
					continue;
				double sum = 0;
				for (OrganizationDatabook c : children) {
					UObject o = c.dictionary.getNodeObject(path);
					if (o != null)
						sum += Misc.atof(o.getText());
				}
				g.dictionary.putNodeObject(path, sum == Math.rint(sum) ? new UInteger((long)sum) : new UReal(sum));
			}
		}
	}

	/** 組織ごとの行、項目と年度ごとの列の表を destination に書き出す。 */
	static void exportOrganizations(EDB edb, String destination, List<UDict> items) throws IOException {
		USS uss = new USS();
		USS.USheet sheet = uss.createSheet("organizations");
		sheet.createColumn("組織");
		for (UDict item : items)
			for (int year : EdbDatabook.PrintYEAR)
				sheet.createColumn(item.getText("label", "") + "/" + year);
		for (OrganizationDatabook db : l_all_databook) {
			USS.URow row = sheet.createRow();
			row.addValue(db.getNameID());
			for (UDict item : items) {
				UPath path = new UPath(item.getText("path", "").split("/"));
				for (int year : EdbDatabook.PrintYEAR) {
					UObject o = db.dictionary.getNodeObject(new UPath(path, "" + year));
					// A missing value gives an empty cell.
					String t = o == null || o.getText() == null ? "" : o.getText().trim();
					double v = Misc.atof(t);
					// Non-numeric text stays text, whole numbers become long and others double;
					// "1,200" becomes 1200.
					if (!t.matches(NUMBER))
						row.addValue(t);
					else if (v == Math.rint(v))
						row.addValue((long)v);
					else
						row.addValue(v);
				}
			}
		}
		EdbDatabook.bookmaker.registSpreadSheetSavers(uss.saveSpreadSheets(new File(destination), 64, 0, false));
	}

	/** 年度の鍵か「本務」の辞書を持つ辞書 (項目) の経路を辞書の順に集める。「本務」は項目の一部。 */
	private static void collectItems(UDict dict, UPath path, List<UPath> items) {
		for (String k : dict.getKeyList())
			if (path.size() > 0 && (k.matches("\\d{4}") || k.equals("本務") && dict.getObject(k).isDict())) {
				items.add(path);
				break;
			}
		for (String k : dict.getKeyList()) {
			UObject o = dict.getObject(k);
			// Recursion skips 本務 so its year entries are not listed as a separate item, while
			// other subdictionaries are still searched.
			if (o.isDict() && !k.equals("本務"))
				collectItems(o.asDict(), new UPath(path, k), items);
		}
	}

	/** 全組織の頁 (カテゴリごと, 項目ごとの表とグラフ) と、辞書を form の UTLF 文書として書く。 */
	static void printList(EDB edb, URL form) throws IOException, UTLFException {
		for (OrganizationDatabook db : l_all_databook)
			db.printCategories(form);
	}
	/** 項目 p の年度ごとの値の行 (組織の存続期間外の年度は空欄) */
	private void printRow(WorksPage page, int c, UDict cat, UPath p, String label) {
		page.htmlPuts("<tr><th>");
		page.print(WorksPage.F_HTML, new EdbDoc.Text(label));
		page.htmlPuts("</th>");
		for (int y = 0; y < EdbDatabook.PrintYEARs; y++) {
			UObject o = cat.getNodeObject(new UPath(p, "" + EdbDatabook.PrintYEAR[y]));
			page.htmlPuts("<td>");
			// The cell stays blank when the value is missing or the year falls outside the
			// organization's period.
			if (o != null && o.getText() != null && isAvailable(c, p, y))
				page.print(WorksPage.F_HTML, new EdbDoc.Text(o.getText()));
			page.htmlPuts("</td>");
		}
		page.htmlPuts("</tr>\n");
	}
	private void printCategories(URL form) throws IOException {
		StringBuilder sb = new StringBuilder("<tr><th></th>");
		for (int year : EdbDatabook.PrintYEAR)
			sb.append("<th>" + year + "</th>");
		String yearHeader = sb.append("</tr>\n").toString();
		for (int c = 0; c < Works.numberOfCategories; c++) {
			UDict cat = dictionary.getDict(Works.nameOfCategories[c]);
			List<UPath> items = new ArrayList<UPath>();
			if (cat != null)
				collectItems(cat, new UPath(), items);
			// Categories without items get no page.
			if (items.isEmpty())
				continue;
			WorksPage page = new WorksPage(edb, getDirectory(), 2, "category" + c);
			if (!page.open(caption + " (" + Works.nameOfCategories[c] + ")", WorksPage.F_HTML))
				continue;
			page.clearEOI();
			beginDatabookCategory(page, caption, Works.nameOfCategories[c]);
			for (int i = 0; i < items.size(); i++) {
				UPath p = items.get(i);
				beginDatabookTable(page, p.toString());
				page.htmlPuts(yearHeader);
				printRow(page, c, cat, p, p.getString(":"));
				// With a primary-members entry, a second row and a two-series graph are made;
				// otherwise a single-series graph.
				boolean honmu = cat.getNodeObject(new UPath(p, "本務")) != null;
				if (honmu)
					printRow(page, c, cat, new UPath(p, "本務"), p.getString(":") + " (本務)");
				GraphPath gp = honmu ? new GraphPath(c, p, "") : GraphPath.makeSingleGraphPath(c, p, "");
				gp.oe = this;
				String png = "category" + c + "-" + i + ".png";
				gp.makeGraph(EdbDatabook.PRINT_DIR + "/" + getDirectory() + "/" + png, cat, true);
				// makeGraph runs regardless; the image row is added only when the graph has
				// non-zero data and graphs are not disabled.
				if (gp.nonZeroDataIsExists && !EdbDatabook.nograph)
					page.htmlPuts("<tr><td colspan=\"" + (EdbDatabook.PrintYEARs + 1) + "\"><img src=\"" + png + "\"/></td></tr>\n");
				endDatabookTable(page);
			}
			endDatabookCategory(page);
			page.close();
		}
		// The whole dictionary is saved with the form into the organization's folder, even when no
		// category page was written.
		UTLF u = new UTLF(dictionary);
		u.setForm(form);
		u.save(new File(EdbDatabook.PRINT_DIR + "/" + getDirectory() + "/databook.utlf"));
	}
}
