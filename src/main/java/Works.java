/*
 * Counts work records per report year and per kind for a person or an organization, then writes
 * the counts and itemized lists as LaTeX, as HTML, or as dictionary entries. Each nested subclass
 * binds one database table and supplies three things: a date condition for that table, the columns
 * that link a record to a person or organization, and the rule for sorting a fetched record into
 * kind slots. For each year index, request builds a query into that year's retriever through
 * requestWorks and requestExec. classify then runs each retriever and files every result EID into
 * s_year_kind[y][k]. The print, add and sum methods only read s_year_kind, so they report zero or
 * "(なし)" until classify has run.
 */
import java.util.Arrays;
import java.util.List;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.databook.ArticleSorter;
import jp.ac.tokushima_u.db.databook.DatabookConfiguration;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.edb.EdbColumnCondition;
import jp.ac.tokushima_u.edb.EdbCondition;
import jp.ac.tokushima_u.edb.EdbDate;
import jp.ac.tokushima_u.edb.EdbDate2;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbTC;
import jp.ac.tokushima_u.edb.EdbTableCondition;
import jp.ac.tokushima_u.edb.EdbTuple;
import jp.ac.tokushima_u.edb.doc.HTML;
import jp.ac.tokushima_u.edb.tuple.EdbArticle;
import jp.ac.tokushima_u.edb.tuple.EdbOrganization;
import jp.ac.tokushima_u.edb.tuple.EdbPerson;
import jp.ac.tokushima_u.edb.works.WorksManager;
import jp.ac.tokushima_u.edb.works.WorksPage;
import jp.ac.tokushima_u.edb.works.WorksRetriever;

/**
 * Shared machinery for every table-specific subclass. Subclasses provide the query hooks and
 * classifyWork, while counting and output live here and depend only on kinds and s_year_kind.
 */
public abstract class Works extends WorksRetriever {
	// {{ 業績種類の処理のための定型的な手順
	public static class Kind extends WorkKind {
		/**
		 * When non-null, addSummary writes this kind's count under this path. Kinds left null are
		 * counted and printed but never reach the dictionary.
		 */
		UPath keyPath = null;
		/**
		 * Passes n three times, so a kind built as Kind(0,"研究") has its name and kname both equal
		 * to that one string, and its summary label becomes "研究:研究".
		 */
		public Kind( final int id , final String n ){ super(id,n,n,n); }
		public Kind( final int id , final String s , final String n ){ super(id,s,n); }
		public Kind( final int id , final String s , final String n ,  final String kn ){ super(id,s,n,kn); }
		/**
		 * Same as the single-name form, but also gives the kind a dictionary path for addSummary.
		 */
		public Kind( final int id , final String n ,  final UPath p ){
			this(id,n);
			keyPath = p;
		}
		/**
		 * Uses n for both leading name arguments and kn as the separate short name, then attaches
		 * the dictionary path.
		 */
		public Kind( final int id , final String n , final String kn , final UPath p ){
			this(id,n,n,kn);
			keyPath = p;
		}
	}
	/**
	 * The order of this array defines the second index of s_year_kind. Subclass classifyWork
	 * methods write to fixed indices, so reordering a myKinds array means changing those indices
	 * as well.
	 */
	Kind[] kinds;
	/**
	 * The CAT_ values index nameOfCategories. They run 0 through 6, which matches
	 * numberOfCategories.
	 */
	static final int CAT_General = 0;
	static final int CAT_Education = 1;
	static final int CAT_Research = 2;
	static final int CAT_SocialContribution = 3;
	static final int CAT_Support = 4;
	static final int CAT_Management = 5;
	static final int CAT_Diagnosis = 6;
	static final int numberOfCategories = 7;
	/**
	 * The first element of every dictionary path in the myKinds arrays is taken from this array by
	 * a CAT_ index.
	 */
	static final String[] nameOfCategories = DatabookConfiguration.NameOfCategories;
	/**
	 * Category EIDs that Article and Prize compare against a record's category value. Prize also
	 * uses them as its kind ids.
	 */
	static final int EID_CATEGORY_Education = 147935;
	static final int EID_CATEGORY_Research = 147936;
	static final int EID_CATEGORY_SocialContribution = 147937;
	static final int EID_CATEGORY_Management = 147940;
	static final int EID_CATEGORY_Support = 147941;
	static final int EID_CATEGORY_Diagnosis = 147942;
	/**
	 * Holds one retriever per year index, all created in the constructor. requestExec sends
	 * queries to these, and classify(int) runs them and reads their result EIDs.
	 */
	Retriever[] wr_year;
	/**
	 * Indexed [year][kind]. Each cell collects the EIDs that classifyWork assigned to that kind
	 * for that year.
	 */
	EIDSet[][] s_year_kind;
	/**
	 * Runs the base initialize first, then reads the reporting period from manager and uses it for
	 * the prefetch calls below.
	 */
	public static void initialize( final WorksManager mgr ){
		WorksRetriever.initialize( mgr );

		final EdbDate2 period = manager.getPeriod();
		// Prefetching happens only when EDB works retrieval is enabled. Otherwise this method does
		// no database work beyond the base initialize.
		if( EdbDatabook.getEDBworks ){
			// データベースのバッファリング
			new Article().prefetch( period , 2 );
			new Patent().prefetch( period , 2 );
			new Prize().prefetch( period , 2 );
			new Teaching().prefetch( period , 2 );
			new Study().prefetch( period , 2 );
			new Collaboration().prefetch( period , 2 );
			new CircleAssist().prefetch( period , 2 );
			new AcademicSocietyActivity().prefetch( period , 2 );
			new SocialActivity().prefetch( period , 2 );
			new Dispatch().prefetch( period , 2 );
			new Report().prefetch( period , 2 );
			new SocialCollaboration().prefetch( period , 2 );
			new DispatchLecturer().prefetch( period , 2 );
			new PostHistory().prefetch( period , 2 );
			new Conference().prefetch( period , 2 );
			new OpenCampus().prefetch( period , 2 );
		}
	}
	/**
	 * Private, so only the nested subclasses can construct it. Each subclass passes its static
	 * myTbl and myKinds, and the array reference is stored as given, so all instances of one
	 * subclass share the same kinds array.
	 */
	private Works( final TableInfo tbl , final Kind[] ks ){
		super( tbl );

		kinds = ks;
		// Builds per-year structures sized by YEARs. The EID set grid is YEARs by kinds.length,
		// which is why kinds must be set before this line.
		wr_year = createRetrievers( YEARs );
		s_year_kind = createEIDSets( YEARs , kinds.length );
	}
	/**
	 * Adds every EID from w into the matching cell here. w must have at least as many kinds as
	 * this instance, so it should be an instance of the same subclass, or the index k overruns w's
	 * arrays.
	 */
	void merge( Works w ){
		for( int y = 0 ; y < YEARs ; y ++ ){
			for( int k = 0 ; k < kinds.length ; k ++ ){
				s_year_kind[y][k].addAll( w.s_year_kind[y][k] );
			}
		}
	}
	/**
	 * Implemented by each subclass to send baseCondition(period) plus the given extra condition to
	 * year y's retriever.
	 */
	abstract void requestWorks( final int y , EdbDate2 period , final EdbCondition condition );
	/**
	 * Receives one person and turns it into that table's person-column condition. Some subclasses
	 * also gate the request on the year.
	 */
	abstract void requestPerson( final int y , EdbDate2 period , final EdbPerson p );
	/**
	 * Receives one organization. Several subclasses leave this empty, so organization reports get
	 * no records from those tables.
	 */
	abstract void requestOrganization( final int y , EdbDate2 period , final EdbOrganization o );
	/**
	 * Convenience form that passes doQuery as true.
	 */
	@Override
	public void request( EdbDate2 period , final EdbTuple tuple ){	request( period , tuple , true ); }
	/**
	 * doQuery is not consulted here. Every year index from 0 to YEARs-1 gets its own request with
	 * the same period and tuple.
	 */
	@Override
	public void request( EdbDate2 period , final EdbTuple tuple , final boolean doQuery ){
		for( int y = 0 ; y < YEARs ; y ++ ){
			request( y , period , tuple );
		}
	}
	/**
	 * Dispatches by tuple type. A tuple that is neither a person nor an organization causes no
	 * request at all.
	 */
	void request( final int y , EdbDate2 period , final EdbTuple tuple ){
		if( tuple.isPerson() ) requestPerson( y,period,(EdbPerson)tuple );
		else if( tuple.isOrganization() ) requestOrganization( y,period,(EdbOrganization)tuple );
	}
	/**
	 * Does nothing at this level. The per-year retrievers are run inside classify(int) instead.
	 */
	@Override
	public void retrieve(){
	}
	/**
	 * Subclass rule that places one mapped tuple into zero or more s_year_kind[y] cells.
	 */
	abstract void classifyWork( final int y , final EdbTuple tuple );
	/**
	 * Convenience form that passes doClassify as true.
	 */
	@Override
	public void classify(){ classify( true ); }
	/**
	 * doClassify is not consulted here. Each year index is classified in turn.
	 */
	@Override
	public void classify( final boolean doClassify ){
		for( int y = 0 ; y < YEARs ; y ++ ){
			classify( y );
		}
	}
	/**
	 * Runs year y's retriever only when EDB works retrieval is enabled, then walks whatever EID
	 * list it holds. Each EID is loaded, mapped and classified.
	 */
	void classify( final int y ){
		retrieve();
		if( EdbDatabook.getEDBworks ) wr_year[y].retrieve();
		for( EdbEID e : wr_year[y].getResultEIDList() ){
			final EdbTuple tuple = edb.getTuple( e );
			// EIDs that no longer resolve to a tuple are skipped silently instead of being
			// classified.
			if( tuple == null ) continue;
			// Mapping comes before classifyWork because classifyWork reads the record's fields
			// through seek and getter calls.
			tuple.mapping();
			classifyWork( y , tuple );
		}
	}
	// }}
	void printSummary( final WorksPage w , final int y , final Databook e ){
		// For each kind, writes a LaTeX \集計値定義 line with the report ID, YEAR[y], a label and the
		// count, and then a total line. Organization databooks also get per-teacher rates.
		int sum = 0;
		for( int i = 0 ; i < kinds.length ; i ++ ){
			final Kind k = kinds[i];
			final int siz = s_year_kind[y][i].size();
			String kn = tbl.name;
			// The label is the table name plus the kind's kname when that text is valid, or plus
			// its eid otherwise. For example, Patent's first kind becomes "特許:特許".
			if( TextUtility.textIsValid( k.kname ) ) kn += ":" + k.kname;
			else kn += ":" + k.eid;
			w.print( WorksPage.F_LaTeX , new EdbDoc.RawText("\\集計値定義{" + e.getID() + "}{" + EdbDatabook.YEAR[y] + "}{" + kn + "}{" + siz + "}\n") );
			if( e != null && e instanceof OrganizationDatabook ){
				final OrganizationDatabook o = (OrganizationDatabook)e;
				// The rate is counts per twelve person-months, computed as 12*siz/personMonthes.
				// For example, siz 6 with personMonthes 24 gives 3.0, printed through textFromReal
				// with 3 as its precision argument. Zero or negative person-months skip the line.
				if( o.yearValues[y].aTeacher.personMonthes > 0 )
					w.print( WorksPage.F_LaTeX , new EdbDoc.RawText("\\集計値定義{" + o.getID() + "}{" + EdbDatabook.YEAR[y] + "}{"
						+ kn + "/T}{" + TextUtility.textFromReal( 3 , (12.0*siz)/o.yearValues[y].aTeacher.personMonthes ) + "}\n") );
				}
			// The total adds up set sizes. In Article one EID sits in several sets, such as 論文 and
			// 英文, so it is counted once per set.
			sum += siz;
		}
		// The total uses the bare table name as its label, with no ":kind" suffix.
		w.print( WorksPage.F_LaTeX , new EdbDoc.RawText("\\集計値定義{" + e.getID() + "}{" + EdbDatabook.YEAR[y] + "}{" + tbl.name + "}{" + sum + "}\n") );
		if( e != null && e instanceof OrganizationDatabook ){
			final OrganizationDatabook o = (OrganizationDatabook)e;
			// Applies the same 12*sum/personMonthes rate to the total, labelled with "/T" after
			// the table name.
			if( o.yearValues[y].aTeacher.personMonthes > 0 )
				w.print( WorksPage.F_LaTeX , new EdbDoc.RawText("\\集計値定義{" + o.getID() + "}{" + EdbDatabook.YEAR[y] + "}{"
					+ tbl.name + "/T}{" + TextUtility.textFromReal( 3 , (12.0*sum)/o.yearValues[y].aTeacher.personMonthes ) + "}\n") );
			}
	}
	/**
	 * Stores each kind's count for year y as a string under keyPath, then the optional sub
	 * segment, then YEAR[y]. Kinds whose keyPath is null are skipped.
	 */
	void addSummary( final UDict dict , final String sub , final int y , final Databook e ){
		// When EDB works retrieval is disabled, nothing is written, so the dictionary keeps
		// whatever values it had.
		if( !EdbDatabook.getEDBworks ) return;
		int sum = 0;
		for( int i = 0 ; i < kinds.length ; i ++ ){
			final Kind k = kinds[i];
			final int siz = s_year_kind[y][i].size();
			if( k.keyPath != null ){
				// Builds a new path from keyPath instead of extending it in place. For Report with
				// sub null, the result is the SocialContribution category name, then "マスメディア",
				// then the year as text.
				UPath path = new UPath( k.keyPath );
				if( sub != null ) path = new UPath( path , sub );
				path = new UPath( path , "" + EdbDatabook.YEAR[y] );
				dict.putNodeObject( path , new UString("" + siz) );
				sum += siz;
			}
		}
	}
	/**
	 * Adds up the set sizes for year y across all kinds. An EID held by several kinds counts once
	 * per kind.
	 */
	int getSum( final int y ){
		int sum = 0;
		for( int k = 0 ; k < kinds.length ; k ++ )
			sum += s_year_kind[y][k].size();
		return sum;
	}
	/**
	 * For each kind, writes one 詳細一覧 environment holding either a 詳細 entry per EID, an item count
	 * in debug mode, or "(なし)". rWorks, when given, marks records that also appear in its
	 * same-index set.
	 */
	void printDetailInLaTeX( final WorksPage w , final Databook e , final int y , final Works rWorks ){
		for( int i = 0 ; i < kinds.length ; i ++ ){
			final Kind k = kinds[i];
			String kn = tbl.name;
			if( TextUtility.textIsValid( k.kname ) ) kn += ":" + k.kname;
			else kn += ":" + k.eid;
			// The environment key joins the report ID and YEAR[y] with ":" and uses the same label
			// rule as printSummary. The kind's display name goes in through EdbDoc.Text, while the
			// markup goes in as RawText.
			w.print( WorksPage.F_LaTeX ,
					new EdbDoc.RawText("\n\\begin{詳細一覧}{" + e.getID() + ":" + EdbDatabook.YEAR[y] + "}{" + kn + "}{"),
					new EdbDoc.Text(k.name) , new EdbDoc.RawText("}\n")
					);
			final EIDSet ca = s_year_kind[y][i];
			// rWorks must have at least as many kinds as this instance, because it is indexed with
			// this instance's i.
			final EIDSet ca_r = ( rWorks != null ? rWorks.s_year_kind[y][i] : null );
			if( ca.size() > 0 ){
				if( EdbDatabook.debug ) w.print( WorksPage.F_LaTeX , new EdbDoc.RawText("(省略: " + ca.size() + "件)\n") );
				else{
					w.print( WorksPage.F_LaTeX , new EdbDoc.RawText("\\begin{詳細リスト}\n") );
					// Walks tbl.l_all and keeps only the members of ca, so entries follow l_all's
					// order, not the set's order.
					for( EdbEID eid : tbl.l_all ){
						if( !ca.contains(eid) ) continue;
						w.print( WorksPage.F_LaTeX , new EdbDoc.RawText("\\詳細{" + eid + "}{") );
						// Adds the "(本務)" mark inside the second argument when the same EID is in
						// rWorks' set for this year and kind.
						if( ca_r != null && ca_r.contains(eid) )
							w.print( WorksPage.F_LaTeX , new EdbDoc.Text("(本務)") );
						w.print( WorksPage.F_LaTeX , new EdbDoc.RawText("}{") );
						w.print( w.createContent( eid ) );
						w.print( WorksPage.F_LaTeX , new EdbDoc.RawText("}\n") );
					}
					w.print( WorksPage.F_LaTeX , new EdbDoc.RawText("\\end{詳細リスト}\n") );
				}
			}
			else w.print( WorksPage.F_LaTeX , new EdbDoc.RawText("(なし)\n") );
			w.print( WorksPage.F_LaTeX , new EdbDoc.RawText("\\end{詳細一覧}\n") );
		}
	}
	/**
	 * Renders each kind as a level-3 heading followed by a table with one numbered row per record.
	 * Article records are sorted and grouped by magazine name, and records from every other table
	 * follow tbl.l_all order.
	 */
	void printDetailInHTML( final WorksPage w , final Databook e , final int y , final Works rWorks ){
		for( int i = 0 ; i < kinds.length ; i ++ ){
			final Kind k = kinds[i];
			String kn = tbl.name;
			// The label uses "." here where the LaTeX output uses ":". It becomes the heading's id
			// attribute, for example "特許.特許".
			if( TextUtility.textIsValid( k.kname ) ) kn += "." + k.kname;
			else kn += "." + k.eid;
			w.print( WorksPage.F_HTML , EdbDoc.RawText.NewLine , EdbDoc.createHeading( 3 , k.name ).add(HTML.Attr.v_id(kn)) );
			w.htmlPuts("<table width=\"100%\" style=\"font-size:90%\">\n");
			final EIDSet ca = s_year_kind[y][i];
			final EIDSet ca_r = ( rWorks != null ? rWorks.s_year_kind[y][i] : null );
			if( ca.size() > 0 ){
				// Debug mode replaces the rows with a single row showing the record count.
				if( EdbDatabook.debug )
					w.print( WorksPage.F_HTML , EdbDoc.createTableRow().add(EdbDoc.createCell("(省略: " + ca.size() + "件)" )) );
				else{
					int n = 1; // num
					// Only Article records go through ArticleSorter, which both orders them and
					// supplies the magazine names used for group header rows.
					if( this instanceof Article ){
						String magazineName = "";
						for( EdbArticle article : ArticleSorter.sort( edb , ca ) ){
							final EdbEID eid = article.eid();
							
							String mn = ArticleSorter.getMagazineName( article );
							// Starts a new oblique header row whenever the magazine name changes,
							// ignoring case. Because magazineName starts as "", the first article
							// gets a header unless its own magazine name is empty.
							if( !magazineName.equalsIgnoreCase( mn ) ){
								w.print( WorksPage.F_HTML , EdbDoc.createTableRow( EdbDoc.TextShape.Oblique ).bgc("#ffc080").add(EdbDoc.createCell(mn,EdbDoc.TextAlign.Left)) );
								magazineName = mn;
							}
							
							// Row colours alternate by n. n=1 gives e0e0ff and n=2 gives e0ffe0. n
							// keeps counting across magazine groups, so numbering never restarts.
							w.htmlPuts("<tr style=\"background-color:#" + ((n%2) == 0 ? "e0ffe0" : "e0e0ff") + "\">\n");
							w.print( WorksPage.F_HTML , EdbDoc.createCell(new EdbDoc.IntegerText(n++),EdbDoc.CellType.Header) );
							final EdbDoc.Container cell = EdbDoc.createCell(EdbDoc.Attribute.NoWrap);
							// The no-wrap cell holds "(本務)" only when rWorks' matching set also
							// contains this EID. Otherwise the cell is empty but still printed,
							// which keeps the columns aligned.
							if( ca_r != null && ca_r.contains(eid) ) cell.addText("(本務)");
							w.print( WorksPage.F_HTML , cell );
							w.print( EdbDoc.createCell( w.createContent( eid ) ) );
							// The last cell links the EID to EDB.
							w.print( WorksPage.F_HTML , EdbDoc.createCell(Misc.createLinkToEDB3("[",eid,"EDB","]")) );
							w.htmlPuts("</tr>\n");
						}
					}
					else{
						// Same row layout as the Article branch, with no grouping, in tbl.l_all
						// order filtered by membership in ca.
						for( EdbEID eid : tbl.l_all ){
							if( !ca.contains(eid) ) continue;
							w.htmlPuts("<tr style=\"background-color:#" + ((n%2) == 0 ? "e0ffe0" : "e0e0ff") + "\">\n");
							w.print( WorksPage.F_HTML , EdbDoc.createCell(new EdbDoc.IntegerText(n++),EdbDoc.CellType.Header) );
							final EdbDoc.Container cell = EdbDoc.createCell(EdbDoc.Attribute.NoWrap);
							if( ca_r != null && ca_r.contains(eid) ) cell.addText("(本務)");
							w.print( WorksPage.F_HTML , cell );
							w.print( EdbDoc.createCell( w.createContent( eid ) ) );
							w.print( WorksPage.F_HTML , EdbDoc.createCell(Misc.createLinkToEDB3("[",eid,"EDB","]")) );
							w.htmlPuts("</tr>\n");
						}
					}
				}
			}
			else w.print( WorksPage.F_HTML , EdbDoc.createTableRow().add( EdbDoc.createCell("(なし)") ) );
			// Each kind's table is closed before the next heading, including the empty and debug
			// cases.
			w.htmlPuts("</table>\n");
		}
	}
	// {{ Article
	static class Article extends Works {
		/**
		 * Article records are matched to a person by author and to an organization by
		 * organization, and counted into nine kinds.
		 */
		static TableInfo myTbl = new TableInfo( "著作" , "article" );
		/**
		 * The indices used by classifyWork are 0 books, 1 papers, 2 international, 3 domestic, 4
		 * English, 5 Japanese, 6 textbooks, 7 undergraduate and 8 graduate. Kinds 7 and 8 share a
		 * display name but differ in kname, so their labels differ.
		 */
		static Kind[] myKinds = {
			new Kind( 0 , "著作(著書)" , "著書",
					new UPath( nameOfCategories[CAT_Research] , "出版著書数" ) ) ,
			new Kind( 0 , "著作(論文)" , "論文",
					new UPath( nameOfCategories[CAT_Research] , "公表論文・作品等数" ) ) ,
			new Kind( 0 , "著作(国際会議)" , "国際会議",
					new UPath( nameOfCategories[CAT_Research] , "国際学会等発表数" ) ) ,
			new Kind( 0 , "著作(国内会議)" , "国内会議",
					new UPath( nameOfCategories[CAT_Research] , "国内学会等発表数" ) ) ,
			new Kind( 0 , "著作(英文)" , "英文",
					new UPath( nameOfCategories[CAT_Research] , "海外論文・海外著書(英文)掲載件数" ) ) ,
			new Kind( 0 , "著作(和文)" , "和文",
					new UPath( nameOfCategories[CAT_Research] , "国内論文・国内著書(和文)掲載件数" ) ) ,
			new Kind( 0 , "著作(教科書)" , "教科書",
					new UPath( nameOfCategories[CAT_Education] , "教科書作成" ) ) ,
			new Kind( 0 , "著作(学生)" , "学生(学部)" ,
					new UPath( nameOfCategories[CAT_Education] , "学生の学会等発表数(学部)" ) ) ,
			new Kind( 0 , "著作(学生)" , "学生(大学院)" ,
					new UPath( nameOfCategories[CAT_Education] , "学生の学会等発表数(大学院)" ) ) ,
			};
		Article(){ super( myTbl , myKinds ); }
		@Override
		public List<String> getPersonXN(){ return Arrays.asList(new String[]{"@.author"}); }
		@Override
		public List<String> getOrganizationXN(){ return Arrays.asList(new String[]{"@.organization"}); }
		/**
		 * Keeps records whose @.date falls within the period.
		 */
		@Override
		public EdbTableCondition baseCondition( EdbDate2 period ){
			return new EdbTableCondition( myTbl.getTable() ,
					EdbColumnCondition.createCondition( myTbl.getTable() , "@.date" , period ) );
		}
		@Override
		void requestWorks( final int y , EdbDate2 period , final EdbCondition condition ){
			// baseCondition builds a fresh table condition on each call, so the extra condition
			// added by requestExec never carries over to another year.
			requestExec( y , baseCondition(period) , condition );
		}
		@Override
		void requestPerson( final int y , EdbDate2 period , final EdbPerson p ){
			requestWorks( y , period , EdbColumnCondition.createCondition( myTbl.getTable() , "@.author" , p.eid() ) );
		}
		@Override
		void requestOrganization( final int y , EdbDate2 period , final EdbOrganization o ){
			requestWorks( y , period , EdbColumnCondition.createCondition( myTbl.getTable() , "@.organization" , o.eid() ) );
		}
		/**
		 * Places one article into the kind slots using its kind code, its category, its language
		 * and student flags.
		 */
		@Override
		void classifyWork( final int y , final EdbTuple tuple ){
			final EdbArticle article = (EdbArticle)tuple;
			final EdbEID eid = article.eid();
			// -1 means the kind code matched nothing. Such an article skips slots 0 to 6 but can
			// still reach the student slots 7 and 8.
			int kno = -1;
			switch( article.getKind().get() ){
			// This code goes to slot 6 when the category is the Education category EID, and to
			// slot 0 otherwise, so it never lands in both.
			case 10442:
				// 教育カテゴリの著書は教科書として数える
				if( article.getCategory().equals( EID_CATEGORY_Education ) ){ kno = 6; break; }
				kno = 0; break;
			// These four codes all go to slot 1.
			case 10443:
			case 10444:
			case 60746:
			case 60752: kno = 1; break;
			// This code goes to slot 2, and the two codes below go to slot 3.
			case 10446: kno = 2; break;
			case 10447:
			case 20015: kno = 3; break;
			default: break;
				}
			if( kno >= 0 ) s_year_kind[y][kno].add( eid );
			// Each counted article also goes into exactly one of slots 4 and 5. For example, a
			// code-10446 article whose language check passes lands in slots 2 and 4.
			if( kno >= 0 ){
				if( languageIsLatin( tuple , "@.language" , "@.title" ) )
					s_year_kind[y][4].add( eid );
				else s_year_kind[y][5].add( eid );
			}
			// The student checks run independently of kno and of each other, so one article may be
			// in slots 7 and 8 at once.
			if( article.scholarClassIsBachelorStudent() ) s_year_kind[y][7].add( eid );
			if( article.scholarClassIsGraduateSchoolStudent() ) s_year_kind[y][8].add( eid );
		}
	}
	// }}
	// {{ Patent
	static class Patent extends Works {
		/**
		 * Patent records are counted by their first valid @.kind EID against each Kind's id. Only
		 * the first kind has a dictionary path.
		 */
		static TableInfo myTbl = new TableInfo( "特許" , "patent" );
		static Kind[] myKinds = {
			new Kind( 10463 , "特許" , "特許" ,
					new UPath( nameOfCategories[CAT_Research] , "特許" , "特許出願数" ) ) ,
			new Kind( 10464 , "実用新案" , "実用新案" ) ,
			new Kind( 373934 , "意匠" , "意匠" ) ,
			};
		Patent(){ super( myTbl , myKinds ); }
		@Override
		public List<String> getPersonXN(){ return Arrays.asList( new String[]{"@.inventor","@.applicant",}); }
		@Override
		public List<String> getOrganizationXN(){ return Arrays.asList(new String[]{"@.organization"}); }
		/**
		 * The period test uses the application date, @.apply.date.
		 */
		@Override
		public EdbTableCondition baseCondition( EdbDate2 period ){
			return new EdbTableCondition( myTbl.getTable() ,
					EdbColumnCondition.createCondition( myTbl.getTable() , "@.apply.date" , period ) );
		}
		@Override
		void requestWorks( final int y , EdbDate2 period , final EdbCondition condition ){
			requestExec( y , baseCondition(period) , condition );
		}
		@Override
		void requestPerson( final int y , EdbDate2 period , final EdbPerson p ){
			requestWorks( y , period , EdbColumnCondition.createCondition( myTbl.getTable() , "@.inventor" , p.eid() ) );
		}
		@Override
		void requestOrganization( final int y , EdbDate2 period , final EdbOrganization o ){
			requestWorks( y , period , EdbColumnCondition.createCondition( myTbl.getTable() , "@.organization" , o.eid() ) );
		}
		@Override
		void classifyWork( final int y , final EdbTuple tuple ){
			// A kind value that matches no Kind id adds the record nowhere. The loop checks every
			// kind, so equal ids would count the record in each.
			final int kind = EdbTC.getFirstValidEID( tuple.seek("@.kind") ).get();
			for( int k = 0 ; k < kinds.length ; k ++ )
				if( kinds[k].eid == kind ) s_year_kind[y][k].add( tuple.eid() );
		}
	}
	// }}
	// {{ Prize
	static class Prize extends Works {
		static TableInfo myTbl = new TableInfo( "賞" , "prize" );
		/**
		 * The kind ids are the category EIDs, and classifyWork uses the same three constants to
		 * choose a slot.
		 */
		static Kind[] myKinds = {
			new Kind( EID_CATEGORY_Education , "賞(教育)" , "教育" ,
					new UPath( nameOfCategories[CAT_Education] , "受賞件数" ) ) ,
			new Kind( EID_CATEGORY_Research , "賞(研究)" , "研究" ,
					new UPath( nameOfCategories[CAT_Research] , "受賞件数" ) ) ,
			new Kind( EID_CATEGORY_SocialContribution , "賞(社会貢献)" , "社会貢献" ,
					new UPath( nameOfCategories[CAT_SocialContribution] , "受賞件数" ) ) , };
		Prize(){ super( myTbl , myKinds ); }
		@Override
		public List<String> getPersonXN(){ return Arrays.asList(new String[]{"@.awardee"}); }
		@Override
		public List<String> getOrganizationXN(){ return Arrays.asList(new String[]{"@.organization"}); }
		@Override
		public EdbTableCondition baseCondition( EdbDate2 period ){
			return new EdbTableCondition( myTbl.getTable() ,
					EdbColumnCondition.createCondition( myTbl.getTable() , "@.date" , period ) );
		}
		@Override
		void requestWorks( final int y , EdbDate2 period , final EdbCondition condition ){
			requestExec( y , baseCondition(period) , condition );
		}
		@Override
		void requestPerson( final int y , EdbDate2 period , final EdbPerson p ){
			requestWorks( y , period , EdbColumnCondition.createCondition( myTbl.getTable() , "@.awardee" , p.eid() ) );
		}
		@Override
		void requestOrganization( final int y , EdbDate2 period , final EdbOrganization o ){
			requestWorks( y , period , EdbColumnCondition.createCondition( myTbl.getTable() , "@.organization" , o.eid() ) );
		}
		/**
		 * Every prize lands in exactly one slot. Education goes to 0, SocialContribution to 2, and
		 * Research, the value 0, or any other category all go to 1.
		 */
		@Override
		void classifyWork( final int y , final EdbTuple tuple ){
			int kind = 0;
			switch( EdbTC.getFirstValidEID( tuple.seek( "@.category" ) ).get() ){
			case EID_CATEGORY_Education: kind = 0; break;
			case EID_CATEGORY_Research: kind = 1; break;
			case EID_CATEGORY_SocialContribution: kind = 2; break;
			case 0: kind = 1; break;
			default: kind = 1; break;
				}
			s_year_kind[y][kind].add( tuple.eid() );
		}
	}
	// }}
	// {{ Teaching
	static class Teaching extends Works {
		/**
		 * Teaching records are linked to persons by @.teacher only, and there is no organization
		 * query.
		 */
		static TableInfo myTbl = new TableInfo( "担当授業" , "teaching" );
		static Kind[] myKinds = { new Kind( 0 , "担当授業" ) , };
		Teaching(){ super( myTbl , myKinds ); }
		@Override
		public List<String> getPersonXN(){ return Arrays.asList(new String[]{"@.teacher"}); }
		@Override
		public List<String> getOrganizationXN(){ return Arrays.asList(new String[]{}); }
		@Override
		public EdbTableCondition baseCondition( EdbDate2 period ){
			// Filters on @.year equal to the period's starting year, not on a date range.
			return new EdbTableCondition( myTbl.getTable() ,
					EdbColumnCondition.createCondition( myTbl.getTable() , "@.year" , period.getDateFrom().year() ) );
		}
		@Override
		void requestWorks( final int y , EdbDate2 period , final EdbCondition condition ){
			requestExec( y , baseCondition(period) , condition );
		}
		@Override
		void requestPerson( final int y , EdbDate2 period , final EdbPerson p ){
			// Requests year y only when the period contains the date built from YEAR[y], month 5,
			// day 1. Year indices whose date falls outside the period get no teaching query.
			if( period.isInner( new EdbDate(EdbDatabook.YEAR[y],5,1) ) )
				requestWorks( y , period , EdbColumnCondition.createCondition( myTbl.getTable() , "@.teacher" , p.eid() ) );
		}
		/**
		 * Empty, so organization reports never collect teaching records.
		 */
		@Override
		void requestOrganization( final int y , EdbDate2 period , final EdbOrganization o ){
		}
		@Override
		void classifyWork( final int y , final EdbTuple tuple ){
			s_year_kind[y][0].add( tuple.eid() );
		}
	}
	// }}
	// {{ Study
	static class Study extends Works {
		/**
		 * Study records are matched by @.researcher, with a "DATE" column condition on the period.
		 * Organization requests do nothing.
		 */
		static TableInfo myTbl = new TableInfo( "研究" , "study" );
		static Kind[] myKinds = { new Kind( 0 , "研究" ) , };
		Study(){ super( myTbl , myKinds ); }
		@Override
		public List<String> getPersonXN(){ return Arrays.asList(new String[]{"@.researcher"}); }
		@Override
		public List<String> getOrganizationXN(){ return Arrays.asList(new String[]{}); }
		@Override
		public EdbTableCondition baseCondition( EdbDate2 period ){
			return new EdbTableCondition( myTbl.getTable() ,
					EdbColumnCondition.createCondition( myTbl.getTable() , "DATE" , period ) );
		}
		@Override
		void requestWorks( final int y , EdbDate2 period , final EdbCondition condition ){
			requestExec( y , baseCondition(period) , condition );
		}
		@Override
		void requestPerson( final int y , EdbDate2 period , final EdbPerson p ){
			requestWorks( y , period , EdbColumnCondition.createCondition( myTbl.getTable() , "@.researcher" , p.eid() ) );
		}
		@Override
		void requestOrganization( final int y , EdbDate2 period , final EdbOrganization o ){
		}
		@Override
		void classifyWork( final int y , final EdbTuple tuple ){
			s_year_kind[y][0].add( tuple.eid() );
		}
	}
	// }}
	// {{ ResearchActivity
	static class ResearchActivity extends Works {
		/**
		 * Research activity records are matched by @.researcher or @.organization, filtered by
		 * @.period.
		 */
		static TableInfo myTbl = new TableInfo( "研究活動" , "researchactivity" );
		static Kind[] myKinds = {
			new Kind( 0 , "研究活動" ) ,
			};
		ResearchActivity(){ super( myTbl , myKinds ); }
		@Override
		public List<String> getPersonXN(){ return Arrays.asList(new String[]{"@.researcher"}); }
		@Override
		public List<String> getOrganizationXN(){ return Arrays.asList(new String[]{"@.organization"}); }
		@Override
		public EdbTableCondition baseCondition( EdbDate2 period ){
			return new EdbTableCondition( myTbl.getTable() ,
					EdbColumnCondition.createCondition( myTbl.getTable() , "@.period" , period ) );
		}
		@Override
		void requestWorks( final int y , EdbDate2 period , final EdbCondition condition ){
			requestExec( y , baseCondition(period) , condition );
		}
		@Override
		void requestPerson( final int y , EdbDate2 period , final EdbPerson p ){
			requestWorks( y , period , EdbColumnCondition.createCondition( myTbl.getTable() , "@.researcher" , p.eid() ) );
		}
		@Override
		void requestOrganization( final int y , EdbDate2 period , final EdbOrganization o ){
			requestWorks( y , period , EdbColumnCondition.createCondition( myTbl.getTable() , "@.organization" , o.eid() ) );
		}
		@Override
		void classifyWork( final int y , final EdbTuple tuple ){
			s_year_kind[y][0].add( tuple.eid() );
		}
	}
	// }}
	// {{ Collaboration
	static class Collaboration extends Works {
		/**
		 * Collaboration records reach a person through the nested @.organization.researcher
		 * column, and reach an organization through @.organization.
		 */
		static TableInfo myTbl = new TableInfo( "共同研究" , "collaboration" );
		static Kind[] myKinds = {
			new Kind( 0 , "共同研究" ) ,
			};
		Collaboration(){ super( myTbl , myKinds ); }
		@Override
		public List<String> getPersonXN(){ return Arrays.asList(new String[]{"@.organization.researcher"}); }
		@Override
		public List<String> getOrganizationXN(){ return Arrays.asList(new String[]{"@.organization"}); }
		@Override
		public EdbTableCondition baseCondition( EdbDate2 period ){
			return new EdbTableCondition( myTbl.getTable() ,
					EdbColumnCondition.createCondition( myTbl.getTable() , "@.period" , period ) );
		}
		@Override
		void requestWorks( final int y , EdbDate2 period , final EdbCondition condition ){
			requestExec( y , baseCondition(period) , condition );
		}
		@Override
		void requestPerson( final int y , EdbDate2 period , final EdbPerson p ){
			requestWorks( y , period , EdbColumnCondition.createCondition( myTbl.getTable() , "@.organization.researcher" , p.eid() ) );
		}
		@Override
		void requestOrganization( final int y , EdbDate2 period , final EdbOrganization o ){
			requestWorks( y , period , EdbColumnCondition.createCondition( myTbl.getTable() , "@.organization" , o.eid() ) );
		}
		@Override
		void classifyWork( final int y , final EdbTuple tuple ){
			s_year_kind[y][0].add( tuple.eid() );
		}
	}
	// }}
	// {{ CircleAssist
	static class CircleAssist extends Works {
		/**
		 * Circle advising records are matched by @.teacher only, filtered by @.period.
		 */
		static TableInfo myTbl = new TableInfo( "サークル助言" , "circleassist" );
		static Kind[] myKinds = {
			new Kind( 0 , "サークル助言" ) ,
			};
		CircleAssist(){ super( myTbl , myKinds ); }
		@Override
		public List<String> getPersonXN(){ return Arrays.asList(new String[]{"@.teacher"}); }
		@Override
		public List<String> getOrganizationXN(){ return Arrays.asList(new String[]{}); }
		@Override
		public EdbTableCondition baseCondition( EdbDate2 period ){
			return new EdbTableCondition( myTbl.getTable() ,
					EdbColumnCondition.createCondition( myTbl.getTable() , "@.period" , period ) );
		}
		@Override
		void requestWorks( final int y , EdbDate2 period , final EdbCondition condition ){
			requestExec( y , baseCondition(period) , condition );
		}
		@Override
		void requestPerson( final int y , EdbDate2 period , final EdbPerson p ){
			requestWorks( y , period , EdbColumnCondition.createCondition( myTbl.getTable() , "@.teacher" , p.eid() ) );
		}
		@Override
		void requestOrganization( final int y , EdbDate2 period , final EdbOrganization o ){
		}
		@Override
		void classifyWork( final int y , final EdbTuple tuple ){
			s_year_kind[y][0].add( tuple.eid() );
		}
	}
	// }}
	// {{ AcademicSocietyActivity
	static class AcademicSocietyActivity extends Works {
		static TableInfo myTbl = new TableInfo( "学会活動" , "academicsocietyactivity" );
		/**
		 * Its single kind is written to the dictionary under the SocialContribution category.
		 */
		static Kind[] myKinds = {
			new Kind( 0 , "学会活動" ,
					new UPath( nameOfCategories[CAT_SocialContribution] , "学会活動等" ) ) ,
			};
		AcademicSocietyActivity(){ super( myTbl , myKinds ); }
		@Override
		public List<String> getPersonXN(){ return Arrays.asList(new String[]{"@.person"}); }
		@Override
		public List<String> getOrganizationXN(){ return Arrays.asList(new String[]{}); }
		/**
		 * Passes two column conditions, DATE and @.post.period, both built from the same period.
		 * EdbTableCondition decides how they combine.
		 */
		@Override
		public EdbTableCondition baseCondition( EdbDate2 period ){
			return new EdbTableCondition( myTbl.getTable() ,
					 new EdbColumnCondition[]{
					EdbColumnCondition.createCondition( myTbl.getTable() , "DATE" , period ) ,
					EdbColumnCondition.createCondition( myTbl.getTable() , "@.post.period" , period ) ,
					});
		}
		@Override
		void requestWorks( final int y , EdbDate2 period , final EdbCondition condition ){
			requestExec( y , baseCondition(period) , condition );
		}
		@Override
		void requestPerson( final int y , EdbDate2 period , final EdbPerson p ){
			requestWorks( y , period , EdbColumnCondition.createCondition( myTbl.getTable() , "@.person" , p.eid() ) );
		}
		/**
		 * Empty, so organization reports collect no records from this table.
		 */
		@Override
		void requestOrganization( final int y , EdbDate2 period , final EdbOrganization o ){
		}
		@Override
		void classifyWork( final int y , final EdbTuple tuple ){
			s_year_kind[y][0].add( tuple.eid() );
		}
	}
	// }}
	// {{ SocialActivity
	static class SocialActivity extends Works {
		static TableInfo myTbl = new TableInfo( "社会活動" , "socialactivity" );
		/**
		 * The single kind feeds the SocialContribution dictionary entry "外部組織参画件数". Records match
		 * a person through @.person or an organization through @.organization.
		 */
		static Kind[] myKinds = {
			new Kind( 0 , "社会活動" ,
					new UPath( nameOfCategories[CAT_SocialContribution] , "外部組織参画件数" ) ) ,
			};
		SocialActivity(){ super( myTbl , myKinds ); }
		@Override
		public List<String> getPersonXN(){ return Arrays.asList(new String[]{"@.person"}); }
		@Override
		public List<String> getOrganizationXN(){ return Arrays.asList(new String[]{"@.organization"}); }
		/**
		 * Uses the same DATE and @.post.period pair as AcademicSocietyActivity.
		 */
		@Override
		public EdbTableCondition baseCondition( EdbDate2 period ){
			return new EdbTableCondition( myTbl.getTable() ,
					 new EdbColumnCondition[]{
					EdbColumnCondition.createCondition( myTbl.getTable() , "DATE" , period ) ,
					EdbColumnCondition.createCondition( myTbl.getTable() , "@.post.period" , period ) ,
					});
		}
		@Override
		void requestWorks( final int y , EdbDate2 period , final EdbCondition condition ){
			requestExec( y , baseCondition(period) , condition );
		}
		@Override
		void requestPerson( final int y , EdbDate2 period , final EdbPerson p ){
			requestWorks( y , period , EdbColumnCondition.createCondition( myTbl.getTable() , "@.person" , p.eid() ) );
		}
		@Override
		void requestOrganization( final int y , EdbDate2 period , final EdbOrganization o ){
			requestWorks( y , period , EdbColumnCondition.createCondition( myTbl.getTable() , "@.organization" , o.eid() ) );
		}
		@Override
		void classifyWork( final int y , final EdbTuple tuple ){
			s_year_kind[y][0].add( tuple.eid() );
		}
	}
	// }}
	// {{ Dispatch
	static class Dispatch extends Works {
		/**
		 * Teacher dispatch records are matched by @.person or @.organization and filtered by
		 * @.period. Nothing goes to the dictionary.
		 */
		static TableInfo myTbl = new TableInfo( "教員派遣" , "dispatch" );
		static Kind[] myKinds = {
			new Kind( 0 , "教員派遣" ) ,
			};
		Dispatch(){ super( myTbl , myKinds ); }
		@Override
		public List<String> getPersonXN(){ return Arrays.asList(new String[]{"@.person"}); }
		@Override
		public List<String> getOrganizationXN(){ return Arrays.asList(new String[]{"@.organization"}); }
		@Override
		public EdbTableCondition baseCondition( EdbDate2 period ){
			return new EdbTableCondition( myTbl.getTable() ,
					EdbColumnCondition.createCondition( myTbl.getTable() , "@.period" , period ) );
		}
		@Override
		void requestWorks( final int y , EdbDate2 period , final EdbCondition condition ){
			requestExec( y , baseCondition(period) , condition );
		}
		@Override
		void requestPerson( final int y , EdbDate2 period , final EdbPerson p ){
			requestWorks( y , period , EdbColumnCondition.createCondition( myTbl.getTable() , "@.person" , p.eid() ) );
		}
		@Override
		void requestOrganization( final int y , EdbDate2 period , final EdbOrganization o ){
			requestWorks( y , period , EdbColumnCondition.createCondition( myTbl.getTable() , "@.organization" , o.eid() ) );
		}
		@Override
		void classifyWork( final int y , final EdbTuple tuple ){
			s_year_kind[y][0].add( tuple.eid() );
		}
	}
	// }}
	// {{ Report
	static class Report extends Works {
		/**
		 * Report records are matched to a person through @.subject and filtered by @.date. The
		 * single kind feeds the SocialContribution dictionary.
		 */
		static TableInfo myTbl = new TableInfo( "報道" , "report" );
		static Kind[] myKinds = {
			new Kind( 0 , "報道" ,
					new UPath( nameOfCategories[CAT_SocialContribution] , "マスメディア" ) )
			};
		Report(){ super( myTbl , myKinds ); }
		@Override
		public List<String> getPersonXN(){ return Arrays.asList(new String[]{"@.subject"}); }
		@Override
		public List<String> getOrganizationXN(){ return Arrays.asList(new String[]{"@.organization"}); }
		@Override
		public EdbTableCondition baseCondition( EdbDate2 period ){
			return new EdbTableCondition( myTbl.getTable() ,
					EdbColumnCondition.createCondition( myTbl.getTable() , "@.date" , period ) );
		}
		@Override
		void requestWorks( final int y , EdbDate2 period , final EdbCondition condition ){
			requestExec( y , baseCondition(period) , condition );
		}
		@Override
		void requestPerson( final int y , EdbDate2 period , final EdbPerson p ){
			requestWorks( y , period , EdbColumnCondition.createCondition( myTbl.getTable() , "@.subject" , p.eid() ) );
		}
		@Override
		void requestOrganization( final int y , EdbDate2 period , final EdbOrganization o ){
			requestWorks( y , period , EdbColumnCondition.createCondition( myTbl.getTable() , "@.organization" , o.eid() ) );
		}
		@Override
		void classifyWork( final int y , final EdbTuple tuple ){
			s_year_kind[y][0].add( tuple.eid() );
		}
	}
	// }}
	// {{ SocialCollaboration
	static class SocialCollaboration extends Works {
		/**
		 * The table key here is "socialcooperation", which differs from the class name. Records
		 * are matched by @.person or @.organization.
		 */
		static TableInfo myTbl = new TableInfo( "社会連携" , "socialcooperation" );
		static Kind[] myKinds = {
			new Kind( 0 , "社会連携" ) ,
			};
		SocialCollaboration(){ super( myTbl , myKinds ); }
		@Override
		public List<String> getPersonXN(){ return Arrays.asList(new String[]{"@.person"}); }
		@Override
		public List<String> getOrganizationXN(){ return Arrays.asList(new String[]{"@.organization"}); }
		@Override
		public EdbTableCondition baseCondition( EdbDate2 period ){
			return new EdbTableCondition( myTbl.getTable() ,
					EdbColumnCondition.createCondition( myTbl.getTable() , "@.period" , period ) );
		}
		@Override
		void requestWorks( final int y , EdbDate2 period , final EdbCondition condition ){
			requestExec( y , baseCondition(period) , condition );
		}
		@Override
		void requestPerson( final int y , EdbDate2 period , final EdbPerson p ){
			requestWorks( y , period , EdbColumnCondition.createCondition( myTbl.getTable() , "@.person" , p.eid() ) );
		}
		@Override
		void requestOrganization( final int y , EdbDate2 period , final EdbOrganization o ){
			requestWorks( y , period , EdbColumnCondition.createCondition( myTbl.getTable() , "@.organization" , o.eid() ) );
		}
		@Override
		void classifyWork( final int y , final EdbTuple tuple ){
			s_year_kind[y][0].add( tuple.eid() );
		}
	}
	// }}
	// {{ DispatchLecturer
	static class DispatchLecturer extends Works {
		/**
		 * Lecturer dispatch records are matched by @.teacher and feed the SocialContribution
		 * dictionary entry "一般市民向け講演依頼件数".
		 */
		static TableInfo myTbl = new TableInfo( "講師派遣" , "dispatchlecturer" );
		static Kind[] myKinds = {
			new Kind( 0 , "講師派遣" ,
					new UPath( nameOfCategories[CAT_SocialContribution] , "一般市民向け講演依頼件数" ) ) ,
			};
		DispatchLecturer(){ super( myTbl , myKinds ); }
		@Override
		public List<String> getPersonXN(){ return Arrays.asList(new String[]{"@.teacher"}); }
		@Override
		public List<String> getOrganizationXN(){ return Arrays.asList(new String[]{"@.organization"}); }
		@Override
		public EdbTableCondition baseCondition( EdbDate2 period ){
			return new EdbTableCondition( myTbl.getTable() ,
					EdbColumnCondition.createCondition( myTbl.getTable() , "@.period" , period ) );
		}
		@Override
		void requestWorks( final int y , EdbDate2 period , final EdbCondition condition ){
			requestExec( y , baseCondition(period) , condition );
		}
		@Override
		void requestPerson( final int y , EdbDate2 period , final EdbPerson p ){
			requestWorks( y , period , EdbColumnCondition.createCondition( myTbl.getTable() , "@.teacher" , p.eid() ) );
		}
		@Override
		void requestOrganization( final int y , EdbDate2 period , final EdbOrganization o ){
			requestWorks( y , period , EdbColumnCondition.createCondition( myTbl.getTable() , "@.organization" , o.eid() ) );
		}
		@Override
		void classifyWork( final int y , final EdbTuple tuple ){
			s_year_kind[y][0].add( tuple.eid() );
		}
	}
	// }}
	// {{ PostHistory
	static class PostHistory extends Works {
		/**
		 * Post history records are matched by @.person only. Organization requests do nothing.
		 */
		static TableInfo myTbl = new TableInfo( "役歴" , "posthistory" );
		static Kind[] myKinds = {
			new Kind( 0 , "役歴" ) ,
			};
		PostHistory(){ super( myTbl , myKinds ); }
		@Override
		public List<String> getPersonXN(){ return Arrays.asList(new String[]{"@.person"}); }
		@Override
		public List<String> getOrganizationXN(){ return Arrays.asList(new String[]{}); }
		@Override
		public EdbTableCondition baseCondition( EdbDate2 period ){
			return new EdbTableCondition( myTbl.getTable() ,
					EdbColumnCondition.createCondition( myTbl.getTable() , "@.period" , period ) );
		}
		@Override
		void requestWorks( final int y , EdbDate2 period , final EdbCondition condition ){
			requestExec( y , baseCondition(period) , condition );
		}
		@Override
		void requestPerson( final int y , EdbDate2 period , final EdbPerson p ){
			requestWorks( y , period , EdbColumnCondition.createCondition( myTbl.getTable() , "@.person" , p.eid() ) );
		}
		@Override
		void requestOrganization( final int y , EdbDate2 period , final EdbOrganization o ){
		}
		@Override
		void classifyWork( final int y , final EdbTuple tuple ){
			s_year_kind[y][0].add( tuple.eid() );
		}
	}
	// }}
	// {{ Conference
	static class Conference extends Works {
		/**
		 * Conference records are matched to a person through @.promoter and to an organization
		 * through @.organization.
		 */
		static TableInfo myTbl = new TableInfo( "集会" , "conference" );
		static Kind[] myKinds = {
			new Kind( 0 , "集会" ) ,
			};
		Conference(){ super( myTbl , myKinds ); }
		@Override
		public List<String> getPersonXN(){ return Arrays.asList(new String[]{"@.promoter"}); }
		@Override
		public List<String> getOrganizationXN(){ return Arrays.asList(new String[]{"@.organization"}); }
		@Override
		public EdbTableCondition baseCondition( EdbDate2 period ){
			return new EdbTableCondition( myTbl.getTable() ,
					EdbColumnCondition.createCondition( myTbl.getTable() , "@.period" , period ) );
		}
		@Override
		void requestWorks( final int y , EdbDate2 period , final EdbCondition condition ){
			requestExec( y , baseCondition(period) , condition );
		}
		@Override
		void requestPerson( final int y , EdbDate2 period , final EdbPerson p ){
			requestWorks( y , period , EdbColumnCondition.createCondition( myTbl.getTable() , "@.promoter" , p.eid() ) );
		}
		@Override
		void requestOrganization( final int y , EdbDate2 period , final EdbOrganization o ){
			requestWorks( y , period , EdbColumnCondition.createCondition( myTbl.getTable() , "@.organization" , o.eid() ) );
		}
		@Override
		void classifyWork( final int y , final EdbTuple tuple ){
			s_year_kind[y][0].add( tuple.eid() );
		}
	}
	// }}
	// {{ OpenCampus
	static class OpenCampus extends Works {
		static TableInfo myTbl = new TableInfo( "オープンキャンパス" , "opencampus" );
		/**
		 * Open campus records are matched by @.teacher or @.organization. The single kind feeds
		 * the SocialContribution entry "公開講座担当数".
		 */
		static Kind[] myKinds = {
			new Kind( 0 , "オープンキャンパス" ,
					new UPath( nameOfCategories[CAT_SocialContribution] , "公開講座担当数" ) ) ,
			};
		OpenCampus(){ super( myTbl , myKinds ); }
		@Override
		public List<String> getPersonXN(){ return Arrays.asList(new String[]{"@.teacher"}); }
		@Override
		public List<String> getOrganizationXN(){ return Arrays.asList(new String[]{"@.organization"}); }
		@Override
		public EdbTableCondition baseCondition( EdbDate2 period ){
			return new EdbTableCondition( myTbl.getTable() ,
					EdbColumnCondition.createCondition( myTbl.getTable() , "@.period" , period ) );
		}
		@Override
		void requestWorks( final int y , EdbDate2 period , final EdbCondition condition ){
			requestExec( y , baseCondition(period) , condition );
		}
		@Override
		void requestPerson( final int y , EdbDate2 period , final EdbPerson p ){
			requestWorks( y , period , EdbColumnCondition.createCondition( myTbl.getTable() , "@.teacher" , p.eid() ) );
		}
		@Override
		void requestOrganization( final int y , EdbDate2 period , final EdbOrganization o ){
			requestWorks( y , period , EdbColumnCondition.createCondition( myTbl.getTable() , "@.organization" , o.eid() ) );
		}
		@Override
		void classifyWork( final int y , final EdbTuple tuple ){
			s_year_kind[y][0].add( tuple.eid() );
		}
	}
	// }}
	// {{ Exec
	void requestExec( final int y , final EdbTableCondition tcon ){
		// When EDB works retrieval is disabled, nothing is sent, so classify later finds no
		// results for this year.
		if( !EdbDatabook.getEDBworks ) return;
		// If year y's retriever already reports queried(), the new condition is dropped instead of
		// being sent.
		if( wr_year[y].queried() ) return;
		wr_year[y].request( tcon );
	}
	/**
	 * Adds c to the given table condition in place before sending it. Callers pass a freshly built
	 * baseCondition, so the change stays local to one request.
	 */
	void requestExec( final int y , final EdbTableCondition tcon , final EdbCondition c ){
		tcon.addCondition( c );
		requestExec( y , tcon );
	}
	/**
	 * Array form of the method above. It adds every condition in c to tcon before sending.
	 */
	void requestExec( final int y , final EdbTableCondition tcon , final EdbCondition[] c ){
		tcon.addConditions( c );
		requestExec( y , tcon );
	}
	// }}

}
