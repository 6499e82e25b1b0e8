/*
 * Runs make-base once in a shared example copy, then seeds the mechanical engineering dictionary.
 * It adds old values that append should replace and a string placed where a category dictionary
 * belongs. Each command in COMMANDS then runs once, in order, against the same base file, and its
 * exit status and stderr are kept. The tests only read what all eight commands left behind, so a
 * value may come from any earlier command. The test that reads Results from another input makes
 * its own copy.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UString;

/** ファイルからの取り込み (EDB なし): 例の入力で make-base の後に各作業を一度ずつ実行し、基本ファイルを読む。 */
class FileImportersTest {
	static final String ENG = "徳島大学|工学部", MECH = "徳島大学|工学部|機械工学科", SCI = "徳島大学|総合科学部";
	/**
	 * The order matters: every command writes into the same base file, and append runs last.
	 */
	static final String[] COMMANDS = { "import-GKC", "import-ENT", "import-AP", "import-Results", "import-NIADDB", "import", "append-request", "append" };
	static ExampleRun ex;
	static Map<String, Integer> rc = new HashMap<String, Integer>();
	/**
	 * err must be captured per command, because ExampleRun overwrites err on each run.
	 */
	static Map<String, String> err = new HashMap<String, String>();

	@BeforeAll
	static void runCommands() throws Exception {
		ex = new ExampleRun();
		ex.command("make-base");
		// append が取り除くはずの古い値
		File base = ex.dir.resolve("data/organization-evaluation.utlf").toFile();
		UTLF u = new UTLF(base);
		u.getContentDict().putNodeObject(new UPath(MECH, "教育", "公開講座", "2019"), new UInteger(7));
		// appendRemovesOldItemThenAddsWorkbooks expects the 2019 value to be gone and 100 to
		// become 5.
		u.getContentDict().putNodeObject(new UPath(MECH, "教育", "公開講座", "2020"), new UInteger(100));
		// 分類の辞書の代わりに置かれた文字列は、作られる辞書の "" に移る
		u.getContentDict().putNodeObject(new UPath(MECH, "研究"), new UString("なし"));
		u.save(base);
		for (String c : COMMANDS) {
			rc.put(c, ex.command(c));
			// Copied now, because the next command replaces ex.err.
			err.put(c, ex.err);
		}
	}

	static String v(String id, String... path) throws Exception {
		return ex.text(id, path);
	}

	/** 実行でき、名簿にも ID 変換にも無い名称を報告し、記録しない。 */
	static void ranAndReported(String command, String unknown) throws Exception {
		assertEquals(0, rc.get(command));
		assertTrue(err.get(command).contains(unknown), err.get(command));
		// This is a plain substring check over the whole saved file, so the name must not appear
		// anywhere in it, not just at the expected path.
		assertFalse(Files.readString(ex.dir.resolve("data/organization-evaluation.utlf")).contains(unknown));
	}

	@Test
	void importGKC() throws Exception {
		ranAndReported("import-GKC", "徳島大学|工学部|未知学科");
		assertEquals("582", v(ENG, "教育", "学校基本調査", "在学者", "男", "2021"));
	}

	@Test
	void importENT() throws Exception {
		ranAndReported("import-ENT", "徳島大学|未知学部");
		assertEquals("300", v(ENG, "教育", "入試(学部)", "昼間コース", "募集人員", "2020"));
	}

	@Test
	void importAP() throws Exception {
		assertEquals(0, rc.get("import-AP"));
		assertEquals("131", v("徳島大学", "研究", "Scopus論文", "論文数", "2020"));
		assertEquals("22", v(MECH, "研究", "Scopus論文", "論文数", "2021"));
		// The seeded string "なし" is read back from the "" key of the dictionary built under 研究.
		assertEquals("なし", v(MECH, "研究", ""));
		// import-AP writes no citation count for 2020, even though it writes the paper count.
		assertNull(v("徳島大学", "研究", "Scopus論文", "被引用数", "2020"));
	}

	@Test
	void importResults() throws Exception {
		assertEquals(0, rc.get("import-Results"));
		assertEquals("2.81", v(ENG, "教育", "卒業(修了)時成績", "昼間", "GPA", "平均値", "2020"));
		assertEquals("2.75", v(SCI, "教育", "卒業(修了)時成績", "GPA", "平均値", "2021"));
	}

	@Test
	void importNIADDBSumsPerCodeAndGroup() throws Exception {
		ranAndReported("import-NIADDB", "X999");
		assertEquals("320", v(MECH, "一般", "NIAD-DB", "学生数", "2020"));
		assertEquals("520", v("徳島大学|(複合組織)連携", "一般", "NIAD-DB", "学生数", "2020"));
		assertEquals("21", v("徳島大学|(複合組織)連携", "一般", "NIAD-DB", "教員数", "2020"));
	}

	@Test
	void importUTLF() throws Exception {
		ranAndReported("import", "徳島大学|未知学部");
		assertEquals("7", v(ENG, "教育", "留学生", "国別", "中国", "2020"));
		assertEquals("4", v(MECH, "教育", "留学生", "人数", "2020"));
		// The column naming the organization is used only to route values and is not itself
		// stored.
		assertNull(ex.dict(ENG).getNodeObject(new UPath("教育", "留学生", "組織")));
	}

	@Test
	void appendRequest() throws Exception {
		ranAndReported("append-request", "徳島大学|未知学部");
		assertEquals("6", v(SCI, "社会貢献", "公開講座", "2020"));
		assertEquals("25", v(SCI, "教育", "FD研修", "参加者", "2020"));
		assertEquals("3", v(MECH, "研究", "共同研究", "2020"));
		// No report mentions 旧センター, so the command resolves that name instead of reporting it as
		// unknown.
		assertFalse(err.get("append-request").contains("旧センター"));
	}

	@Test
	void append() throws Exception {
		ranAndReported("append", "徳島大学|工学部|未知学科");
		assertEquals("1", v(MECH, "教育", "公開講座", "2021"));
	}

	@Test
	void gkcSumsPostYearShiftAndDerivedFigures() throws Exception {
		// 学部・修士のファイルの同じ組織・年度の値は足され, 博士は D の下に分かれる (専攻「機械科」は機械工学科)
		assertEquals("450", v(ENG, "教育", "学校基本調査", "入学", "志願者", "2020"));
		assertEquals("10", v(ENG, "教育", "学校基本調査", "入学", "志願者", "D", "2020"));
		assertEquals("320", v(MECH, "教育", "学校基本調査", "在学者", "男", "2020"));
		assertEquals("12", v(MECH, "教育", "学校基本調査", "在学者", "男", "D", "2020"));
		assertEquals("208", v(MECH, "教育", "学校基本調査", "入学", "志願者", "男", "2020"));
		assertEquals("143", v(ENG, "教育", "学校基本調査", "卒業者在学年数", "+0年", "2020"));
		// post-* は前年度: 2020 のフォルダは 2019, 2021 のフォルダは 2020
		assertEquals("86", v(ENG, "教育", "進路", "就職", "2019"));
		assertEquals("80", v(ENG, "教育", "進路", "就職", "2020"));
		// Nothing is written for 2021, because each folder's post-* figures go to the year before
		// it.
		assertNull(v(ENG, "教育", "進路", "就職", "2021"));
		// その他 = 卒業者 - 進学 - 就職; 学位 = 卒業者 - 満期退学 (総数, 無ければ男女の和)
		assertEquals("14", v(ENG, "教育", "進路", "その他", "2020"));
		assertEquals("5", v(ENG, "教育", "進路", "その他", "D", "2020"));
		assertEquals("3", v(ENG, "教育", "学生学位取得数", "D", "2019"));
		assertEquals("8", v(ENG, "教育", "学生学位取得数", "D", "2020"));
		assertEquals("10", v(ENG, "教育", "学生出学数", "D", "2020"));
	}

	@Test
	void resultsKeepTheSixAndFourYearRowsOfAFacultyApart() throws Exception {
		// Uses its own copy because it rewrites inputs that the shared copy's tests rely on.
		ExampleRun ex = new ExampleRun();
		File list = ex.dir.resolve("data/organization-list.utlf").toFile();
		// Inserts a 医学部 entry with EID 13 just before the closing bracket. This relies on the list
		// ending with a newline followed by "]".
		Files.writeString(list.toPath(), Files.readString(list.toPath()).replace("\n]", ",\n\t{\"ID\": \"徳島大学|医学部\", \"EID\": 13}\n]"));
		// Replaces results.utlf with one sheet for 2020 whose two rows differ only in the 6年制/4年制
		// suffix of the organization name.
		Files.writeString(ex.dir.resolve("data/results.utlf"), "{\"sheets\": [{\"name\": \"2020\", \"columns\": [\"組織名\", \"学年\", \"標準GPA(合)/μ\"],"
				+ " \"rows\": [[\"徳島大学|医学部|6年制\", \"全学年\", 3.1], [\"徳島大学|医学部|4年制\", \"全学年\", 2.9]]}]}");
		// make-base runs after the edits, so the base file gains a dictionary for 医学部.
		ex.command("make-base");
		assertEquals(0, ex.command("import-Results"));
		assertEquals("3.1", ex.text("徳島大学|医学部", "教育", "卒業(修了)時成績", "6年制", "GPA", "平均値", "2020"));
		assertEquals("2.9", ex.text("徳島大学|医学部", "教育", "卒業(修了)時成績", "4年制", "GPA", "平均値", "2020"));
	}

	@Test
	void entSuffixBecomesSubPath() throws Exception {
		assertEquals("120", v(ENG, "教育", "入試(学部)", "夜間主コース", "志願者", "2020"));
		assertEquals("250", v(MECH, "教育", "入試(学部)", "昼間コース", "志願者", "2020"));
		assertEquals("3", v(ENG, "教育", "入試(大学院)", "博士前期課程", "志願者", "外国人", "2020"));
		assertEquals("3", v(ENG, "教育", "入試(大学院)", "博士後期課程", "入学者", "秋期", "2020"));
		assertEquals("500", v(SCI, "教育", "入試(学部)", "志願者", "2020"));
		assertEquals("180", v(SCI, "教育", "入試(学部)", "都道府県別", "合格者", "2020"));
	}

	@Test
	void resultsSkipBlankDotShortRowOtherGradesAndLaterYears() throws Exception {
		assertEquals("130.5", v(ENG, "教育", "卒業(修了)時成績", "昼間", "取得単位数", "平均値", "2020"));
		assertNull(v(SCI, "教育", "卒業(修了)時成績", "取得単位数", "中央値", "2020"));
		assertNull(v(SCI, "教育", "卒業(修了)時成績", "GPA", "中央値", "2020"));
		// MECH gets a credit average of 131 but no GPA average for 2020, so only the skipped cell
		// is dropped, not the whole row.
		assertNull(v(MECH, "教育", "卒業(修了)時成績", "昼間", "GPA", "平均値", "2020"));
		assertEquals("131", v(MECH, "教育", "卒業(修了)時成績", "昼間", "取得単位数", "平均値", "2020"));
		// Sheets for years after the configured range write nothing.
		assertNull(v(SCI, "教育", "卒業(修了)時成績", "GPA", "平均値", "2022"));
	}

	@Test
	void appendRemovesOldItemThenAddsWorkbooks() throws Exception {
		assertNull(v(MECH, "教育", "公開講座", "2019"));
		assertEquals("5", v(MECH, "教育", "公開講座", "2020"));
		assertEquals("65.5", v(MECH, "教育", "公開講座", "受講者", "2020"));
		// A non-numeric cell such as "調査中" is stored as text next to numeric years such as 65.5.
		assertEquals("調査中", v(MECH, "教育", "公開講座", "受講者", "2021"));
	}
}
