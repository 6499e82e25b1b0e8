/*
 * Represents one person over one period of activity as a databook, cached in persontable under a
 * key built from the person's EID and the period bounds, so the same person with another period
 * gets a separate instance. Static per-year catalogues of evaluation-sheet (ES) and GA-SR values
 * are filled by initializeEvalSheet and initializeGASR. Each instance later copies its own entries
 * from those catalogues through getESValue() and getGASRValue(), which must run before the
 * per-year accessors read myESV or myGASR. getMonthes measures how many months of a fiscal year
 * fall inside the period, and createDetailInHTML uses it to render one comparison row.
 */
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.databook.ESValue;
import jp.ac.tokushima_u.db.databook.GASRValue;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbCatalogue;
import jp.ac.tokushima_u.edb.EdbDate;
import jp.ac.tokushima_u.edb.EdbDate2;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.tuple.EdbPerson;
import jp.ac.tokushima_u.edb.works.WorksPage;

/*
    個人の行動の単位を表す。
    同一人物であっても期間が異なる場合は別物とする。
 */
public class PersonDatabook extends Databook implements Cloneable {

    /**
     * Person EID taken from the EdbPerson at construction. It is the key for catalogue lookups and
     * repository retrieval.
     */
    int eid;

    /**
     * Per-year ES values. This stays null until getESValue() fills all YEARs slots, and a slot
     * stays null when no entry exists for the person or any expanded EID.
     */
    ESValue myESV[] = null;

    GASRValue myGASR[] = null;

    /**
     * Set by classifyWorks so that later requestWorks calls return without fetching again.
     */
    boolean gotten = false;

    /**
     * Repository references tied to this person. They come from the ids argument of create, from
     * the ID entries of a saved dictionary, or from getERAD.
     */
    HashSet<UTLFId> utlfIDs = new HashSet<UTLFId>();

    /**
     * Multimap from a repository ID to every databook registered under it. registByID creates the
     * set the first time an ID is seen.
     */
    static HashMap<UTLFId, HashSet<PersonDatabook>> utlfID2PersonDatabooks = new HashMap<UTLFId, HashSet<PersonDatabook>>();

    static HashSet<PersonDatabook> getByID(UTLFId id) {
        return utlfID2PersonDatabooks.get(id);
    }

    static void registByID(UTLFId id, PersonDatabook pe) {
        HashSet<PersonDatabook> set = utlfID2PersonDatabooks.get(id);
        if (set == null) {
            utlfID2PersonDatabooks.put(id, set = new HashSet<PersonDatabook>());
        }
        set.add(pe);
    }

    String getDir0() {
        return "person";
    }

    @Override
    String getID() {
        return "" + subject.eid();
    }

    /**
     * 年度ごとの ES 平均値
     */
    static ESValue esAverage[] = new ESValue[YEARs];

    static EdbCatalogue ca_esv[] = new EdbCatalogue[YEARs];

    /**
     * Loads one year's evaluation sheet. For each dictionary it keeps the first ESValue per EID in
     * ca_esv and adds every dictionary's values into esAverage, then divides each category sum by
     * the dictionary count. A missing EID reads as 0. Duplicate EIDs still count toward the
     * average even though only the first is catalogued.
     */
    public static boolean initializeEvalSheet(EDB edb, int year, File file) {
        int num = 0;
        // Index into the per-year arrays, counted from EdbDatabook.YEAR[0].
        int y = year - EdbDatabook.YEAR[0];
        try {
            System.err.println(file);
            UTLF es = new UTLF(file);

            esAverage[y] = new ESValue(EdbEID.NULL, null);
            for (UDict dict : es.getObjectList(UDict.class)) {
                int eid = (int) dict.getInteger("EID", 0);
                ESValue esv = new ESValue(new EdbEID(eid), dict);
                if (!ca_esv[y].contains(eid)) {
                    ca_esv[y].add(eid, esv);
                }
                for (int c = 0; c < Works.numberOfCategories; c++) {
                    esAverage[y].values[c] += esv.values[c];
                }
                num++;
            }
        } catch (UTLFException ex) {
            System.err.println(ex);
            return false;
        } catch (IOException ex) {
            System.err.println(ex);
            return false;
        }
        for (int c = 0; c < Works.numberOfCategories; c++) {
            esAverage[y].values[c] /= num;
        }

        return true;
    }

    static EdbCatalogue ca_gasr[] = new EdbCatalogue[YEARs];

    /**
     * Loads one year's GA-SR data. Dictionaries without 個人/EID are skipped. A repeated EID is
     * merged into the existing GASRValue through addValues with weight 1.0 instead of being
     * replaced.
     */
    public static boolean initializeGASR(EDB edb, int year, File file) {
        int y = year - EdbDatabook.YEAR[0];
        try {
            System.err.println(file);
            UTLF gasr = new UTLF(file);
            for (UDict dict : gasr.getObjectList(UDict.class)) {
                UObject uo = dict.getNodeObject(new UPath("個人", "EID"));
                if (uo == null) {
                    continue;
                }
                int eid = TextUtility.textToInteger(uo.getText());
                GASRValue gv = new GASRValue(eid, dict);
                if (!ca_gasr[y].contains(eid)) {
                    ca_gasr[y].add(eid, gv);
                } else {
                    ((GASRValue) ca_gasr[y].lookup(eid)).addValues(gv, 1.0);
                }
            }

            return true;
        } catch (UTLFException ex) {
            System.err.println(ex);
            return false;
        } catch (IOException ex) {
            System.err.println(ex);
            return false;
        }
    }

    /**
     * リポジトリの個人情報から GA-SR の参照 ID を集める。
     */
    private void getERAD() {
        try {
            // Fetches the person record from the repository. Every @.gasr reference in it is added
            // to utlfIDs. Retrieval or parse errors are only printed, which leaves utlfIDs
            // unchanged.
            UTLF u = EdbDatabook.repository.retrieve(new UTLFId("Form=person/EID=" + eid, "EDB.db.tokushima-u.ac.jp"));
            if (u != null) {
                UDict d = u.getContentDict();
                for (UReference r : d.getObjectList(UReference.class, new UPath("@.gasr"))) {
                    utlfIDs.add(new UTLFId(r));
                }
            }
        } catch (IOException ex) {
            System.err.println(ex);
        } catch (UTLFException ex) {
            System.err.println(ex);
        }
    }

    private String myKey = "";

    String getKey() {
        return myKey;
    }

    //=========================================================================
    // 個人に関するワークの集約と記録
    //=========================================================================
    private PersonDatabook(EDB ec, String k, EdbPerson p, EdbDate2 peri, HashSet<UTLFId> ids) {
        super(ec, p);
        myKey = k;
        eid = p.eid().get();
        period = peri.duplicate();
        if (ids != null) {
            utlfIDs.addAll(ids);
        }
        resetWorks();
    }

    /**
     * Fills myESV once. For each year it tries the own EID first, then each EID from
     * subject.getExpand() until one is found in that year's catalogue.
     */
    void getESValue() {
        if (myESV == null) {
            myESV = new ESValue[YEARs];
            for (int y = 0; y < YEARs; y++) {
                myESV[y] = (ESValue) ca_esv[y].lookup(eid);
                if (myESV[y] == null) {
                    for (EdbEID e : subject.getExpand()) {
                        myESV[y] = (ESValue) ca_esv[y].lookup(e);
                        if (myESV[y] != null) {
                            break;
                        }
                    }
                }
            }
        }
    }

    void getGASRValue() {
        if (myGASR == null) {
            myGASR = new GASRValue[YEARs];
            for (int y = 0; y < YEARs; y++) {
                myGASR[y] = (GASRValue) ca_gasr[y].lookup(eid);
                if (myGASR[y] == null) {
                    for (EdbEID e : subject.getExpand()) {
                        myGASR[y] = (GASRValue) ca_gasr[y].lookup(e);
                        if (myGASR[y] != null) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Synchronized map from the EID:from:to key to its databook, shared by both create methods.
     */
    static Map<String, PersonDatabook> persontable;

    static {
        // The catalogue arrays must exist before initializeEvalSheet or initializeGASR indexes
        // them.
        for (int y = 0; y < YEARs; y++) {
            ca_esv[y] = new EdbCatalogue();
            ca_gasr[y] = new EdbCatalogue();
        }
        persontable = Collections.synchronizedMap(new HashMap<String, PersonDatabook>());
    }

    /**
     * 人物と期間に対応するデータブックを取得または生成する.
     *
     * @param ec テーブルを保持しているDB
     * @param eid 人物EID
     * @param period 集合する期間
     * @param ids UTLFID の集合
     * @return
     */
    static PersonDatabook create(EDB ec, EdbEID eid, EdbDate2 period, HashSet<UTLFId> ids) {
        EdbPerson p = ec.getPerson(eid);
        if (p == null) {
            return null;
        }
        // The key joins EID, start and end with colons, so one person with two different periods
        // maps to two databooks.
        String key = p.eid() + ":" + period.getDateFrom() + ":" + period.getDateTo();
        PersonDatabook pe = persontable.get(key);
        // A cached databook is returned as is, and the ids argument is not merged into it.
        if (pe != null) {
            return pe;
        }
        pe = new PersonDatabook(ec, key, p, period, null);
        if (ids == null) {
            pe.getERAD();
        } else {
            pe.utlfIDs.addAll(ids);
        }
        persontable.put(key, pe);
        return pe;
    }

    /**
     * Reverses makePersonDict. An absent or zero EID gives null. An absent From or To falls back
     * to 0 or 99999999, and every ID reference is collected before delegating to the other create.
     */
    static PersonDatabook create(EDB ec, UDict dict) {
        try {
            int eid = (int) dict.getInteger("EID", 0);
            if (eid == 0) {
                return null;
            }
            int dateFrom = (int) dict.getInteger("From", 0);
            int dateTo = (int) dict.getInteger("To", 99999999);
            HashSet<UTLFId> ids = new HashSet<UTLFId>();
            for (UReference r : dict.getObjectList(UReference.class, new UPath("ID"))) {
                ids.add(new UTLFId(r));
            }
            return create(ec, new EdbEID(eid), new EdbDate2(dateFrom, dateTo), ids);
        } catch (UTLFException ex) {
            System.err.println(ex);
            return null;
        }
    }

    UDict makePersonDict() {
        UDict dict = new UDict();
        dict.putNodeObject("EID", new UInteger(eid));
        dict.putNodeObject("From", new UInteger(period.getDateFrom().intValue()));
        dict.putNodeObject("To", new UInteger(period.getDateTo().intValue()));
        for (UTLFId id : utlfIDs) {
            dict.addNodeObject("ID", new UReference(id));
        }
        return dict;
    }

    /**
     * Counts the months of fiscal year YEAR[y] (April through March) that overlap the period. Both
     * ends are clipped to the period, months are clamped to 1..12, and the result is (toYear -
     * fromYear) * 12 + toMonth - fromMonth + 1, floored at 0. A full year gives 12 + 3 - 4 + 1 =
     * 12. A period starting in month 10 gives 12 + 3 - 10 + 1 = 6.
     */
    double getMonthes(int y) {
        EdbDate ff = new EdbDate(EdbDatabook.YEAR[y], 4, 0);
        EdbDate tt = new EdbDate(EdbDatabook.YEAR[y] + 1, 3, 99);
        if (ff.compareTo(period.getDateFrom()) < 0) {
            ff = period.getDateFrom();
        }
        if (tt.compareTo(period.getDateTo()) > 0) {
            tt = period.getDateTo();
        }
        double monthes = (tt.year() - ff.year()) * 12;

        double m = tt.month();
        if (m <= 0) {
            m = 1;
        }
        if (m >= 12) {
            m = 12;
        }
        monthes += m;

        m = ff.month();
        if (m <= 0) {
            m = 1;
        }
        if (m >= 12) {
            m = 12;
        }
        monthes -= m;

        monthes += 1;
        if (monthes < 0) {
            monthes = 0;
        }

        return monthes;
    }

    /**
     * Gives 0.0 for a year without data, but getESValue() must have run first because myESV is
     * null until then.
     */
    double getESValue(int y, int c) {
        return (myESV[y] == null) ? 0.0 : myESV[y].getValue(c);
    }

    ESValue getESValue(int y) {
        return myESV[y];
    }

    boolean hasESValue(int y) {
        return (myESV[y] != null);
    }

    GASRValue getGASRValue(int y) {
        return myGASR[y];
    }

    /**
     * The fetch is limited to this databook's period. It is skipped once classification is done or
     * when the person no longer exists.
     */
    void requestWorks() {
        if (gotten) {
            return;
        }
        EdbPerson p = edb.getPerson(new EdbEID(eid));
        if (p == null) {
            return;
        }
        super.requestWorks(period);
    }

    @Override
    void classifyWorks() {
        super.classifyWorks();
        gotten = true;
    }

    /**
     * The degree is taken as held on May 1 of YEAR[y].
     */
    boolean hasDoctoralDegree(int y) {
        EdbPerson p = edb.getPerson(new EdbEID(eid));
        if (p == null) {
            return false;
        }
        // 10349: 博士の学位を表す EID
        if (p.getDegree(new EdbDate(EdbDatabook.YEAR[y], 5, 1)).equals(10349)) {
            return true;
        }
        return false;
    }

    /**
     * 比較対象のデータブックに付加表示する個人の行.
     *
     * @param page
     * @param oe
     * @param y
     * @return
     */
    EdbDoc.Container createDetailInHTML(WorksPage page, Databook oe, int y) {
        EdbPerson p = edb.getPerson(new EdbEID(eid));
        if (p == null) {
            return null;
        }
        double m = getMonthes(y);
        if (m <= 0) {
            return null;
        }

        EdbDoc.Container row = EdbDoc.createTableRow(EdbDoc.TextAlign.Center);
        row.add(EdbDoc.createCell(Misc.createLinkToEDB(new EdbEID(eid), null)));
        row.add(EdbDoc.createCell(page.createContent(new EdbEID(eid))));
        EdbEID e = EdbEID.NULL;
        EdbDoc.Container cell = EdbDoc.createCell();
        if ((e = p.getTitle()).isValid()) {
            cell.add(page.createContent(edb.getTuple(e), "@.name"));
        }
        row.add(cell);
        cell = EdbDoc.createCell();
        if ((e = p.getDegree(new EdbDate(EdbDatabook.YEAR[y], 5, 1))).isValid()) {
            cell.add(page.createContent(e));
        }
        row.add(cell);
        if (period.getDateFrom().compareTo(oe.period.getDateFrom()) <= 0) {
            row.add(EdbDoc.BlankCell);
        } else {
            row.add(EdbDoc.createCell(period.getDateFrom().toADYMString()).fgc("red"));
        }
        if (period.getDateTo().compareTo(oe.period.getDateTo()) >= 0) {
            row.add(EdbDoc.BlankCell);
        } else {
            row.add(EdbDoc.createCell(period.getDateTo().toADYMString()).fgc("red"));
        }
        if (m < 12) {
            row.add(EdbDoc.createCell(new EdbDoc.RealText(1, m)).fgc("red"));
        } else {
            row.add(EdbDoc.createCell(new EdbDoc.RealText(1, m)));
        }
        return row;
    }
}
