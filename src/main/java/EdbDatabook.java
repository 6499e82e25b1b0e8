/*
 * Runs one step of an organization evaluation databook from the command line. main reads the
 * options and a required configuration file, then execute sets up pages, the graph configuration,
 * groups and data paths, and opens EDB either connected or standalone. execute then runs the
 * operation whose name matches the command. Each operation is a DOP subclass created by reflection
 * from the operations table and given the EDB handle, the data files and its own configuration
 * dictionary. The modifier operations load the databook from the base file, change it, and write
 * it back only when the change succeeds. State is shared through static fields set by main and
 * execute, so execute relies on main having parsed the options first.
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.databook.ArticleSorter;
import jp.ac.tokushima_u.db.databook.IDConversion;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.media.Media;
import jp.ac.tokushima_u.db.media.USS;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepositoryClient;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDate;
import jp.ac.tokushima_u.edb.EdbDate2;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbEIDHolder;
import jp.ac.tokushima_u.edb.works.WorksGraph;
import jp.ac.tokushima_u.edb.works.WorksManager;
import jp.ac.tokushima_u.edb.works.WorksPage;

/**
 * Acts as the WorksManager for the whole run. main creates one instance, execute gives it the EDB,
 * term and grapher settings through inherited setters, and almost everything else is kept in
 * static fields.
 */
public class EdbDatabook extends WorksManager {

        /**
         * Databook version
         */
    private static final double EdbDatabook_VERSION = 2021.0;
	
	/**
	 * EDBホルダ
	 */
	private static EDB edb;
	
        /**
         * Usage
         */
	private static String[] usage = {
            "Usage: EdbDatabook -version",
            "Usage: EdbDatabook list-file additional-dir evalsheet",
        };

	//年度
	static final int[] YEAR = { 2005, 2006, 2007, 2008, 2009, 2010, 2011, 2012, 2013, 2014, 2015, 2016, 2017, 2018, 2019, 2020, 2021, 2022 };
	/**
	 * YEAR must hold consecutive years, because execute computes the last year of the term as
	 * YEAR[0]+YEARs-1. With 18 entries starting at 2005 that gives 2022, which matches the last
	 * entry.
	 */
	static final int YEARs = YEAR.length;
	
	//印字用年度
	static final int[] PrintYEAR = { 2005, 2006, 2007, 2008, 2009, 2010, 2011, 2012, 2013, 2014, 2015, 2016, 2017, 2018, 2019, 2020, 2021, 2022 };
	static final int PrintYEARs = PrintYEAR.length;
	
	//評価対象年度
    static final int TARGET_YEAR = 2021;

    /** UTLFリポジトリクライアント */
	static UTLFRepositoryClient repository;

        /** 集計対象期間 */
        static EdbDate2 period;

	/** 無視対象判定 */
    @Override
	public boolean isOmitted(EdbEIDHolder eh) { return false; }
    
        /** デバッグモード */
        static boolean debug = false;

        /** グラフ作成抑止 */
        static boolean nograph = false;

        /** 研究業績グラフ用データ取り寄せ用 */
        static boolean getEDBworks = false;

    /**
     * EDBと接続して評価集計を行います。
     */
    static boolean connectEDB = false;

    /**
     * 印刷出力先へのパス
     */
    static String PRINT_DIR = "print";

    /**
     * データファイルへのパス
     */
    static String DATA_DIR = "data";

        /**
         * コマンドラインUsage表示。
         */
	private static void usage_and_exit() {
		for (int i=0; i<usage.length; ++i)
			System.err.println(usage[i]);
		// Exits with status 1, so no caller continues past this call.
		System.exit(1);
	}

        /**
         * EDBと接続。
         * @return 接続の成否。
         */
	private static boolean edb_connect() {
		// A new EDB object is made on each call and stored in the static field that execute later
		// passes to setEDB and to every operation.
		edb = new EDB();
		// Without connect-EDB, EDB runs standalone and this method returns true. Only a failed
		// live connection returns false, and execute turns that into the usage exit.
		if (!connectEDB)
			edb.standalone();
		else
			if (!edb.connect()) {
                            System.err.println("Cannot connect to EDB");
                            return false;
                        }
		return true;
	}

        /**
         * 組織集計結果を一枚にまとめるためのグループ化を備えたDatabook
         */
        static List<GroupDatabook> groups = new ArrayList<GroupDatabook>();

    /**
     * 指定されたグループのDatabookに、所属組織を追加します。
     * @param name グループ名。
     * @param eids 所属組織のEID (ローカルID)。
     */
	private static void makeGroup(String name, String[] eids) {
		// Group names are matched exactly, and a name seen again reuses its GroupDatabook. So
		// several Member entries with the same Name all end up in one group.
		GroupDatabook gw0 = null;
		for (GroupDatabook gw : groups)
            if (gw.name.equals(name)) {
                gw0 = gw;
                break;
            }
		if (gw0 == null) {
			gw0 = new GroupDatabook(edb, name);
			groups.add(gw0);
		}
		// Each local ID text is converted to an integer EID before it is added to the group found
		// or created above.
		for (int i=0; i<eids.length; ++i)
			gw0.add(TextUtility.textToInteger(eids[i]));
	}

    /**
     * 指定されたUTLFに基づき、指定されたグループのDatabookに、所属組織を追加します。
     * @param utlf UTLF。
     * @throws UTLFException
     */
	private static void makeGroup(UTLF utlf) throws UTLFException {
		// Expects the content dictionary to hold a list of dictionaries, each with a Name text and
		// a Member list of references.
		UDict dict = utlf.getContentDict();
        for (UDict gdict : dict.getObjectList(UDict.class, "")) {
            String name = gdict.getNodeObject(new UPath("Name")).getText();

            for (UReference member : gdict.getObjectList(UReference.class, new UPath("Member"))) {
                // References that are not UTLF IDs are skipped without any message.
                if (!member.isUTLFId())
                    continue;
                UTLFId id = member.toUTLFId();
                // The local part of the ID is matched against the pattern EID=(.*), and the
                // resulting strings are added as EIDs to the group named above.
                String[] lid = id.getLocalId("EID=(.*)");
                makeGroup(name, lid);
            }
        }
    }

    static String title = "";
    static String title_suffix = "";
    /**
     * Replaced in execute by the organization-EID from the configuration, which defaults to EDB's
     * own top organization. The modifiers look up their top databook by this EID.
     */
    static EdbEID topEID = EdbEID.NULL;
    /**
     * Set by the -conf option; main exits through usage when configDict is still null after
     * parsing.
     */
    static File conffile = null;
    static UTLF config = null;
    static UDict configDict = null;
    /**
     * Set by -graph-conf; execute exits with status 1 when it is missing.
     */
    static File graphConfigFile = null;

    /**
     * EdbDatabook。
     */
    static EdbDatabook bookmaker;

    /**
     * Optional -grid value; when it is valid text, main sets up the Media default grid with it
     * before the repository and operations are created.
     */
    static String gridName;

    /**
     * グラフ設定データ
     */
    static WorksGraph.Config graphConfig;

    /**
     * EdbDatabook の main
     * @param args　コマンドライン引数。
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
		// Both streams are rewrapped as UTF-8 with auto-flush, so output is encoded the same
		// whatever the platform default is, and it is flushed on each println.
		System.setOut(new PrintStream(System.out, true, "UTF-8"));
		System.setErr(new PrintStream(System.err, true, "UTF-8"));

        // -version is honored only as the first argument and is handled before any configuration
        // is read.
        if (args.length >= 1 && args[0].equals("-version")) {
            System.out.println(Double.toString(EdbDatabook_VERSION));
            System.exit(0);
        }

        String cmd = "";
		// These names are only fallbacks. execute rebuilds both paths under DATA_DIR from the base
		// and organization-list keys of the configuration, using these names when a key is absent.
		File basefile = new File("organization-evaluation.utlf");
		File organization_list_file = new File("organization-list.utlf");
		
		// Options that take a value consume the next argument. If that value is missing, the
		// option falls through to the last branch, so a trailing -printdir can itself become the
		// command. The first argument that matches no option becomes cmd, and later ones are
		// ignored. -conf reads its file at once, so an unreadable configuration throws out of
		// main.
		for (int i=0; i<args.length; ++i) 
            if ("-printdir".equals(args[i]) && i+1<args.length)
                PRINT_DIR = args[++i];
            else if ("-datadir".equals(args[i]) && i+1<args.length)
                DATA_DIR = args[++i];
            else if ("-conf".equals(args[i]) && i+1<args.length) {
                conffile = new File(args[++i]);
                config = new UTLF(conffile);
                configDict = config.getContentDict();
            } else if ("-graph-conf".equals(args[i]) && i+1<args.length)
                graphConfigFile = new File(args[++i]);
            else if ("-debug".equals(args[i]))
                debug = true;
            else if ("-nograph".equals(args[i]))
                nograph = true;
            else if (args[i].equals("-grid") && i+1<args.length)
                gridName = args[++i];
            else if (!TextUtility.textIsValid(cmd))
                cmd = args[i];

        // -conf is required; without it usage is printed and the program exits with status 1.
        if (configDict==null)
            usage_and_exit();

        if (TextUtility.textIsValid(gridName))
            Media.setupDefaultGrid(gridName);

        repository = Logistics.createRepositoryClient(true, false);
		bookmaker = new EdbDatabook();
		// The manager is handed to Databook before execute, so it is already in place when any
		// operation runs.
		Databook.manager = bookmaker;
		bookmaker.execute(cmd, basefile, organization_list_file);

		// Exits with status 0 whenever execute returns normally, whatever the operation itself
		// returned.
		System.exit(0);
	}

    /**
     * Spreadsheet savers registered through registSpreadSheetSavers are collected here, and
     * execute waits for them after the operation finishes.
     */
    List<USS.Saver> uss_savers = new ArrayList<USS.Saver>();

    void registSpreadSheetSavers(List<USS.Saver> savers) {
        // A null list is ignored.
        if (savers!=null)
            uss_savers.addAll(savers);
    }

        /**
         * コマンドライン具備事項に基づき、EDBからの研究業績の集計作業を実行します。
         * @param cmd
         * @param basefile データファイル名1。
         * @param organization_list_file データファイル名辞書2。
         * @throws UTLFException
         * @throws InstantiationException
         * @throws IOException
         * @throws IllegalAccessException
         */
    void execute(String cmd, File basefile, File organization_list_file)
            throws UTLFException, InstantiationException, IOException, IllegalAccessException
    {

        // Page output is set up under PRINT_DIR, with the shared stylesheet and no script, before
        // any operation can open a page.
        WorksPage.initialize(PRINT_DIR);
        WorksPage.setStyleSheet(new File("css/common.css"));
        WorksPage.setJavaScript(null);


        /*
         *最初にグラフの設定をしておく
         */
		if (graphConfigFile!=null) {
			// A graph configuration is mandatory. A read or parse failure and a missing
			// -graph-conf both end the program with status 1.
			try {
				UTLF u = new UTLF(graphConfigFile);
				if (u!=null) {
					graphConfig = new WorksGraph.Config(u.getContentDict());
					graphConfig.setNumberOfMakers(64);
				}
			} catch (UTLFException ex) {
				System.err.println(ex);
				System.exit(1);
			} catch (IOException ex) {
				System.err.println(ex);
				System.exit(1);
			}
		} else {
            System.err.println("Option -graph-conf must be set.");
            System.exit(1);
		}
		// The grapher receives the configuration first. Next, graphConfig.target is set to the
		// index of TARGET_YEAR in YEAR (2021 is index 16) and is left unchanged if that year is
		// absent. Graph workers start only without -nograph.
		setGrapher(graphConfig);
	
		//対象年を決定
		for (int x=0; x<YEARs; ++x)
			if (YEAR[x]==TARGET_YEAR)
				graphConfig.target = x;
		
		  		  
		//グラフ描画ワーカー初期化
		if (!nograph)
			graphConfig.initialize();
		
        // An optional group URL is fetched and parsed here, so the groups exist before the
        // hierarchy and evaluation operations loop over them.
        String group_url = configDict.getText("group", null);
	if (group_url!=null) {
	    UTLF utlf = new UTLF(new URL(group_url));
	    if (utlf!=null)
		makeGroup(utlf);
	}
		
        title = configDict.getText("title", "");

        // The top organization defaults to EDB's own top EID when organization-EID is not
        // configured.
        topEID = new EdbEID((int)configDict.getInteger("organization-EID", EDB.EID_MyOrganizationTop.get()));
        System.err.println("\torganization-EID: "+ topEID);
        organization_list_file = new File(DATA_DIR+"/"+configDict.getText("organization-list", organization_list_file.toString()));
        System.err.println("\torganization-list: " + organization_list_file);
        basefile = new File(DATA_DIR+"/"+configDict.getText("base", basefile.toString()));
        System.err.println("\tbase: " + basefile);

        // The command selects the dictionary operation/<cmd> in the configuration, and without it
        // the program exits through usage. That dictionary's command key can point the name at a
        // different entry of the operations table. Its connect-EDB and GetEDBWorks keys override
        // the static flags.
        UObject uo = configDict.getObject(new UPath("operation", cmd));
        if (uo==null || !uo.isDict())
            usage_and_exit();
        UDict cmdDict = uo.asDict();
        cmd = cmdDict.getText("command", cmd);
        connectEDB = cmdDict.getBoolean("connect-EDB", connectEDB);
        System.err.println("\tconnectEDB: " + connectEDB);
        getEDBworks = cmdDict.getBoolean("GetEDBWorks", getEDBworks);
        System.err.println("\tGetEDBWorks: " + getEDBworks);
        // EDB is opened only after connect-EDB is known, because edb_connect reads that flag.
        if (!edb_connect())
            usage_and_exit();
        setEDB(edb);
        // The term covers every year in YEAR. egBegin is paired with egEnd and egClose at the end
        // of execute.
        setTerm(YEAR[0], YEAR[0]+YEARs-1, true);
        edb.egBegin();
        
        // The present date for EDB is pinned to 1 May of TARGET_YEAR.
        edb.setPresent(new EdbDate(TARGET_YEAR, 5, 1).intValue());
		
        // The period runs from April of the first year to March after the last year, here 2005-04
        // to 2023-03, so it covers every April-to-March year in YEAR.
        period = new EdbDate2(new EdbDate(YEAR[0], 4, 0), new EdbDate(YEAR[YEARs-1]+1, 3, 99));
		
        // An optional ID conversion table under DATA_DIR is loaded before any operation runs.
        String conf = configDict.getText("ID-conversion", null);
        if (conf!=null) {
            IDConversion.loadTable(new File(DATA_DIR+"/"+conf));
            System.err.println("\tID-conversion: " + conf);
        }

        // The NIAD-DB organization-column setting is stored in a static field of Importer_NIADDB,
        // and is null when absent.
        Importer_NIADDB.NIAD_SOSHIKI_CD = configDict.getText(new UPath("NIAD-DB", "organization-column"), null);

		System.err.println("\tCommand: " + cmd);

                // Works is initialized with this manager only when connecting to EDB.
                if (connectEDB)
                    Works.initialize(this);

                // The first operation whose opCmd equals cmd is created. getInstance fills in the
                // EDB, files and cmdDict, then the data and print directories are copied from the
                // static settings.
                DOP dop = null;
                for (Op op : operations) {
                    if (cmd.equals(op.opCmd)) {
                        dop = op.getInstance(edb, basefile, organization_list_file, cmdDict);
                        dop.DATA_DIR = DATA_DIR;
                        dop.PRINT_DIR = PRINT_DIR;
                        break;
                    }
                }
                // An unknown command is reported, and the shutdown steps below still run.
                if (dop!=null)
                    dop.execute();
                else
                    System.err.println("Unknown command : "+cmd);
                
                // Shutdown waits first for the spreadsheet savers, then the EDB workers, then this
                // manager's workers, and only after that ends the EDB session and stops the graph
                // workers.
                USS.waitForSpreadSheetSavers(uss_savers);
                
                edb.waitForWorkers();
                
                waitForWorkers();
                
		edb.egEnd();
		edb.egClose();
                
                graphConfig.terminate();        
	}

    /**
     * EdbDatabookの作業タイプ
     */
    static class Op {
        String opCmd;
        Class<?> opClass;

        Op(String cmd, Class<?> cls) {
            opCmd = cmd;
            opClass = cls;
        }

        /**
         * Creates the operation through its no-argument constructor by reflection, so every class
         * in operations must have one that this code can reach. The EDB, base file, organization
         * list and cmdDict are then set on the new DOP.
         */
        public DOP getInstance(EDB edb, File bf, File olist_file, UDict cmdDict)
                throws InstantiationException, IllegalAccessException {
            DOP dop = (DOP)opClass.newInstance();
            dop.edb = edb;
            dop.basefile = bf;
            dop.organization_list_file = olist_file;
            dop.cmdDict = cmdDict;
            return dop;
        }
    }

    /**
     * EdbDatabookが処理できる作業タイプ一覧。
     */
    static Op[] operations = {
        new Op("make-base", DOP_MakeBase.class),
        new Op("clear-dictionary", DOP_ClearDictionary.class),
        new Op("make-hierarchy", DOP_MakeHierarchy.class),
        new Op("append-request", DOP_ImportAppendRequest.class),
        new Op("import", DOP_Importer.class),
        new Op("import-GKC", Importer_GKC.class),
        new Op("import-AP", Importer_AP.class),
        new Op("import-Results", Importer_Results.class),
        new Op("import-ENT", Importer_ENT.class),
        new Op("import-NIADDB", Importer_NIADDB.class),
        new Op("import-EvalSheet", Importer_EvalSheet.class),
        new Op("import-GASR", Importer_GASR.class),
        new Op("import-Budget", Importer_Budget.class),
        new Op("import-Budget2012", Importer_Budget2012.class),
        new Op("append", DOP_ImportAppend.class),
        new Op("import-EDB", DOP_ImportEDB.class),
        new Op("process", DOP_Process.class),
        new Op("export-organizations", DOP_ExportOrganizations.class),
        new Op("print", DOP_Print.class),
    };

    /**
     * 作業タイプ1 データファイル初期化。
     */
    static class DOP_MakeBase extends DOP {
        /**
         * Builds a new databook from the organization list alone, passing null as the base file,
         * and writes it to the base file. No earlier base file is needed.
         */
        @Override
        public boolean execute() {
            if (!OrganizationDatabook.initialize(edb, null, organization_list_file))
                return false;
            OrganizationDatabook.terminate(basefile);
            return true;
        }
    }

    /**
     * 作業タイプ2 データファイル修正。
     */
    static abstract class DOP_Modifier extends DOP {
        /**
         * Subclasses make the actual change; returning false or throwing leaves the base file
         * unwritten.
         */
        public abstract boolean doModify() throws UTLFException, IOException;
        /**
         * Hook run after the databook is loaded and before doModify; returning false aborts the
         * operation.
         */
        public boolean initialize() { return true; }

        @Override
        public boolean execute() {
            if (!OrganizationDatabook.initialize(edb, basefile, organization_list_file))
                return false;
            if (!initialize())
                return false;
            // With a live EDB connection, the top organization's hierarchy is reloaded from EDB
            // before the change.
            OrganizationDatabook top = getDatabook(EdbDatabook.topEID);
            if (EdbDatabook.connectEDB && top!=null)
                top.loadHierarchy(edb);
            boolean st = false;
            // UTLF and I/O errors are printed and count as failure.
            try {
                st = doModify();
            } catch (UTLFException ex) {
                System.err.println(ex);
            } catch (IOException ex) {
                System.err.println(ex);
            }
            // Only on success is the databook written back to the base file and the terminate hook
            // called.
            if (st) {
                OrganizationDatabook.terminate(basefile);
                terminate();
            }
            return st;
        }

        /**
         * Hook run after a successful save.
         */
        public boolean terminate() { return true; }
    }

    /**
     * 作業タイプ2.1 クリア。
     */
    static class DOP_ClearDictionary extends DOP_Modifier {
        @Override
        public boolean doModify() throws UTLFException, IOException {
            OrganizationDatabook.clearDictionaries();
            return true;
        }
    }

    /**
     * 作業タイプ2.2 階層作成。
     */
    static class DOP_MakeHierarchy extends DOP_Modifier {
        @Override
        public boolean doModify() throws UTLFException, IOException {
            // A missing top organization makes the operation fail, so nothing is saved.
            OrganizationDatabook top = getDatabook(EdbDatabook.topEID);
            if (top==null)
                return false;
            // The hierarchy is built from EDB's organization tree under topEID for the whole
            // period. Each group then builds its own hierarchy over the same period.
            OrganizationDatabook.makeHierarchy(OrganizationDatabook.Hierarchy.create(edb,
                    edb.getOrganization(EdbDatabook.topEID), EdbDatabook.period), 0);
            for (GroupDatabook g : EdbDatabook.groups) {
                // Each group is given the current EDB before it is used.
                g.edb = edb;
                g.makeHierarchy(EdbDatabook.period, 0);
            }
            return true;
        }
    }

    /**
     * 作業タイプ3 ソースファイル年度別インポーター。
     */
    static abstract class DOP_ImportYearly extends DOP_Modifier {
        /**
         * Called once per valid source entry, with its year and its SRC path under DATA_DIR.
         */
        public abstract boolean doImportYearly(int year, File file) throws UTLFException, IOException;

        @Override
        public boolean doModify() throws UTLFException, IOException {
            // Entries whose YEAR is 0 or absent, or whose SRC is empty, are skipped. The first
            // import that returns false stops the loop and fails the operation, so the years
            // already imported are not saved either.
            for (UDict dict : cmdDict.getObjectList(UDict.class, "source")) {
                int year = (int)dict.getInteger("YEAR", 0);
                if (year==0)
                    continue;
                String dir = dict.getText("SRC", "");
                if (!TextUtility.textIsValid(dir))
                    continue;
                System.err.println("ImportYearly: "+ dir + " ("+year+")");
                if (!doImportYearly(year, new File(DATA_DIR+"/"+dir)))
                    return false;
            }
            return true;
        }
    }

    /**
     * 作業タイプ3.1 追加要求文ファイルインポーター。
     */
    static class DOP_ImportAppendRequest extends DOP_Modifier {
        @Override
        public boolean doModify() throws UTLFException, IOException {
            // When the year is not given, appended requests are filed under TARGET_YEAR.
            int year = (int)cmdDict.getInteger("year", TARGET_YEAR);
            // Each source is a plain file name under DATA_DIR, and all of them are filed under the
            // same year.
            for (UString fn : cmdDict.getObjectList(UString.class, "source")) {
                System.err.println("Append: "+ fn.getText());
                OrganizationDatabook.appendRequest(year, new File(DATA_DIR+"/"+fn.getText()));
            }
            return true;
        }
    }

    /**
     * 作業タイプ3.2 自動インポーター。
     */
    static class DOP_Importer extends DOP_Modifier {
        @Override
        public boolean doModify() throws UTLFException, IOException {
            // Entries without a file key are skipped. The whole entry dictionary is passed along
            // with the file.
            for (UDict d : cmdDict.getObjectList(UDict.class, "source")) {
                String fn = d.getText("file", null);
                if (fn==null)
                    continue;
                System.err.println("Import: "+ fn);
                OrganizationDatabook.importUTLF(new File(DATA_DIR+"/"+fn), d);
            }
            return true;
        }
    }

    /**
     * 作業タイプ3.3 ファイルインポーター。
     */
    static abstract class DOP_ImportFile extends DOP_Modifier {
        /**
         * Called once per source name, with the name resolved under DATA_DIR.
         */
        public abstract boolean doImportFile(File file) throws UTLFException, IOException;
        @Override
        public boolean initialize() { return true; }

        @Override
        public boolean doModify() throws UTLFException, IOException {
            // Unlike in DOP_ImportYearly, entries are plain strings with no year. The first false
            // result stops the loop and fails the operation.
            for (UString fn : cmdDict.getObjectList(UString.class, "source")) {
                System.err.println("ImportFile: "+ fn.getText());
                File dir = new File(DATA_DIR+"/"+fn.getText());
                if (!doImportFile(dir))
                    return false;
            }
            return true;
        }

        @Override
        public boolean terminate() { return true; }
    }

    /**
     * 作業タイプ4.1 エクセルブックフォルダインポーター。
     */
    static class DOP_ImportAppend extends DOP_Modifier {
        @Override
        public boolean doModify() throws UTLFException, IOException {
            // Source directories are used as given, not under DATA_DIR. A path whose listing is
            // null is skipped.
            for (UString dir : cmdDict.getObjectList(UString.class, "source")) {
                String dn = dir.getText();
                String[] files = new File(dn).list();
                if (files != null) {
                    // Files are read in two passes: first with the flag true for every .xls or
                    // .xlsx file, then again with false. So every file goes through the first pass
                    // before any goes through the second. Names starting with a dot are skipped in
                    // both passes.
                    for (String fn : files)
                        if (!fn.startsWith(".") && (fn.endsWith(".xls") || fn.endsWith(".xlsx"))) {
                            System.err.println("File: "+fn);
                            OrganizationDatabook.appendOrganizationData(edb, new File(dn, fn), true);
                        }
                    for (String fn : files)
                        if (!fn.startsWith(".") && (fn.endsWith(".xls") || fn.endsWith(".xlsx"))) {
                            System.err.println("File: "+fn);
                            OrganizationDatabook.appendOrganizationData(edb, new File(dn, fn), false);
                        }
                }
            }
            return true;
        }
    }

    /**
     * 作業タイプ5 EDBインポーター
     */
    static class DOP_ImportEDB extends DOP_Modifier {
        @Override
        public boolean doModify() throws UTLFException, IOException {

            // An optional article sorter configuration under DATA_DIR is loaded before any
            // evaluation.
            String conf = configDict.getText("ArticleSorter", null);
            if (conf!=null) {
                ArticleSorter.loadArticleSorterConfiguration(new File(DATA_DIR+"/"+conf));
                System.err.println("\tArticleSorter: " + conf);
            }

            // contents1 receives the organization list in LaTeX. Any page that fails to open fails
            // the operation, and then the base file is not saved.
            WorksPage page = new WorksPage(edb, "contents1");
            if (!page.open("", WorksPage.F_HTML, WorksPage.F_LaTeX))
                return false;
            page.clearEOI();
            OrganizationDatabook.printListInLaTeX(page);
            page.close();

            page = new WorksPage(edb, "contents2");
            if (!page.open("", WorksPage.F_HTML, WorksPage.F_LaTeX))
                return false;
            page.clearEOI();
            OrganizationDatabook top = getDatabook(EdbDatabook.topEID);
            // If the top organization is missing, contents2 is closed and no evaluation takes place.
            if (top==null) {
                page.close();
                return false;
            }
            // The top organization and every group are evaluated before any summary is printed.
            // All summaries go inside a single LaTeX part.
            top.evaluate(edb, EdbDatabook.period, 0);
            for (GroupDatabook g : EdbDatabook.groups) {
                g.edb = edb;
                g.evaluate(edb, EdbDatabook.period, 0);
            }
            page.print(WorksPage.F_LaTeX, new EdbDoc.RawText("\\begin{part}{集計}\n"));
            top.printSummary(page, new OrganizationDatabook[0], 0);
            for (GroupDatabook g : EdbDatabook.groups) {
                g.printSummary(page, new OrganizationDatabook[0], 0);
            }
            page.print(WorksPage.F_LaTeX, new EdbDoc.RawText("\\end{part}\n\n"));
            page.close();

            // contents3 and contents4 are opened, cleared and closed with nothing written in
            // between.
            page = new WorksPage(edb, "contents3");
            if (!page.open("", WorksPage.F_HTML, WorksPage.F_LaTeX))
                return false;
            page.clearEOI();
            page.close();
            page = new WorksPage(edb, "contents4");
            if (!page.open("", WorksPage.F_HTML, WorksPage.F_LaTeX))
                return false;
            page.clearEOI();
            page.close();
            // Detail HTML is printed for the top organization first, then for each group in the
            // order they were created.
            top.printDetailInHTML();
            for (GroupDatabook g : EdbDatabook.groups) {
                g.printDetailInHTML();
            }

            return true;
        }
    }

    /**
     * 作業タイプ6 プロセス。
     */
    static class DOP_Process extends DOP_Modifier {
        @Override
        public boolean doModify() throws UTLFException, IOException {
            OrganizationDatabook.process();
            return true;
        }
    }

    /**
     * 作業タイプ10 エクスポーター。
     */
    static abstract class DOP_Exporter extends DOP {
        /**
         * Subclasses produce output from the loaded databook.
         */
        public abstract boolean doExport() throws UTLFException, IOException;

        @Override
        public boolean execute() {
            // Loads the databook like a modifier but without reloading the hierarchy. It finishes
            // with terminate(null) instead of passing the base file.
            if (!OrganizationDatabook.initialize(edb, basefile, organization_list_file))
                return false;
            boolean st = false;
            try {
                st = doExport();
            } catch (UTLFException ex) {
                System.err.println(ex);
            } catch (IOException ex) {
                System.err.println(ex);
            }
            if (st)
                OrganizationDatabook.terminate(null);
            return st;
        }
    }

    /**
     * 作業タイプ10.1 組織データエクスポーター。
     */
    static class DOP_ExportOrganizations extends DOP_Exporter {
        @Override
        public boolean doExport() throws UTLFException, IOException {
            // The items file name comes from cmdDict and is resolved under DATA_DIR. Its list of
            // dictionaries is passed together with the destination text.
            UTLF items = new UTLF(new File(DATA_DIR+"/"+cmdDict.getText("items", "")));
            OrganizationDatabook.exportOrganizations(edb,
                    cmdDict.getText("destination", ""), items.getObjectList(UDict.class));
            return true;
        }
    }

    /**
     * 作業タイプ99 プリンター。
     */
    static class DOP_Print extends DOP {
        @Override
        public boolean execute() {
            try {
                // Delayed writing is switched on before any page is made. The finally block waits
                // for the writers even when initialization returns false or an exception is
                // caught.
                WorksPage.setDelayWrite(true);
                if (!OrganizationDatabook.initialize(edb, basefile, organization_list_file))
                    return false;
                // printList is given a fixed form location, and the databook is then ended with
                // terminate(null).
                OrganizationDatabook.printList(edb,
                        new URL("http://forms.example/UTLF/form/UE/OE2021.utlf"));
                OrganizationDatabook.terminate(null);
            } catch (IOException ex) {
                System.err.println(ex);
                return false;
            } catch (UTLFException ex) {
                System.err.println(ex);
                return false;
            } finally {
                WorksPage.waitWriters();
            }
            return true;
        }
    }

    /**
     * Header.
     */
    @Override
    public void printHTMLHeader(WorksPage page, String title) {
    }

    /**
     * Footer.
     */
    @Override
    public void printHTMLFooter(WorksPage page) {
    }

}
