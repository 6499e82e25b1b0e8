/*
 * Collects and prints one subject's works, organized by fiscal year and by kind of work, as HTML,
 * LaTeX or dictionary output. resetWorks builds index-aligned Works arrays, and the flow then runs
 * through requestWorks, classifyWorks and mergeWorks to the print and summary methods. Slot w
 * holds the same kind of work in aWorks, in rWorks and in any merged databook, so every loop pairs
 * entries by index. rWorks exists only for non-person databooks and stays null otherwise. Static
 * helpers write the shared HTML header, footer and wrapper divs.
 */
import java.util.HashSet;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDate;
import jp.ac.tokushima_u.edb.EdbDate2;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbTuple;
import jp.ac.tokushima_u.edb.doc.HTML;
import jp.ac.tokushima_u.edb.works.WorksManager;
import jp.ac.tokushima_u.edb.works.WorksPage;

abstract public class Databook {

	//-------------------------------------------------------------------------
	//-- 教員データベースとデータブック設定 ---------------------------------
	//-------------------------------------------------------------------------
	
	EDB edb;
	/**
	 * Every per-year loop runs y from 0 to YEARs-1 and uses y to index EdbDatabook.YEAR.
	 */
	static final int YEARs = EdbDatabook.YEARs;
	static final int PrintYEARs = EdbDatabook.PrintYEARs;

	//-------------------------------------------------------------------------
	//-- 構造: 親 ---------------------------------------------------------------
	//-------------------------------------------------------------------------
	
	private HashSet<Databook> parents = new HashSet<Databook>();
	/**
	 * Parents are kept in a HashSet, so adding a parent that is already present leaves the set
	 * unchanged.
	 */
	void addParent(Databook parent) {
		parents.add(parent);
	}
	HashSet<Databook> getParents() {
		return parents;
	}
	/**
	 * Builds a new set on each call that holds only the OrganizationDatabook parents; it is empty
	 * when there are none.
	 */
	HashSet<OrganizationDatabook> getOrganizationParents() {
		HashSet<OrganizationDatabook> set = new HashSet<OrganizationDatabook>();
		for (Databook db : parents)
			if ( db instanceof OrganizationDatabook ) set.add((OrganizationDatabook)db);
		return set;
	}
	
	//-------------------------------------------------------------------------
	//-- 属性: 教養,教育,学生 etc. ------------------------------------------
	//-------------------------------------------------------------------------
	
	int attribute = 0;
	/**
	 * Tests the two low bits: an attribute of 1 is educational but not graduate school, and 2 or 3
	 * is both.
	 */
	boolean isEducational() { return ( attribute & 3 ) != 0; }
	boolean isEducationGraduateSchool() { return ( attribute & 2 ) != 0; }

	//-------------------------------------------------------------------------
	//-- データブックの情報 ---------------------------------------------------
	//-------------------------------------------------------------------------

	abstract String getID();
	
	/**
	 * Each aWorks collector receives this tuple in requestWorks.
	 */
	EdbTuple subject;
	String caption;
	Works[] aWorks,rWorks;
	EdbDate2 period;

	//-------------------------------------------------------------------------
	//-- 構築 --------------------------------------------------------------------
	//-------------------------------------------------------------------------

	Databook(EDB edb,EdbTuple subject){
		// 設定
		this.edb = edb;
		this.subject = subject;
	}

	//-------------------------------------------------------------------------
	//-- 業績の収集 ------------------------------------------------------------
	//-------------------------------------------------------------------------

	//-- リスト型別の業績集成
	//--------------------------------------------------------------------------------
	void resetWorks() {
		// The order of entries fixes slot w in both arrays, and merge and print rely on that
		// alignment.
		aWorks = new Works[] {
					new Works.Article(),
					new Works.Patent(),
					new Works.Prize(),
					new Works.Teaching(),
					new Works.Study(),
					new Works.Collaboration(),
					new Works.CircleAssist(),
					new Works.AcademicSocietyActivity(),
					new Works.SocialActivity(),
					new Works.Dispatch(),
					new Works.Report(),
					new Works.SocialCollaboration(),
					new Works.DispatchLecturer(),
					new Works.PostHistory(),
					new Works.Conference(),
					new Works.OpenCampus()
		};
		// Person databooks get no rWorks; the print and summary loops check rWorks for null.
		if ( !(this instanceof PersonDatabook) ) {
			rWorks = new Works[] {
					new Works.Article(),
					new Works.Patent(),
					new Works.Prize(),
					new Works.Teaching(),
					new Works.Study(),
					new Works.Collaboration(),
					new Works.CircleAssist(),
					new Works.AcademicSocietyActivity(),
					new Works.SocialActivity(),
					new Works.Dispatch(),
					new Works.Report(),
					new Works.SocialCollaboration(),
					new Works.DispatchLecturer(),
					new Works.PostHistory(),
					new Works.Conference(),
					new Works.OpenCampus()
			};
		}
	}
	//--------------------------------------------------------------------------------
	static WorksManager manager;
	boolean requested = false;
	/**
	 * The requested flag makes any later call return at once, even one with a different period.
	 * Each year's request covers that fiscal year intersected with period. Only aWorks are
	 * requested; rWorks are filled only through merging.
	 */
	void requestWorks(EdbDate2 period) {
		if ( requested ) return;
		int y,w;
		for ( y=0; y<YEARs; y++ ) {
			EdbDate2 p = EdbDate2.createFiscalYear(EdbDatabook.YEAR[y]).intersection(period);
			for ( w=0; w<aWorks.length; w++ )
				aWorks[w].request(y,p,subject);
		}
		requested = true;
	}
	//--------------------------------------------------------------------------------
	boolean classified = false;
	/**
	 * Runs at most once, because the classified flag is set at the end. Both arrays are classified
	 * for each year.
	 */
	void classifyWorks() {
		if ( classified ) return;
		int y,w;
		for ( y=0; y<YEARs; y++ ) {
			for ( w=0; w<aWorks.length; w++ )
				aWorks[w].classify(y);
			if ( rWorks != null ) {
				for ( w=0; w<rWorks.length; w++ )
					rWorks[w].classify(y);
			}
		}
		classified = true;
	}
	//--------------------------------------------------------------------------------
	void mergeWorks(Databook db) {
		int w;
		if ( this instanceof PersonDatabook ) {
			for ( w=0; w<aWorks.length; w++ )
				aWorks[w].merge(db.aWorks[w]);
		}
		else {
			for ( w=0; w<aWorks.length; w++ )
				aWorks[w].merge(db.aWorks[w]);
			if ( !(db instanceof PersonDatabook) ) {
				for ( w=0; w<rWorks.length; w++ )
					rWorks[w].merge(db.rWorks[w]);
			}
		}
	}
	void mergeAWorks(PersonDatabook db) {
		int w;
		for ( w=0; w<aWorks.length; w++ )
			aWorks[w].merge(db.aWorks[w]);
	}
	/**
	 * Adds a person's aWorks into this databook's rWorks slot by slot. This needs rWorks to exist,
	 * and the loop bound assumes both arrays have the same length.
	 */
	void mergeRWorks(PersonDatabook db) {
		int w;
		for ( w=0; w<aWorks.length; w++ )
			rWorks[w].merge(db.aWorks[w]);		
	}
	//--------------------------------------------------------------------------------
	void printSummaryWorks(WorksPage page) {
		int y,w;
		for ( y=0; y<YEARs; y++ ) {
			for ( w=0; w<aWorks.length; w++ )
				aWorks[w].printSummary(page,y,this);
			if ( rWorks != null ) {
				for ( w=0; w<rWorks.length; w++ )
					rWorks[w].printSummary(page,y,this);
			}
		}
	}
	//--------------------------------------------------------------------------------
	void printDetailWorksInLaTeX(WorksPage page) {
		int y,w;
		for ( y=0; y<YEARs; y++ ) {
			for ( w=0; w<aWorks.length; w++ )
				aWorks[w].printDetailInLaTeX(page,this,y,rWorks != null?rWorks[w]:null);
		}
	}
	//--------------------------------------------------------------------------------
	void printDetailWorksInHTML(WorksPage page,int y) {
		int w;
		for ( w=0; w<aWorks.length; w++ )
			aWorks[w].printDetailInHTML(page,this,y,rWorks != null?rWorks[w]:null);
	}
	/**
	 * aWorks summaries are added with a null label and rWorks summaries with the label "本務", which
	 * keeps the two sets apart in the dictionary.
	 */
	void addSummaryWorks(UDict dict) {
		int y,w;
		for ( y=0; y<YEARs; y++ ) {
			for ( w=0; w<aWorks.length; w++ )
				aWorks[w].addSummary(dict,null,y,this);
			if ( rWorks != null ) {
				for ( w=0; w<rWorks.length; w++ )
					rWorks[w].addSummary(dict,"本務",y,this);
			}
		}
	}

	//-------------------------------------------------------------------------
	//-- 日付の比較 -----------------------------------------------------------
	//-------------------------------------------------------------------------

	static EdbDate dateEarlier(EdbDate d1,EdbDate d2) {
		// When the two dates are equal, the method returns d2; dateLater does the same on a tie.
		if ( d1.compareTo(d2) < 0 ) return d1; else return d2;
	}
	static EdbDate dateLater(EdbDate d1,EdbDate d2) {
		if ( d1.compareTo(d2) > 0 ) return d1; else return d2;
	}
	
	//-------------------------------------------------------------------------
	//-- HTML部品 --------------------------------------------------------------
	//-------------------------------------------------------------------------

	public static EdbDoc.Container createHTMLHeader(WorksPage page,String title,String explanation) {
		// Builds a header div that holds the bold site name and a level-1 heading. The heading
		// gains a red suffix only when title_suffix is valid text. It also gains a small link to
		// the explanation anchor, opened in the "explanation" target, only when an explanation is
		// given.
		EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.v_id("header"));
		div.add(new EdbDoc.Text("架空大学データブック (2021)").add(EdbDoc.TextWeight.Bold));
		EdbDoc.Container h1 = EdbDoc.createHeading(1,title);
		if ( TextUtility.textIsValid(EdbDatabook.title_suffix) )
			h1.add(new EdbDoc.Text("---"),new EdbDoc.Text(EdbDatabook.title_suffix).fgc("red"));
		if ( TextUtility.textIsValid(explanation) )
			h1.add(EdbDoc.createBlock(EdbDoc.TextSize.p80).add(
				new EdbDoc.Text("(→"),
				new EdbDoc.Text("説明").linkTo("../../explanation.html#" + explanation, HTML.Attr.v_target("explanation")),
				new EdbDoc.Text(")")
			));
		div.add(h1);
		return div;
	}
	public static EdbDoc.Container createHTMLFooter(WorksPage page) {
		EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.v_id("footer"));
		div.add(EdbDoc.createParagraph("架空大学データブック (2021) provided by IR室"));
		return div;
	}
	/**
	 * Opens a container div and a contents div, which endDatabookCategory closes in reverse order,
	 * so calls must be paired.
	 */
	public static void beginDatabookCategory(WorksPage page,String orgname,String catname) {
		page.htmlPuts("\t<div id=\"container\">\n");
		// The title takes the form "orgname---(catname)", and the explanation link points to the
		// "table" anchor.
		page.print(WorksPage.F_HTML,createHTMLHeader(page,orgname + "---(" + catname + ")","table"));
		page.htmlPuts("\t\t<div class=\"contents\">\n");
	}
	public static void endDatabookCategory(WorksPage page) {
		page.htmlPuts("\t\t</div>\n");
		// The footer is placed after the contents div closes and before the outer container
		// closes.
		page.print(WorksPage.F_HTML,createHTMLFooter(page));
		page.htmlPuts("\t</div>\n");
	}
	public static void beginDatabookTable(WorksPage page,String name) {
		// Opens a full-width table; endDatabookTable writes the matching closing tag.
		page.htmlPuts("<table width=\"100%\">\n");
	}
	public static void endDatabookTable(WorksPage page) {
		page.htmlPuts("</table>\n");
	}

}
