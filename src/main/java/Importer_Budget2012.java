/*
 * Imports one fiscal year's budget, execution and project rows from UTLF files in a directory and
 * writes per-organization counts and amounts into the organization databooks. doImportYearly first
 * builds code trees and a project-to-number table. distributeBudget then files every row into
 * BudgetDivision buckets, keyed either by division code or by the databook name of the
 * representative's organizations. distributeBudgetDivision maps each code and its ancestors to
 * databook names and merges buckets per name, per OrganizationPropagation target and per group;
 * propagateDatabook writes the results in thousands. Counted project rows and logged expense rows
 * also go to two spreadsheet sheets held by uss_log, which are saved at the end.
 */
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.tokushima_u.db.common.TextProgress;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.media.USS;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.edb.EdbDate2;

/**
 * doImportYearly is the per-year entry point from which the loading, filing, aggregating and
 * writing steps run in a fixed order; the instance maps below are rebuilt on each call.
 */
class Importer_Budget2012 extends EdbDatabook.DOP_ImportYearly {

    /**
     * Created fresh at the start of doImportYearly; getProjectCount and getProjectTotal write rows
     * into it, so they must not run before it exists and has selected its sheets.
     */
    USSLog uss_log;

    /** 集計から除外する財源コード */
    static final String Ignore_SOURCE = "1130000";

    /**
     * Keeps an in-memory workbook with one project sheet and one budget sheet per year;
     * selectSheet must run before addProject or addBudget, which write into the sheets it picked.
     */
    private static class USSLog {

        USS uss = new USS();
        USS.USheet psheet;
        USS.USheet bsheet;

        USSLog() {
        }

        /**
         * Reuses a sheet that already exists under the year's name and only adds columns to a new
         * one, so a second call for the same year appends to the same sheets. These column lists
         * fix the value order that addProject and addBudget must follow.
         */
        void selectSheet(int year) {
            String name = "Project" + year;

            psheet = uss.getSheet(name);
            if (psheet == null) {
                psheet = uss.createSheet(name);
                for (String cn : new String[] { "組織", "年度", "種別", "プロジェクト", "予算BOX", "金額", "名称" }) {
                    psheet.createColumn(cn);
                }
            }

            name = "Budget" + year;
            bsheet = uss.getSheet(name);
            if (bsheet == null) {
                bsheet = uss.createSheet(name);
                for (String cn : new String[] { "組織", "年度", "種別", "金額", "予算/所管/名称", "予算/目的/名称" }) {
                    bsheet.createColumn(cn);
                }
            }
        }

        /**
         * Appends one row whose seven values follow the Project columns: organization, year, kind,
         * collapsed project code, raw project code, amount and name.
         */
        void addProject(String on, int year, String kn, String pn1, String pn2, long am, String tn) {
            USS.URow row = psheet.createRow();
            row.addValue(on);
            row.addValue(year);
            row.addValue(kn);
            row.addValue(pn1);
            row.addValue(pn2);
            row.addValue(am);
            row.addValue(tn);
        }

        /**
         * Appends one row in Budget column order; the two name cells are read from the dict, and
         * an absent path gives an empty cell instead of failing.
         */
        void addBudget(String on, int year, String kn, long am, UDict dict) {
            USS.URow row = bsheet.createRow();
            row.addValue(on);
            row.addValue(year);
            row.addValue(kn);
            row.addValue(am);
            row.addValue(dict.getText(new UPath("予算", "所管", "名称"), ""));
            row.addValue(dict.getText(new UPath("予算", "目的", "名称"), ""));
        }

        /**
         * On an IOException the error is printed and an empty list is returned, so the caller
         * registers no savers while the import still reports success.
         */
        List<USS.Saver> save(File file) {
            try {
                return uss.saveSpreadSheets(file, 64, 0, false);
            } catch (IOException ex) {
                System.err.println(ex);

                return new ArrayList<>();
            }
        }
    }

    @Override
    public boolean initialize() {
        // The base result is not checked; this step always reports success.
        super.initialize();

        return true;
    }

    @Override
    public boolean terminate() {

        return super.terminate();
    }

    /**
     * One node of a code tree read from a UTLF file. upper holds the parent code as text, and
     * children is filled afterwards by makeHierarchy, so links exist only once every code has been
     * loaded.
     */
    static class BudgetHierarchy {

        /** コード */
        String code;

        /** 上位コード */
        String upper;

        /** 名称 */
        String name;

        /** 下位階層 */
        Set<BudgetHierarchy> children = new HashSet<>();

        BudgetHierarchy(String c, String u, String n) {
            code = c;
            upper = u;
            name = n;
        }

        /** 最上位からの階層の深さ */
        int getLayer(Map<String, BudgetHierarchy> map) {
            // Walks parent codes until one is not in the map; an empty or unknown upper ends the
            // walk at layer 0. Example: A with upper "" is 0, B under A is 1, C under B is 2.
            BudgetHierarchy up = map.get(upper);
            if (up == null) {
                return 0;
            }
            return up.getLayer(map) + 1;
        }
    }

    /**
     * Holds, for one project code, the credit numbers and the income numbers found for it.
     * getProjectCount needs an entry here before it counts a project, and for donations it builds
     * one count key per stored number.
     */
    class ProjectSet {

        HashSet<String> s_creditNo = new HashSet<>();

        HashSet<String> s_incomeNo = new HashSet<>();
    }

    /** 形態別科目階層マップ */
    private Map<String, BudgetHierarchy> m_code2class;

    /** 組織階層マップ */
    private Map<String, BudgetHierarchy> m_code2division;

    /** 目的階層マップ */
    private Map<String, BudgetHierarchy> m_code2purpose;

    /** 財源階層マップ */
    private Map<String, BudgetHierarchy> m_code2source;

    /** プロジェクトマップ */
    private Map<String, ProjectSet> m_project2set;

    /** 階層マップを作成 */
    private void makeHierarchy(UTLF u, Map<String, BudgetHierarchy> map, String cn, String un, String nn) throws UTLFException {
        // コード->階層
        for (UDict dict : u.getObjectList(UDict.class)) {
            // Missing keys give empty text, so a row without an upper code becomes a root.
            String code = dict.getText(cn, "");
            String upper = dict.getText(un, "");

            // 特定のコードは上位から切り離す
            if (code.equals("5202000") || code.equals("5203000") || code.equals("5204000") || code.equals("5205000")
                    || code.equals("5206000") || code.equals("5208000") || code.equals("52900")) {
                // Clearing upper makes these codes roots: their layer is 0, no parent lists them
                // as a child, their former parent's hierarchical totals leave them out, and the
                // upward walk in distributeBudgetDivision stops at them.
                upper = "";
            }

            // A later row with the same code replaces the earlier node before any linking happens,
            // so only the last row's upper and name count.
            map.put(code, new BudgetHierarchy(code, upper, dict.getText(nn, "")));
        }

        System.err.println(map.size() + " items are found.");

        // 上位に下位を登録
        TextProgress tprog = new TextProgress(System.err, 32, 256);
        tprog.begin();
        // Second pass, run only after every node exists so that a parent appearing later in the
        // file is still found. Nodes with an empty upper are roots and are skipped; an upper code
        // not in the map is reported and the node stays unattached.
        for (BudgetHierarchy bd : map.values()) {
            if (!TextUtility.textIsValid(bd.upper)) {
                continue;
            }
            tprog.incrementAndGet();

            BudgetHierarchy upper = map.get(bd.upper);

            if (upper != null) {
                upper.children.add(bd);
            } else {
                System.err.println("Upper is not found.");
            }
        }
        tprog.end();
    }

    /** プロジェクトと管理番号の対応を読み込む */
    private void loadProject(UTLF u, Map<String, ProjectSet> map, UPath p, boolean isCredit) throws UTLFException {
        // The credit file and the income file fill the same map, so one project may gather numbers
        // from both.
        for (UDict dict : u.getObjectList(UDict.class)) {
            String pro = dict.getText("プロジェクト", "");
            String no = dict.getText(p, "");

            // 対象外の科目・財源を除外
            if (isCredit ? "寄附金債務".equals(dict.getText(new UPath("勘定科目", "名称"), ""))
                    : !"寄附金収入".equals(dict.getText(new UPath("財源", "名称"), ""))) {
                continue;
            }
            // 文字列が有効か確認
            if (!TextUtility.textIsValid(pro) || !TextUtility.textIsValid(no)) {
                continue;
            }

            ProjectSet ps = map.get(pro);
            if (ps == null) {
                // The entry is created on first sight of a project; the sets keep each number once
                // even if rows repeat it.
                map.put(pro, ps = new ProjectSet());
            }

            if (isCredit) {
                ps.s_creditNo.add(no);
            } else {
                ps.s_incomeNo.add(no);
            }
        }
    }

    @Override
    public boolean doImportYearly(int year, File dir) throws UTLFException, IOException {
        // Later steps depend on this order: sheets first, then trees, project numbers, filing,
        // aggregation and finally saving.
        uss_log = new USSLog();

        if (uss_log != null) {
            uss_log.selectSheet(year);
        }

        // 階層を読み込む
        m_code2division = new HashMap<>();
        // The division tree must exist before distributeBudget, which rejects codes not found in
        // it, and before distributeBudgetDivision, which climbs it.
        makeHierarchy(new UTLF(new File(dir, "division.utlf")), m_code2division, "組織コード", "上位組織コード", "組織名称");

        // class.utlf is read with なし as its upper key, so unless its rows carry that key every
        // class code becomes a root.
        m_code2class = new HashMap<>();
        makeHierarchy(new UTLF(new File(dir, "class.utlf")), m_code2class, "形態別科目コード", "なし", "形態別科目名称");

        m_code2purpose = new HashMap<>();
        makeHierarchy(new UTLF(new File(dir, "purpose.utlf")), m_code2purpose, "目的コード", "上位目的コード", "目的名称");

        m_code2source = new HashMap<>();
        makeHierarchy(new UTLF(new File(dir, "source.utlf")), m_code2source, "財源コード", "上位財源コード", "財源名称");

        // Project -> 管理No
        m_project2set = new HashMap<>();
        // Credit rows are loaded before income rows into one shared map; getProjectCount later
        // skips any project missing from this map.
        loadProject(new UTLF(new File(dir, "budget-CREDIT.utlf")), m_project2set, new UPath("債権", "管理NO"), true);
        loadProject(new UTLF(new File(dir, "budget-INCOME.utlf")), m_project2set, new UPath("入金", "NO"), false);

        // A project holding both credit and income numbers is reported but kept, and both kinds
        // then produce donation keys.
        for (String pro : m_project2set.keySet()) {
            ProjectSet ps = m_project2set.get(pro);
            if (ps.s_creditNo.size() > 0 && ps.s_incomeNo.size() > 0) {
                System.err.println("Project: ERROR : " + pro + " " + ps.s_creditNo + " " + ps.s_incomeNo);
            }
        }

        // 予算組織コード別の集計
        Map<String, BudgetDivision> m_budgetDivision = new HashMap<>();

        // 素材集の組織別の集計
        HashMap<String, BudgetDivision> m_databookBudgets = new HashMap<>();

        // 年度の指定
        EdbDate2 period = EdbDate2.createFiscalYear(year);

        // 予算・執行を組織ごとに振り分ける
        distributeBudget(period, new UTLF(new File(dir, "budget-M.utlf")), m_budgetDivision, m_databookBudgets, BT.M, null, new UPath("予算", "所管"));
        // Execution rows are stored in budget_j and also classified by addJ into the expense sets
        // that feed category 0.
        distributeBudget(period, new UTLF(new File(dir, "budget-J.utlf")), m_budgetDivision, m_databookBudgets, BT.J, null, new UPath("執行", "所管"));

        // Project rows get a representative path, so they are filed both by the representatives'
        // organizations and by their division code; the two plain files above are filed by code
        // only.
        distributeBudget(period, new UTLF(new File(dir, "budget-PRJ-M.utlf")), m_budgetDivision, m_databookBudgets, BT.PM, new UPath("代表者"), new UPath("予算", "所管"));
        distributeBudget(period, new UTLF(new File(dir, "budget-PRJ-J.utlf")), m_budgetDivision, m_databookBudgets, BT.PJ, new UPath("代表者"), new UPath("執行", "所管"));

        // 素材集の組織ごとに集計して反映
        distributeBudgetDivision(year, m_budgetDivision, m_databookBudgets);

        if (uss_log != null) {
            // The log goes under the print directory with the year in its name; the savers are
            // handed to the book maker rather than run here.
            EdbDatabook.bookmaker.registSpreadSheetSavers(uss_log.save(new File(EdbDatabook.PRINT_DIR + "/log/budget" + year)));
        }

        return true;
    }

    /**
     * Kind of a row: budget (M), execution (J), project budget (PM) and project execution (PJ);
     * BudgetDivision.add picks the raw set and the classifier by it.
     */
    enum BT {
        M, J, PM, PJ;
    }

    /**
     * Classification of execution rows into expense kinds; one add call puts a row in at most one
     * set, and rows that match nothing are only reported.
     */
    class BudgetExp {

        /** 物件費 */
        Set<UDict> object = new HashSet<>();

        /** 人件費 */
        Set<UDict> person = new HashSet<>();

        /** 科研費（物品費） */
        Set<UDict> gasr1 = new HashSet<>();

        /** 科研費（物品費以外） */
        Set<UDict> gasr2 = new HashSet<>();

        /** 受託研究費 */
        Set<UDict> contract1 = new HashSet<>();

        /** 受託事業費 */
        Set<UDict> contract2 = new HashSet<>();

        /** 共同研究費 */
        Set<UDict> collaboration = new HashSet<>();

        /** 寄附金 */
        Set<UDict> donation = new HashSet<>();

        /** 施設整備 */
        Set<UDict> facility = new HashSet<>();

        /** その他 */
        Set<UDict> etc = new HashSet<>();

        /** 執行目的で分類 */
        void addJ(UDict dict) {
            // A missing 収支区分 defaults to "2" here, so such rows are treated as expenses; getIncome
            // and getOutgo default to empty instead and leave them out of both sums.
            String d = dict.getText(new UPath("収支区分"), "2");
            // 収入は除外する
            if ("1".equals(d)) {
                return;
            }

            String aim = dict.getText(new UPath("執行", "目的", "名称"), "");

            // Order of tests matters: the empty branch silently drops ダミー rows, and the 施設整備
            // substring test runs before the (教育)/(研究) prefixes, so an aim containing both goes to
            // facility. An empty aim is reached only after every prefix test fails and counts as
            // object cost.
            if ("ダミー".equals(aim))
                ;
            else if (aim.startsWith("(支援)") || aim.startsWith("(診療)") || aim.startsWith("(償還)")) {
                object.add(dict);
            } else if (aim.startsWith("(常役)") || aim.startsWith("(常教)") || aim.startsWith("(常職)")) {
                person.add(dict);
            } else if (aim.startsWith("(非職)") || aim.startsWith("(非教)")) {
                person.add(dict);
            } else if (aim.indexOf("施設整備") >= 0) {
                facility.add(dict);
            } else if (aim.startsWith("(教育)") || aim.startsWith("(教)") || aim.startsWith("(研究)") || aim.startsWith("(研)") || aim.startsWith("(一般)")) {
                object.add(dict);
            } else if (aim.startsWith("支出予算立替")) {
                etc.add(dict);
            } else if ("".equals(aim) || "業務費等".equals(aim) || "設備整備費補助金".equals(aim)) {
                object.add(dict);
            } else {
                System.err.println("Unknown 執行目的: " + aim);
            }
        }

        /** 形態別科目で分類 */
        void addPJ(UDict dict) {
            // The exact 物品費 names are tested before the general 科研 prefix; with the order swapped
            // they would all land in gasr2.
            String aim = dict.getText(new UPath("執行", "形態別科目", "名称"), "");

            if ("科研(文科)(物品費)".equals(aim) || "科研(厚労)(物品費)".equals(aim) || "科研(その他)(物品費)".equals(aim)) {
                gasr1.add(dict);
            } else if (aim.startsWith("科研")) {
                gasr2.add(dict);
            } else if (aim.startsWith("(受託研究)")) {
                contract1.add(dict);
            } else if (aim.startsWith("(受託事業)")) {
                contract2.add(dict);
            } else if (aim.startsWith("(共同研究)")) {
                collaboration.add(dict);
            } else if ("物件費".equals(aim)) {
                object.add(dict);
            } else if ("人件費".equals(aim)) {
                person.add(dict);
            } else if ("その他".equals(aim)) {
                etc.add(dict);
            } else if (aim.startsWith("(補助金)")) {
                etc.add(dict);
            } else {
                // Only when no 形態別科目 rule matched does the source name decide: 寄附金収入 goes to
                // donation, anything else is reported and stays out of every set.
                String kind = dict.getText(new UPath("財源", "名称"), "");

                if ("寄附金収入".equals(kind)) {
                    donation.add(dict);
                } else {
                    System.err.println("Unknown 財源: " + kind + " 形態別科目: " + aim);
                }
            }
        }

        /**
         * Copies this object's sets into the argument, which is the target. Because targets are
         * sets, the same dict instance reached through several buckets under one name is held, and
         * so summed, once.
         */
        void accumulate(BudgetExp exp) {
            exp.object.addAll(object);
            exp.person.addAll(person);
            exp.gasr1.addAll(gasr1);
            exp.gasr2.addAll(gasr2);
            exp.contract1.addAll(contract1);
            exp.contract2.addAll(contract2);
            exp.collaboration.addAll(collaboration);
            exp.donation.addAll(donation);
            exp.facility.addAll(facility);
            exp.etc.addAll(etc);
        }
    }

    /**
     * Classification of project budget rows by funding source; only PM rows reach it.
     */
    class BudgetPM {

        /** 科研費 */
        Set<UDict> gasr = new HashSet<>();

        /** 受託研究費 */
        Set<UDict> contract = new HashSet<>();

        /** 共同研究費 */
        Set<UDict> collaboration = new HashSet<>();

        /** 寄附金 */
        Set<UDict> donation = new HashSet<>();

        /** その他の外部資金 */
        Set<UDict> etc = new HashSet<>();

        /** 財源で分類 */
        void add(UDict dict) {
            // These three project codes go to contract before the source name is read, whatever
            // that source is.
            if (dict.getText(new UPath("プロジェクト"), "").equals("H271700160")) {
                contract.add(dict);
            } else if (dict.getText(new UPath("プロジェクト"), "").equals("H211700030")) {
                contract.add(dict);
            } else if (dict.getText(new UPath("プロジェクト"), "").equals("H211700040")) {
                contract.add(dict);
            } else {
                String kind = dict.getText(new UPath("財源", "名称"), "");

                // The source names with empty branches below are recognised and kept out of every
                // set, so they neither count nor trigger the unknown warning.
                if ("科研費補助金(文部科学省)".equals(kind) || "科研費補助金(厚生労働省)".equals(kind) || "科研費補助金(その他)".equals(kind)) {
                    gasr.add(dict);
                } else if ("受託研究収入(国)".equals(kind) || "受託研究収入(国以外)".equals(kind) || "受託研究収入(間接経費)".equals(kind)) {
                    contract.add(dict);
                } else if ("共同研究収入(国)".equals(kind) || "共同研究収入(国以外)".equals(kind) || "共同研究収入(間接経費)".equals(kind)) {
                    collaboration.add(dict);
                } else if ("寄附金収入".equals(kind)) {
                    donation.add(dict);
                } else if ("受託事業収入(国)".equals(kind) || "受託事業収入(国以外)".equals(kind) || "受託事業収入(自己収入)".equals(kind) || "受託事業収入(間接経費)".equals(kind)) {
                    etc.add(dict);
                } else if ("運営費交付金(プロジェクト)".equals(kind)) {
                    // 集計しない
                } else if ("徳島大学収入(プロジェクト)".equals(kind)) {
                    // 集計しない
                } else if ("研究関連収入(プロジェクト)".equals(kind)) {
                    // 集計しない
                } else if ("目的積立金(プロジェクト)".equals(kind)) {
                    // 集計しない
                } else if ("預り補助金".equals(kind)) {
                    // 集計しない
                } else {
                    System.err.println("Unknown 財源名称: " + kind);
                }
            }
        }

        void accumulate(BudgetPM pm) {
            pm.gasr.addAll(gasr);
            pm.contract.addAll(contract);
            pm.collaboration.addAll(collaboration);
            pm.donation.addAll(donation);
            pm.etc.addAll(etc);
        }
    }

    /**
     * Bucket of rows for one key, either a division code or a databook name; it keeps raw rows per
     * type and, next to them, the classified views that later aggregation reads.
     */
    class BudgetDivision {

        /** 組織コード */
        String code;

        /** 経費（予算） */
        Set<UDict> budget_m = new HashSet<>();

        /** 経費（執行） */
        Set<UDict> budget_j = new HashSet<>();

        /** プロジェクト経費（予算） */
        Set<UDict> budget_pm = new HashSet<>();

        /** プロジェクト経費（執行） */
        Set<UDict> budget_pj = new HashSet<>();

        /** 執行の分類 */
        BudgetExp exp = new BudgetExp();

        /** プロジェクト予算の分類 */
        BudgetPM pm = new BudgetPM();

        BudgetDivision(String c) {
            code = c;
        }

        /**
         * Each row goes into its raw set and, for J, PJ and PM, also through a classifier; M rows
         * are kept raw only, so they are read solely by the getTotal family. Execution and project
         * execution both feed the same exp object.
         */
        void add(BT type, UDict dict) {
            switch (type) {
            case M:
                budget_m.add(dict);
                break;

            case J:
                budget_j.add(dict);
                break;

            case PM:
                budget_pm.add(dict);
                break;

            case PJ:
                budget_pj.add(dict);
                break;
            }

            if (type == BT.J) {
                exp.addJ(dict);
            }
            if (type == BT.PJ) {
                exp.addPJ(dict);
            }
            if (type == BT.PM) {
                pm.add(dict);
            }
        }

        /**
         * Sums the amount at path over the chosen raw set. Income and expense rows are both added,
         * without sign, and rows with the excluded source code add nothing.
         */
        long getTotal(BT type, UPath path) throws UTLFException {
            Set<UDict> dicts = null;

            // 検索対象の指定
            switch (type) {
            case M:
                dicts = budget_m;
                break;

            case J:
                dicts = budget_j;
                break;

            case PM:
                dicts = budget_pm;
                break;

            case PJ:
                dicts = budget_pj;
                break;

            default:
                return 0;
            }

            long total = 0;

            for (UDict dict : dicts) {
                // 除外対象の財源をスキップ
                if (Importer_Budget2012.Ignore_SOURCE.equals(dict.getText("財源", ""))) {
                    continue;
                }
                // getReal is cast to long per row, so fractions are dropped before summing, not
                // after.
                total += (long) dict.getReal(path, 0);
            }

            return total;
        }

        /**
         * Same walk as getTotal but only rows whose 収支区分 is "1"; rows without the field are
         * skipped.
         */
        long getIncome(BT type, UPath path) throws UTLFException {
            Set<UDict> dicts = null;

            // 検索対象の指定
            switch (type) {
            case M:
                dicts = budget_m;
                break;

            case J:
                dicts = budget_j;
                break;

            case PM:
                dicts = budget_pm;
                break;

            case PJ:
                dicts = budget_pj;
                break;

            default:
                return 0;
            }

            long total = 0;

            for (UDict dict : dicts) {
                // 収入のみを記録
                if (!"1".equals(dict.getText("収支区分", ""))) {
                    continue;
                }

                // 除外対象の財源をスキップ
                if (Importer_Budget2012.Ignore_SOURCE.equals(dict.getText("財源", ""))) {
                    continue;
                }
                total += (long) dict.getReal(path, 0);
            }

            return total;
        }

        /**
         * Same walk as getTotal but only rows whose 収支区分 is "2"; with getIncome it lets
         * checkBudget compare both sides of one set.
         */
        long getOutgo(BT type, UPath path) throws UTLFException {
            Set<UDict> dicts = null;

            // 検索対象の指定
            switch (type) {
            case M:
                dicts = budget_m;
                break;

            case J:
                dicts = budget_j;
                break;

            case PM:
                dicts = budget_pm;
                break;

            case PJ:
                dicts = budget_pj;
                break;

            default:
                return 0;
            }

            long total = 0;

            for (UDict dict : dicts) {
                // 支出のみを記録
                if (!"2".equals(dict.getText("収支区分", ""))) {
                    continue;
                }

                // 除外対象の財源をスキップ
                if (Importer_Budget2012.Ignore_SOURCE.equals(dict.getText("財源", ""))) {
                    continue;
                }
                total += (long) dict.getReal(path, 0);
            }

            return total;
        }
    }

    /**
     * @param ppath 代表者のパス（プロジェクト予算の場合）
     * @param dpath 所管組織コードのパス
     */
    private void distributeBudget(EdbDate2 period, UTLF u, Map<String, BudgetDivision> map, Map<String, BudgetDivision> map_dbbook, BT type, UPath ppath,
            UPath dpath) throws UTLFException {
        TextProgress tprog = new TextProgress(System.err, 64, 256);
        tprog.begin();

        // A row may be filed several times: once per overlapping representative organization into
        // map_dbbook, and once under its division code into map. The two maps are merged by name
        // later, where the set-based accumulate keeps one instance per name.
        for (UDict dict : u.getObjectList(UDict.class)) {
            tprog.incrementAndGet();

            dict: {
                // 代表者の所属組織に分配
                if (ppath != null) {
                    String id = dict.getText(ppath, "");
                    // Only ten-character ids starting with 00 are looked up, with those two
                    // characters dropped to form the lookup id. Other ids, including empty ones,
                    // file nothing by person.
                    if (TextUtility.textIsValid(id) && id.length() == 10 && id.startsWith("00")) {
                        Set<PersonDatabook> pe_set = PersonDatabook.getByID(new UTLFId("RID=" + id.substring(2), "E-RAD.go.jp"));
                        if (pe_set != null) {
                            for (PersonDatabook pe : pe_set) {
                                // 在籍期間が年度と重なるかどうかを判定する
                                if (!period.isOverlap(pe.period)) {
                                    continue;
                                }
                                // Each organization returned for the person gets the row under its
                                // name ID, with the bucket created on first use.
                                for (OrganizationDatabook db : pe.getOrganizationParents()) {
                                    // 組織の予算を加算する
                                    String name = db.getNameID();
                                    BudgetDivision bd = map_dbbook.get(name);

                                    if (bd == null) {
                                        map_dbbook.put(name, bd = new BudgetDivision(name));
                                    }
                                    bd.add(type, dict);
                                }
                            }
                        } else {
                            System.err.println("distributeBudget: " + id.substring(2) + "\t" + dict.getText(new UPath(ppath, "名称"), ""));
                        }
                    }
                }

                // 分配しない場合は抜ける
                if (false)
                    break dict;

                // 予算節点に加算
                if (dpath != null) {
                    // The row is filed by code only if the code is a known division; otherwise, an
                    // empty code included, it is reported and not filed by code.
                    String code = dict.getText(dpath, "");

                    if (TextUtility.textIsValid(code) && m_code2division.get(code) != null) {
                        BudgetDivision bd = map.get(code);
                        if (bd == null) {
                            map.put(code, bd = new BudgetDivision(code));
                        }
                        bd.add(type, dict);
                    } else {
                        System.err.println("Unknown division code: " + code);
                    }
                }
            }
        }

        tprog.end();
    }

    /**
     * Adds the node's own bucket to the totals of every descendant through children, so a node
     * without a bucket still totals its subtree. Detached codes are nobody's child and never reach
     * their former parent's total.
     */
    private long getHierarchicalTotal(Map<String, BudgetDivision> map, BudgetHierarchy div, BT type, UPath path) throws UTLFException {
        long total = 0;

        BudgetDivision bd = map.get(div.code);
        if (bd != null) {
            total += bd.getTotal(type, path);
        }

        for (BudgetHierarchy cld : div.children) {
            total += getHierarchicalTotal(map, cld, type, path);
        }

        return total;
    }

    /**
     * Income-only counterpart of getHierarchicalTotal over the same tree walk.
     */
    private long getHierarchicalIncome(Map<String, BudgetDivision> map, BudgetHierarchy div, BT type, UPath path) throws UTLFException {
        long total = 0;

        BudgetDivision bd = map.get(div.code);
        if (bd != null) {
            total += bd.getIncome(type, path);
        }

        for (BudgetHierarchy cld : div.children) {
            total += getHierarchicalIncome(map, cld, type, path);
        }

        return total;
    }

    /**
     * Expense-only counterpart of getHierarchicalTotal over the same tree walk.
     */
    private long getHierarchicalOutgo(Map<String, BudgetDivision> map, BudgetHierarchy div, BT type, UPath path) throws UTLFException {
        long total = 0;

        BudgetDivision bd = map.get(div.code);
        if (bd != null) {
            total += bd.getOutgo(type, path);
        }

        for (BudgetHierarchy cld : div.children) {
            total += getHierarchicalOutgo(map, cld, type, path);
        }

        return total;
    }

    /**
     * Prints, for divisions at layer 0 to 2, the income and expense sides of budget and of
     * execution, then project budget against project execution, marking each mismatch with its
     * difference.
     */
    private void checkBudget(Map<String, BudgetDivision> map) throws UTLFException {
        for (BudgetHierarchy div : m_code2division.values()) {
            // Deeper divisions are skipped since their sums are already inside the hierarchical
            // totals of their ancestors; getLayer re-walks the chain for each division.
            if (div.getLayer(m_code2division) > 2) {
                continue;
            }
            System.err.println("checkBudget: " + div.name + " (" + div.code + ") ");

            long total = 0;

            // 予算をチェック
            {
                long v1 = getHierarchicalIncome(map, div, BT.M, new UPath("予算", "当初額"));
                long v2 = getHierarchicalOutgo(map, div, BT.M, new UPath("予算", "当初額"));

                System.err.print("\t" + TextUtility.textFromLong3g(v1));
                if (v1 != v2) {
                    System.err.print(" != " + TextUtility.textFromLong3g(v2) + " (" + TextUtility.textFromLong3g(v1 - v2) + ")");
                }
                System.err.println();

                // Running figure: budget surplus minus execution surplus minus the project gap.
                // Example: budget 100 in and 90 out adds 10; execution 50 in and 45 out subtracts
                // 5; project 30 against 20 subtracts 10; the printed total is -5.
                total += (v1 - v2);
            }

            // 執行をチェック
            {
                long v1 = getHierarchicalIncome(map, div, BT.J, new UPath("予算", "執行額"));
                long v2 = getHierarchicalOutgo(map, div, BT.J, new UPath("予算", "執行額"));

                System.err.print("\t" + TextUtility.textFromLong3g(v1));
                if (v1 != v2) {
                    System.err.print(" != " + TextUtility.textFromLong3g(v2) + " (" + TextUtility.textFromLong3g(v1 - v2) + ")");
                }
                System.err.println();

                total -= (v1 - v2);
            }

            // プロジェクト経費をチェック
            {
                long v1 = getHierarchicalTotal(map, div, BT.PM, new UPath("予算", "当初額"));
                long v2 = getHierarchicalTotal(map, div, BT.PJ, new UPath("予算", "執行額"));

                System.err.print("\t" + TextUtility.textFromLong3g(v1));
                if (v1 != v2) {
                    System.err.print(" != " + TextUtility.textFromLong3g(v2) + " (" + TextUtility.textFromLong3g(v1 - v2) + ")");
                }
                System.err.println();

                total -= (v1 - v2);
            }

            System.err.println(TextUtility.textFromLong3g(total));
        }
    }

    /** 素材集の組織名称 <-> 予算組織コード */
    private Map<String, String> code2databookDivision = new HashMap<>();

    /**
     * Explicit mappings that getDatabookName checks before any prefix rule; calling this again
     * rewrites the same entries. The empty name marks a code whose rows are dropped and whose
     * ancestors are not visited.
     */
    private void initializeBudgetDivisionTable() {
        code2databookDivision.put("1", "徳島大学"); // 1 徳島大学
        code2databookDivision.put("110", "");

        code2databookDivision.put("1705060", "徳島大学|糖尿病臨床・研究開発センター");
        code2databookDivision.put("2301010", "徳島大学|工学部");
        code2databookDivision.put("2310010", "徳島大学|工学部");
        code2databookDivision.put("2310021", "徳島大学|工学部");

        code2databookDivision.put("2310023", "徳島大学|工学部");
        code2databookDivision.put("2310024", "徳島大学|工学部");
        code2databookDivision.put("2310031", "徳島大学|工学部");
        code2databookDivision.put("2310041", "徳島大学|工学部");
        code2databookDivision.put("2310051", "徳島大学|工学部");
        code2databookDivision.put("2310061", "徳島大学|工学部");

        code2databookDivision.put("2310091", "徳島大学|工学部");
        code2databookDivision.put("2311101", "徳島大学|工学部|創成学習開発センター");
        code2databookDivision.put("2311103", "徳島大学|工学部|創成学習開発センター");
    }

    /** 予算組織コードから素材集の組織名称を求める */
    private String getDatabookName(String code, int year) {
        // The table wins over the prefixes: 1705060 resolves to its center here, while the 17 rule
        // below would have given the medical faculty.
        String name = code2databookDivision.get(code);
        if (name != null) {
            return name;
        }

        // 13 総合科学部
        if (code.startsWith("13")) {
            // 1302 総合科学部 社会創生学科
            if (code.startsWith("1302")) return "徳島大学|総合科学部|社会創生学科";
            // 1303 総合科学部 社会創生学科
            else if (code.startsWith("1303")) return "徳島大学|総合科学部|社会創生学科";
            // 1304 総合科学部 社会創生学科
            else if (code.startsWith("1304")) return "徳島大学|総合科学部|社会創生学科";
            // 1305 総合科学部 人間文化学科
            else if (code.startsWith("1305")) return "徳島大学|総合科学部|人間文化学科";
            // 1306 総合科学部 人間文化学科
            else if (code.startsWith("1306")) return "徳島大学|総合科学部|人間文化学科";
            // 1307 総合科学部 総合理数学科
            else if (code.startsWith("1307")) return "徳島大学|総合科学部|総合理数学科";
            // 1308 総合科学部 総合理数学科
            else if (code.startsWith("1308")) return "徳島大学|総合科学部|総合理数学科";
            // Any other 13 code falls back to the faculty itself.
            return "徳島大学|総合科学部";
        }

        // 17 医学部
        if (code.startsWith("17")) {
            if (code.startsWith("1702")) {
                return "徳島大学|医学部|医学科";
            }
            if (code.startsWith("1703")) {
                return "徳島大学|医学部|栄養学科";
            }
            if (code.startsWith("1704")) {
                return "徳島大学|医学部|保健学科";
            }
            return "徳島大学|医学部";
        }

        // 19 歯学部
        if (code.startsWith("19")) {
            if (code.startsWith("1902")) {
                return "徳島大学|歯学部|歯学科";
            }
            if (code.startsWith("1903")) {
                return "徳島大学|歯学部|口腔保健学科";
            }
            return "徳島大学|歯学部";
        }

        // 21 薬学部
        if (code.startsWith("21")) {
            return "徳島大学|薬学部";
        }

        // 23 工学部
        if (code.startsWith("23")) {
            // 2302 工学部 建設工学科
            if (code.startsWith("2302")) {
                return "徳島大学|工学部|建設工学科";
            }
            // 2303 工学部 機械工学科
            if (code.startsWith("2303")) {
                return "徳島大学|工学部|機械工学科";
            }
            // 2304 工学部 化学応用工学科
            if (code.startsWith("2304")) {
                return "徳島大学|工学部|化学応用工学科";
            }
            // 2305 工学部 電気電子工学科
            if (code.startsWith("2305")) {
                return "徳島大学|工学部|電気電子工学科";
            }
            // 2306 工学部 知能情報工学科
            if (code.startsWith("2306")) {
                return "徳島大学|工学部|知能情報工学科";
            }
            // 2307 工学部 生物工学科
            if (code.startsWith("2307")) {
                return "徳島大学|工学部|生物工学科";
            }
            // 2308 工学部 光応用工学科
            if (code.startsWith("2308")) {
                return "徳島大学|工学部|光応用工学科";
            }
            // 2309 工学部 工学基礎教育センター
            if (code.startsWith("2309")) {
                return "徳島大学|工学部|工学基礎教育センター";
            }
            return "徳島大学|工学部";
        }

        // 24 理工学部
        if (code.startsWith("24")) {
            return "徳島大学|理工学部";
        }

        // 25 理工学科
        if (code.startsWith("25")) {
            // 2502 理工学科 社会基盤デザインコース
            if (code.startsWith("2502")) {
                return "徳島大学|理工学部|理工学科|社会基盤デザインコース";
            }
            // 2503 理工学科 機械科学コース
            if (code.startsWith("2503")) {
                return "徳島大学|理工学部|理工学科|機械科学コース";
            }
            // 2504 理工学科 応用化学システムコース
            if (code.startsWith("2504")) {
                return "徳島大学|理工学部|理工学科|応用化学システムコース";
            }
            // 2505 理工学科 電気電子システムコース
            if (code.startsWith("2505")) {
                return "徳島大学|理工学部|理工学科|電気電子システムコース";
            }
            // 2506 理工学科 情報光システムコース
            if (code.startsWith("2506")) {
                return "徳島大学|理工学部|理工学科|情報光システムコース";
            }
            // 2507 理工学科 情報光システムコース
            if (code.startsWith("2507")) {
                return "徳島大学|理工学部|理工学科|情報光システムコース";
            }
            // 2508 理工学科 応用理数コース
            if (code.startsWith("2508")) {
                return "徳島大学|理工学部|理工学科|応用理数コース";
            }
            // 2509 理工学科 応用理数コース
            if (code.startsWith("2509")) {
                return "徳島大学|理工学部|理工学科|応用理数コース";
            }
            return "徳島大学|理工学部";
        }

        // 27 生物資源産業学部
        if (code.startsWith("27")) {
            // 2702 生物資源産業学部 生物資源産業学科
            if (code.startsWith("2702")) {
                return "徳島大学|生物資源産業学部|生物資源産業学科";
            }
            // 2703 生物資源産業学部 生物資源産業学科
            if (code.startsWith("2703")) {
                return "徳島大学|生物資源産業学部|生物資源産業学科";
            }
            // 2704 生物資源産業学部 生物資源産業学科
            if (code.startsWith("2704")) {
                return "徳島大学|生物資源産業学部|生物資源産業学科";
            }
            // 2705 生物資源産業学部 生物資源産業学科
            if (code.startsWith("2705")) {
                return "徳島大学|生物資源産業学部|生物資源産業学科";
            }
            return "徳島大学|生物資源産業学部";
        }

        // 310: 社会産業理工学研究部
        if (code.startsWith("310")) {
            return "徳島大学|社会産業理工学研究部";
        }

        // 410: 医歯薬学研究部
        if (code.startsWith("410")) {
            return "徳島大学|医歯薬学研究部";
        }

        // 45 附属図書館
        if (code.startsWith("45")) {
            return "徳島大学|附属図書館";
        }

        // 50 大学開放実践センター
        if (code.startsWith("50")) {
            return "徳島大学|大学開放実践センター";
        }

        // 52 先端酵素学研究所
        if (code.startsWith("52")) {
            // 5202 先端酵素学研究所
            if (code.startsWith("5202")) {
                return "徳島大学|先端酵素学研究所|次世代酵素学研究領域";
            }
            // 5203 藤井節郎記念医科学センター
            if (code.startsWith("5203")) {
                return "徳島大学|藤井節郎記念医科学センター";
            }
            // 5204 藤井節郎記念医科学センター
            if (code.startsWith("5204")) {
                return "徳島大学|藤井節郎記念医科学センター";
            }
            // 5205 藤井節郎記念医科学センター
            if (code.startsWith("5205")) {
                return "徳島大学|藤井節郎記念医科学センター";
            }
            // 5206 先端酵素学研究所
            if (code.startsWith("5206")) {
                return "徳島大学|先端酵素学研究所|デザイン酵素・創薬・イノベーション創出領域";
            }
            // 5208 先端酵素学研究所
            if (code.startsWith("5208")) {
                return "徳島大学|先端酵素学研究所|糖尿病臨床・研究開発領域";
            }
            // 529 先端酵素学研究所
            if (code.startsWith("529")) {
                // 529 is a three-character prefix, so it also matches 52900, one of the codes
                // makeHierarchy detaches from its parent.
                return "徳島大学|先端酵素学研究所|オープンイノベーション領域";
            }

            // 2016年度より前は疾患酵素学研究センター
            if (year < 2016) {
                return "徳島大学|疾患酵素学研究センター";
            } else {
                return "徳島大学|先端酵素学研究所";
            }
        }

        // 53 ポストLEDフォトニクス研究所
        if (code.startsWith("53")) {
            return "徳島大学|ポストLEDフォトニクス研究所";
        }

        // 54 バイオイノベーション研究所
        if (code.startsWith("54")) {
            return "徳島大学|バイオイノベーション研究所";
        }

        // 56 情報化推進センター
        if (code.startsWith("56")) {
            return "徳島大学|情報化推進センター";
        }

        // 58 疾患プロテオゲノム研究センター
        if (code.startsWith("58")) {
            return "徳島大学|疾患プロテオゲノム研究センター";
        }

        // 60 アイソトープ総合センター
        if (code.startsWith("60")) {
            return "徳島大学|アイソトープ総合センター";
        }

        // 62 国際センター
        if (code.startsWith("62")) {
            return "徳島大学|国際センター";
        }

        // 64 保健管理センター
        if (code.startsWith("64")) {
            return "徳島大学|保健管理センター";
        }

        // 70 埋蔵文化財調査室
        if (code.startsWith("70")) {
            return "徳島大学|埋蔵文化財調査室";
        }

        if (code.startsWith("72")) {
            return "徳島大学|全学共通教育センター";
        }

        if (code.startsWith("74")) {
            return "徳島大学|教養教育院";
        }

        // 76 産学官連携推進部
        if (code.startsWith("76")) {
            // 7603 環境防災研究センター
            if (code.startsWith("7603")) {
                return "徳島大学|環境防災研究センター";
            }
            // 7604 プロジェクトマネジメント推進室
            if (code.startsWith("7604")) {
                return "徳島大学|プロジェクトマネジメント推進室";
            }
            return "徳島大学|産学官連携推進部";
        }

        // 78 先端研究推進センター
        if (code.startsWith("78")) {
            return "徳島大学|先端研究推進センター";
        }

        // 81 病院
        if (code.startsWith("81")) {
            return "徳島大学|病院";
        }

        // 94, 95, 96 は大学全体
        if (code.startsWith("94")) {
            return "徳島大学";
        }

        if (code.startsWith("95")) {
            return "徳島大学";
        }

        if (code.startsWith("96")) {
            return "徳島大学";
        }

        // No rule matched; the caller reports the code and stops climbing from it.
        return null;
    }

    /** 集約元の組織（集約先自身を含む）を集約先の組織にまとめる */
    private static class OrganizationPropagation {

        /**
         * dst is the target databook name; srcs lists the names whose buckets are merged into it,
         * with dst itself first.
         */
        String dst;

        List<String> srcs;

        OrganizationPropagation(String d, String... s) {
            dst = d;

            srcs = new ArrayList<>();
            // Putting dst into srcs makes the target's own bucket count along with its sources.
            srcs.add(dst);
            for (String ss : s)
                srcs.add(ss);
        }
    }

    // 組織の集約
    private static OrganizationPropagation[] organization_propagations = {
            // 総合科学研究部
            new OrganizationPropagation("徳島大学|総合科学研究部", "徳島大学|総合科学部", "徳島大学|総合科学教育部"),
            // 医学部
            new OrganizationPropagation("徳島大学|医学部", "徳島大学|医科学教育部", "徳島大学|栄養生命科学教育部", "徳島大学|保健科学教育部"),
            // 歯学部
            new OrganizationPropagation("徳島大学|歯学部", "徳島大学|口腔科学教育部"),
            // 薬学部
            new OrganizationPropagation("徳島大学|薬学部", "徳島大学|薬科学教育部"),
            // 医歯薬学研究部
            new OrganizationPropagation("徳島大学|医歯薬学研究部", "徳島大学|医学部", "徳島大学|歯学部", "徳島大学|薬学部", "徳島大学|医科学教育部", "徳島大学|栄養生命科学教育部", "徳島大学|保健科学教育部",
                    "徳島大学|口腔科学教育部", "徳島大学|薬科学教育部"),
            // 理工学研究部
            new OrganizationPropagation("徳島大学|理工学研究部", "徳島大学|工学部", "徳島大学|理工学部", "徳島大学|先端技術科学教育部"),
            // 生物資源産業学研究部
            new OrganizationPropagation("徳島大学|生物資源産業学研究部", "徳島大学|生物資源産業学部"),
            // 社会産業理工学研究部
            new OrganizationPropagation("徳島大学|社会産業理工学研究部", "徳島大学|総合科学部", "徳島大学|総合科学教育部", "徳島大学|工学部", "徳島大学|理工学部", "徳島大学|先端技術科学教育部",
                    "徳島大学|生物資源産業学部"),
            // 先端酵素学研究所 次世代酵素学研究領域
            new OrganizationPropagation("徳島大学|先端酵素学研究所|次世代酵素学研究領域", "徳島大学|疾患酵素学研究センター"),
            // 先端酵素学研究所 プロテオゲノム研究領域
            new OrganizationPropagation("徳島大学|先端酵素学研究所|プロテオゲノム研究領域", "徳島大学|疾患プロテオゲノム研究センター"),
            // 先端酵素学研究所 オープンイノベーション領域
            new OrganizationPropagation("徳島大学|先端酵素学研究所|オープンイノベーション領域", "徳島大学|藤井節郎記念医科学センター"),
            // 先端酵素学研究所 糖尿病臨床・研究開発領域
            new OrganizationPropagation("徳島大学|先端酵素学研究所|糖尿病臨床・研究開発領域", "徳島大学|糖尿病臨床・研究開発センター"),
            // 先端酵素学研究所
            new OrganizationPropagation("徳島大学|先端酵素学研究所",
                    "徳島大学|先端酵素学研究所|次世代酵素学研究領域",
                    "徳島大学|先端酵素学研究所|プロテオゲノム研究領域",
                    "徳島大学|先端酵素学研究所|オープンイノベーション領域",
                    "徳島大学|先端酵素学研究所|糖尿病臨床・研究開発領域",
                    "徳島大学|先端酵素学研究所|デザイン酵素・創薬・イノベーション創出領域",
                    "徳島大学|疾患酵素学研究センター",
                    "徳島大学|疾患プロテオゲノム研究センター",
                    "徳島大学|藤井節郎記念医科学センター",
                    "徳島大学|糖尿病臨床・研究開発センター")
    };

    /** 予算組織コードとその上位の組織に予算を加算 */
    private void distributeBudgetDivision(int year, Map<String, Set<BudgetDivision>> budget, String code, BudgetDivision bd) {
        // div is null for a code absent from the tree; the bucket is then still filed under its
        // name, but the climb stops.
        BudgetHierarchy div = m_code2division.get(code);

        // 組織に加算
        String name = getDatabookName(code, year);
        // A code with no name stops here and its ancestors are skipped as well; the empty name
        // below does the same without a message.
        if (name == null) {
            System.err.println("distributeBudgetDivision: " + code + " (" + (div != null ? div.name : "(unknown)") + ") is not found");
            return;
        }

        if (name.equals("")) {
            return;
        }

        // Example: a code whose parent chain leads up to 1 adds bd to its own name, its parent's
        // name and 徳島大学, so each higher level holds the buckets of everything beneath it.
        Set<BudgetDivision> set = budget.get(name);
        if (set == null) {
            budget.put(name, set = new HashSet<>());
        }

        set.add(bd);

        // Recursion ends at a code with no upper or an unknown code. A cycle in the upper codes
        // would recurse without end; makeHierarchy does not check for one.
        if (div != null && TextUtility.textIsValid(div.upper)) {
            distributeBudgetDivision(year, budget, div.upper, bd);
        }
    }

    /**
     * Builds dbBudget, a map from databook name to the buckets that feed it, then writes each
     * plain name, each propagation target and each group.
     */
    public void distributeBudgetDivision(int year, Map<String, BudgetDivision> map, Map<String, BudgetDivision> map_dbbook) {
        initializeBudgetDivisionTable();

        Set<String> printed = new HashSet<>();
        Map<String, Set<BudgetDivision>> dbBudget = new HashMap<>();

        // 対応組織の集計
        for (String code : map.keySet()) {
            BudgetDivision bd = map.get(code);
            if (bd == null) {
                continue;
            }

            BudgetHierarchy div = m_code2division.get(code);
            if (div != null) {
                // For a known code with no databook name, prints a line in the form
                // initializeBudgetDivisionTable uses; printed keeps each code to one line.
                if (getDatabookName(code, year) == null && !printed.contains(code)) {
                    System.err.println("\t\tcode2databookDivision.put(\"" + code + "\", \"徳島大学|" + div.name + "\");");

                    printed.add(code);
                }
            } else {
                System.err.println("distributeBudgetDivision: " + code + " is not found");
            }

            // 組織予算の加算
            distributeBudgetDivision(year, dbBudget, code, bd);
        }

        // Buckets filed by representative organizations join the same per-name sets, so a name
        // gets both code-derived and person-derived rows.
        for (String name : map_dbbook.keySet()) {
            Set<BudgetDivision> set = dbBudget.get(name);
            if (set == null) {
                dbBudget.put(name, set = new HashSet<>());
            }
            set.add(map_dbbook.get(name));
        }

        HashSet<String> s_opDst = new HashSet<>();

        // Collects every propagation target so the plain loop below can leave them to the
        // propagation loop.
        for (OrganizationPropagation op : organization_propagations) {
            s_opDst.add(op.dst);
        }

        for (String name : dbBudget.keySet()) {
            if (s_opDst.contains(name)) {
                continue;
            }

            BudgetExp exp = new BudgetExp();
            BudgetPM pm = new BudgetPM();

            // A fresh BudgetExp and BudgetPM per name keep names from sharing sets.
            for (BudgetDivision bd : dbBudget.get(name)) {
                bd.exp.accumulate(exp);
                bd.pm.accumulate(pm);
            }

            propagateDatabook(name, year, exp, pm);
        }

        // Each target reads dbBudget directly, not other targets' results, so it must list every
        // source name it needs; the enzyme institute entry therefore repeats its area names and
        // the center names the area targets use.
        for (OrganizationPropagation op : organization_propagations) {
            String name = op.dst;
            BudgetExp exp = new BudgetExp();
            BudgetPM pm = new BudgetPM();

            for (String cname : op.srcs) {
                Set<BudgetDivision> bdset = dbBudget.get(cname);
                if (bdset == null) {
                    // A source name with no bucket is reported and skipped; the target is still
                    // written with whatever was found, possibly zeros.
                    System.err.println("Not found: \"" + cname + "\" (-> \"" + name + "\")");
                    continue;
                }

                for (BudgetDivision bd : bdset) {
                    bd.exp.accumulate(exp);
                    bd.pm.accumulate(pm);
                }
            }
            propagateDatabook(name, year, exp, pm);
        }

        // グループの集計
        for (GroupDatabook group : getGroupDatabooks()) {
            // Groups sum the buckets of their child databooks by name; children with no bucket are
            // skipped silently, unlike propagation sources.
            String name = group.getNameID();

            BudgetExp exp = new BudgetExp();
            BudgetPM pm = new BudgetPM();

            for (OrganizationDatabook cld : group.getChildrenDatabook()) {
                String cname = cld.getNameID();
                Set<BudgetDivision> bdset = dbBudget.get(cname);
                if (bdset == null) {
                    continue;
                }

                for (BudgetDivision bd : bdset) {
                    bd.exp.accumulate(exp);
                    bd.pm.accumulate(pm);
                }
            }

            propagateDatabook(name, year, exp, pm);
        }
    }

    /** 集計結果を素材集に書き込む */
    private void propagateDatabook(String name, int year, BudgetExp exp, BudgetPM pm) {
        // A name with no databook is reported and nothing is written. All amounts are stored as
        // whole thousands by integer division, so 1,234,999 becomes 1234.
        OrganizationDatabook databook = getDatabook(name);

        if (databook != null) {
            System.err.println("Propagate: " + name);

            // プロジェクト経費（カテゴリ 2）
            {
                UDict catDict = databook.getCategoryDict(2);
                BudgetTotal bt;

                // 科学研究費補助金
                bt = getProjectCount(pm.gasr, new UPath("プロジェクト"), new UPath("予算", "当初額"), false, false, true, name, year, "科学研究費補助金");
                // Each project kind writes a count and an amount keyed by year. Only the 科研 call
                // passes isGASR, which collapses grouped codes, and only the donation call counts
                // credit and income numbers instead of projects.
                catDict.putNodeObject(new UPath("科学研究費補助金", "件数", "" + year), new UInteger(bt.count));
                catDict.putNodeObject(new UPath("科学研究費補助金", "金額", "" + year), new UInteger(bt.amount / 1000));

                // 受託研究
                bt = getProjectCount(pm.contract, new UPath("プロジェクト"), new UPath("予算", "当初額"), false, false, false, name, year, "受託研究");
                catDict.putNodeObject(new UPath("受託研究", "件数", "" + year), new UInteger(bt.count));
                catDict.putNodeObject(new UPath("受託研究", "金額", "" + year), new UInteger(bt.amount / 1000));

                // 共同研究
                bt = getProjectCount(pm.collaboration, new UPath("プロジェクト"), new UPath("予算", "当初額"), false, false, false, name, year, "共同研究");
                catDict.putNodeObject(new UPath("共同研究", "件数", "" + year), new UInteger(bt.count));
                catDict.putNodeObject(new UPath("共同研究", "金額", "" + year), new UInteger(bt.amount / 1000));

                // 奨学寄附金
                bt = getProjectCount(pm.donation, new UPath("プロジェクト"), new UPath("予算", "当初額"), false, true, false, name, year, "奨学寄附金");
                catDict.putNodeObject(new UPath("奨学寄附金", "件数", "" + year), new UInteger(bt.count));
                catDict.putNodeObject(new UPath("奨学寄附金", "金額", "" + year), new UInteger(bt.amount / 1000));

                // その他
                bt = getProjectCount(pm.etc, new UPath("プロジェクト"), new UPath("予算", "当初額"), false, false, false, name, year, "その他の外部資金");
                // The other-funding entry uses 採択件数 and 採択金額 as keys instead of 件数 and 金額.
                catDict.putNodeObject(new UPath("その他の外部資金", "採択件数", "" + year), new UInteger(bt.count));
                catDict.putNodeObject(new UPath("その他の外部資金", "採択金額", "" + year), new UInteger(bt.amount / 1000));
            }

            // 経費支出（カテゴリ 0）
            {
                // Expense kinds come from execution amounts with logging on, so each contributing
                // row also appears in the Budget sheet.
                UDict catDict = databook.getCategoryDict(0);
                long total;

                // 物件費
                total = getProjectTotal(exp.object, new UPath("予算", "執行額"), true, true, name, year, "財務:物件費");
                catDict.putNodeObject(new UPath("財務", "物件費", "" + year), new UInteger(total / 1000));

                // 人件費
                total = getProjectTotal(exp.person, new UPath("予算", "執行額"), true, true, name, year, "財務:人件費");
                catDict.putNodeObject(new UPath("財務", "人件費", "" + year), new UInteger(total / 1000));

                // 寄附金
                total = getProjectTotal(exp.donation, new UPath("予算", "執行額"), true, true, name, year, "財務:寄附金");
                catDict.putNodeObject(new UPath("財務", "寄附金", "" + year), new UInteger(total / 1000));

                // 受託研究
                total = getProjectTotal(exp.contract1, new UPath("予算", "執行額"), true, true, name, year, "財務:受託研究");
                catDict.putNodeObject(new UPath("財務", "受託研究", "" + year), new UInteger(total / 1000));

                // 共同研究
                total = getProjectTotal(exp.collaboration, new UPath("予算", "執行額"), true, true, name, year, "財務:共同研究");
                catDict.putNodeObject(new UPath("財務", "共同研究", "" + year), new UInteger(total / 1000));

                // 受託事業
                total = getProjectTotal(exp.contract2, new UPath("予算", "執行額"), true, true, name, year, "財務:受託事業");
                catDict.putNodeObject(new UPath("財務", "受託事業", "" + year), new UInteger(total / 1000));

                // 施設整備
                total = getProjectTotal(exp.facility, new UPath("予算", "執行額"), true, true, name, year, "財務:施設整備");
                catDict.putNodeObject(new UPath("財務", "施設整備", "" + year), new UInteger(total / 1000));

                // その他
                total = getProjectTotal(exp.etc, new UPath("予算", "執行額"), true, true, name, year, "財務:その他");
                catDict.putNodeObject(new UPath("財務", "その他", "" + year), new UInteger(total / 1000));

                // 外部資金
                Set<UDict> dicts = new HashSet<>();
                // The combined external total runs with logging off because gasr1 and gasr2 are
                // logged by their own calls below; logging here would list each row twice.
                dicts.addAll(exp.gasr1);
                dicts.addAll(exp.gasr2);
                total = getProjectTotal(dicts, new UPath("予算", "執行額"), true, false, name, year, "外部資金");
                catDict.putNodeObject(new UPath("外部資金", "" + year), new UInteger(total / 1000));

                // 物品費（科研）
                total = getProjectTotal(exp.gasr1, new UPath("予算", "執行額"), true, true, name, year, "外部資金:物品費");
                catDict.putNodeObject(new UPath("外部資金", "物品費", "" + year), new UInteger(total / 1000));

                // その他（科研）
                total = getProjectTotal(exp.gasr2, new UPath("予算", "執行額"), true, true, name, year, "外部資金:その他");
                catDict.putNodeObject(new UPath("外部資金", "その他", "" + year), new UInteger(total / 1000));
            }
        } else {
            System.err.println("ERROR : propagate : cannot find databook : " + name);
        }
    }

    /**
     * Empty codes are rejected, codes shorter than ten characters always pass, and longer ones
     * fail when the ninth or tenth character is K. Example: H271700160 has 6 and 0 there and
     * passes.
     */
    private boolean countableProjectCode(String pcode) {
        if (!TextUtility.textIsValid(pcode)) {
            return false;
        }

        if (pcode.length() < 10) {
            return true;
        }

        if (pcode.charAt(8) == 'K') {
            return false;
        }

        if (pcode.charAt(9) == 'K') {
            return false;
        }
        return true;
    }

    class BudgetTotal {

        /**
         * Number of distinct project keys, not of rows; amount is the raw sum over counted rows
         * before division by 1000.
         */
        int count = 0;

        long amount = 0;
    }

    /** プロジェクトの件数と金額を集計 */
    private BudgetTotal getProjectCount(Set<UDict> dicts, UPath path, UPath apath, boolean include_indirect, boolean countIncome, boolean isGASR, String on, int year, String kn) {
        // set collects the distinct keys that give the count, while amounts are added per row, so
        // several rows of one project add all their amounts but count once.
        BudgetTotal bt = new BudgetTotal();
        Set<String> set = new HashSet<>();

        for (UDict dict : dicts) {
            // Every call in propagateDatabook passes false, so rows whose source
            // Budget.isIndirectSource flags are left out of project counts and amounts.
            if (!include_indirect) {
                // 間接経費チェック
                String src = dict.getText(new UPath("財源"), "");
                if (TextUtility.textIsValid(src)) {
                    if (jp.ac.tokushima_u.db.logistics.fa.Budget.isIndirectSource(src)) {
                        continue;
                    }
                }
            }

            long amount = 0;

            try {
                // A read failure is printed and leaves amount at 0, which the next test drops like
                // any non-positive amount.
                amount = dict.getInteger(apath, 0);
            } catch (UTLFException ex) {
                System.err.println(ex);
            }

            if (amount <= 0) {
                continue;
            }

            String project_code = dict.getText(path, "");

            if (!countableProjectCode(project_code)) {
                continue;
            }

            String project_code0 = project_code;

            // Projects with no credit or income number from loadProject are skipped in every
            // category, not only donations.
            ProjectSet ps = m_project2set.get(project_code);

            // 債権（入金）に登録されているかどうかを確認
            if (ps == null) {
                continue;
            }

            // 債権（入金）そのものをコードとして使用する
            if (countIncome) {
                // Donations count one key per number. Example: project P with credit numbers a and
                // b and no income numbers yields P-a and P-b, a count of 2.
                for (String s : ps.s_creditNo) {
                    set.add(project_code + "-" + s);
                }

                for (String s : ps.s_incomeNo) {
                    set.add(project_code + "-" + s);
                }
            } else if (isGASR && project_code.length() == 10) {
                String src = dict.getText(new UPath("財源"), "");
                // For 科研 rows whose source code starts with 10611, the last two characters become
                // 00, so codes differing only there count once. Example: H271700160 becomes
                // H271700100.
                if (TextUtility.textIsValid(src) && src.startsWith("10611")) {
                    project_code0 = project_code.substring(0, 8) + "00";
                    set.add(project_code0);
                } else {
                    set.add(project_code);
                }
            } else {
                set.add(project_code);
            }

            // Every counted row is logged with both the collapsed and the raw code, even when its
            // key was already in the set.
            uss_log.addProject(on, year, kn, project_code0, project_code, amount, dict.getText(new UPath(path, "名称"), ""));

            bt.amount += amount;
        }

        bt.count = set.size();

        return bt;
    }

    /** 金額の合計を求める */
    private long getProjectTotal(Set<UDict> dicts, UPath path, boolean include_indirect, boolean log, String on, int year, String kn) {
        // Sums positive amounts only; zero or negative rows are neither added nor logged, and read
        // failures count as zero.
        long total = 0;

        for (UDict dict : dicts) {
            // Every call passes true for include_indirect, so indirect sources stay in these
            // expense totals.
            if (!include_indirect) {
                // 間接経費チェック
                String src = dict.getText(new UPath("財源"), "");
                if (TextUtility.textIsValid(src)) {
                    if (jp.ac.tokushima_u.db.logistics.fa.Budget.isIndirectSource(src)) {
                        continue;
                    }
                }
            }
            long amount = 0;

            try {
                amount = dict.getInteger(path, 0);

            } catch (UTLFException ex) {
                System.err.println(ex);
            }

            if (amount <= 0) {
                continue;
            }
            total += amount;

            if (log) {
                // Needs the sheets selected in doImportYearly; the log flag lets one call sum rows
                // without writing them again.
                uss_log.addBudget(on, year, kn, amount, dict);
            }
        }

        return total;
    }
}
