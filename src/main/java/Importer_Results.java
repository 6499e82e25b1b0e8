/*
 * Imports graduation-time results (credits earned and GPA, each as mean and median) from a USS
 * spreadsheet into the databooks of selected university organizations. doModify resolves the
 * source file from the SRC command entry, and appendResults walks the file's sheets. It treats
 * each sheet name as a year and skips sheets later than EdbDatabook.TARGET_YEAR. Only the
 * all-grade row of each organization in pickup_organizations is used. Its four pickup_items
 * columns are written into category dictionary 1 of that organization's databook, under 卒業(修了)時成績,
 * the optional course kind, the item path and the sheet year.
 */
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.media.USS;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;

/**
 * 卒業・修了等時成績.
 *
 */
class Importer_Results extends EdbDatabook.DOP_Modifier {

    /**
     * 卒業(修了)時成績
     */
    private static final String Results_KEY = "卒業(修了)時成績";

    /**
     * The file name comes from the SRC entry of the command dictionary, defaulting to "", and is
     * resolved relative to DATA_DIR.
     */
    @Override
    public boolean doModify()
        throws UTLFException, IOException {
        String fn = cmdDict.getText("SRC", "");
        return importResults(new File(DATA_DIR, fn));
    }

    /**
     * 卒業等時成績を DB に取り込む。
     *
     * @param file  基データファイル (USS 形式)
     * @return 常に true を戻す。
     */
    private boolean importResults(File file)
        throws UTLFException, IOException {
        // The path is logged to standard error before the import. The boolean from appendResults
        // is not passed on.
        System.err.println(file.toString());
        appendResults(file);
        return true;
    }

    /**
     * 取り込み対象の組織と、基データ上の組織名との対応。
     *
     */
    private static class PickUpOrganization {

        /**
         * Text compared with the 組織名 cell of each row; it differs from name only for the course
         * and program kinds handled in the constructor.
         */
        String source;
        /**
         * Organization name handed to getDatabook, so several sources can feed one databook.
         */
        String name;
        /**
         * Course or program kind, added as a path segment under 卒業(修了)時成績 when
         * TextUtility.textIsValid accepts it.
         */
        String kind;
        int years;

        /**
         * For kind "昼間" the source becomes name + "|昼間コース", for "夜間" it becomes name +
         * "|夜間主コース", and for "6年制" and "4年制" name + "|" + kind. Any other kind keeps source
         * equal to the name. years is stored but is not read in this file.
         */
        PickUpOrganization(String orgName, String orgKind, int years) {
            source = orgName;
            name = orgName;
            kind = orgKind;
            this.years = years;
            if ("昼間".equals(kind)) {
                source = name + "|昼間コース";
            }
            if ("夜間".equals(kind)) {
                source = name + "|夜間主コース";
            }
            if ("6年制".equals(kind) || "4年制".equals(kind)) {
                source = name + "|" + kind;
            }
        }
    };
    /**
     * Rows are matched on source, so the "昼間" and "夜間" entries for 工学部 and its departments, and
     * the "6年制" and "4年制" entries of a faculty, stay distinct, while name routes them to the same
     * databook. Departments with a kind of "" use their plain name as source.
     */
    private static PickUpOrganization pickup_organizations[] = {
        new PickUpOrganization("徳島大学|総合科学部", "", 4),
        new PickUpOrganization("徳島大学|総合科学部|人間文化学科", "", 4),
        new PickUpOrganization("徳島大学|総合科学部|社会創生学科", "", 4),
        new PickUpOrganization("徳島大学|総合科学部|総合理数学科", "", 4),
        new PickUpOrganization("徳島大学|医学部", "6年制", 6),
        new PickUpOrganization("徳島大学|医学部|医学科", "", 6),
        new PickUpOrganization("徳島大学|医学部", "4年制", 4),
        new PickUpOrganization("徳島大学|医学部|栄養学科", "", 4),
        new PickUpOrganization("徳島大学|医学部|保健学科", "", 4),
        new PickUpOrganization("徳島大学|歯学部", "6年制", 6),
        new PickUpOrganization("徳島大学|歯学部|歯学科", "", 6),
        new PickUpOrganization("徳島大学|歯学部", "4年制", 4),
        new PickUpOrganization("徳島大学|歯学部|口腔保健学科", "", 4),
        new PickUpOrganization("徳島大学|薬学部", "6年制", 6),
        new PickUpOrganization("徳島大学|薬学部|薬学科", "", 6),
        new PickUpOrganization("徳島大学|薬学部", "4年制", 4),
        new PickUpOrganization("徳島大学|薬学部|創製薬科学科", "", 4),
        new PickUpOrganization("徳島大学|工学部", "", 4),
        new PickUpOrganization("徳島大学|工学部", "昼間", 4),
        new PickUpOrganization("徳島大学|工学部|建設工学科", "昼間", 4),
        new PickUpOrganization("徳島大学|工学部|機械工学科", "昼間", 4),
        new PickUpOrganization("徳島大学|工学部|化学応用工学科", "昼間", 4),
        new PickUpOrganization("徳島大学|工学部|生物工学科", "昼間", 4),
        new PickUpOrganization("徳島大学|工学部|電気電子工学科", "昼間", 4),
        new PickUpOrganization("徳島大学|工学部|知能情報工学科", "昼間", 4),
        new PickUpOrganization("徳島大学|工学部|光応用工学科", "昼間", 4),
        new PickUpOrganization("徳島大学|工学部", "夜間", 4),
        new PickUpOrganization("徳島大学|工学部|建設工学科", "夜間", 4),
        new PickUpOrganization("徳島大学|工学部|機械工学科", "夜間", 4),
        new PickUpOrganization("徳島大学|工学部|化学応用工学科", "夜間", 4),
        new PickUpOrganization("徳島大学|工学部|生物工学科", "夜間", 4),
        new PickUpOrganization("徳島大学|工学部|電気電子工学科", "夜間", 4),
        new PickUpOrganization("徳島大学|工学部|知能情報工学科", "夜間", 4)
    };
    /**
     * Pairs a column header of the source sheet with the sub-path, below the organization's result
     * path, where that column's value is stored.
     */
    private static class PickUpItem {

        String src;
        UPath dst;

        PickUpItem(String src, UPath dst) {
            this.src = src;
            this.dst = dst;
        }
    }
    /**
     * Each item reads one column and writes one leaf. For example, 標準GPA(合)/μ becomes GPA/平均値,
     * followed by the sheet year.
     */
    private static PickUpItem pickup_items[] = {
        new PickUpItem("単位数(合)/μ", new UPath("取得単位数", "平均値")),
        new PickUpItem("単位数(合)/med", new UPath("取得単位数", "中央値")),
        new PickUpItem("標準GPA(合)/μ", new UPath("GPA", "平均値")),
        new PickUpItem("標準GPA(合)/med", new UPath("GPA", "中央値"))
    };

    /**
     * 卒業等時成績をデータベースに取り込む補助メソッド。
     *
     * @param file  基データファイル (USS 形式)
     * @return 正常に更新されたら true を戻す。
     */
    public boolean appendResults(File file) {
        try {
            USS uss = new USS(new UTLF(file));
            if (uss == null) {
                return false;
            }
            // Each sheet holds one year's figures, and its name is used both for the year filter
            // and as the last path segment.
            for (USS.USheet usheet : uss.getSheetList()) {
                String year = usheet.getName();
                // Sheets named after a year later than TARGET_YEAR are skipped. The check relies on
                // TextUtility.textToInteger parsing the sheet name.
                if (TextUtility.textToInteger(year) > EdbDatabook.TARGET_YEAR) {
                    continue;
                }
                System.err.println("\t" + year);
                // Lookup from row organization text to table entry. Every source in
                // pickup_organizations is distinct, so no put overwrites another entry. The map is
                // rebuilt for each sheet but never changes.
                HashMap<String, PickUpOrganization> s_orgs = new HashMap<>();
                for (PickUpOrganization org : pickup_organizations) {
                    s_orgs.put(org.source, org);
                }
                for (USS.URow urow : usheet.getRows()) {
                    UObject uo;

                    // Rows broken down by individual grade are skipped, and only the 全学年 aggregate
                    // row is imported.
                    uo = urow.getValue(usheet, "学年");
                    if (uo == null || !"全学年".equals(uo.getText())) {
                        continue;
                    }

                    uo = urow.getValue(usheet, "組織名");
                    if (uo == null) {
                        continue;
                    }
                    String orgid = uo.getText();
                    PickUpOrganization pickupOrg = s_orgs.get(orgid);
                    // Organizations absent from pickup_organizations are ignored.
                    if (pickupOrg == null) {
                        continue;
                    }
                    // A row whose organization has no databook is dropped without a message.
                    OrganizationDatabook databook = getDatabook(pickupOrg.name);
                    if (databook == null) {
                        continue;
                    }
                    UDict dict = databook.getCategoryDict(1);

                    // For source 徳島大学|医学部|6年制 the kind is 6年制, so the GPA mean of sheet year Y
                    // lands at 卒業(修了)時成績/6年制/GPA/平均値/Y. For a department with kind "", the path
                    // omits the kind segment.
                    UPath dstPath = new UPath(Results_KEY);
                    if (TextUtility.textIsValid(pickupOrg.kind)) {
                        dstPath = new UPath(dstPath, pickupOrg.kind);
                    }
                    for (PickUpItem item : pickup_items) {
                        UPath itemPath = new UPath(dstPath, item.dst);
                        itemPath = new UPath(itemPath, year);
                        uo = urow.getValue(usheet, item.src);
                        if (uo != null) {
                            String text = uo.getText();
                            // Empty text and "." both count as no value. Nothing is written in
                            // that case, so whatever the dictionary already holds at that path
                            // stays.
                            if (TextUtility.textIsValid(text) && !".".equals(text)) {
                                dict.putNodeObject(itemPath, uo);
                            }
                        }
                    }
                }
            }
            return true;
        } catch (UTLFException | IOException ex) {
            System.err.println(ex);
        }
        return false;
    }
}
