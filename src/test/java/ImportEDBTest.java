/*
 * Checks import-EDB end to end on an example copy after make-base and make-hierarchy. It reads
 * per-year counts from the base file, TeX definitions from print/contents2.tex and
 * per-organization HTML pages. It also tests in-process how Works.Article.classifyWork sorts an
 * article into slots and how PersonDatabook.getMonthes counts months in post. Year indexes are
 * offsets from EdbDatabook.YEAR[0].
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDate2;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.tuple.EdbArticle;
import jp.ac.tokushima_u.edb.works.WorksPage;

/** import-EDB: 組織・年度ごとの業績数, 集計値定義, 詳細頁; 著作の分類と在職月数の規則 */
class ImportEDBTest {
	static final String R = "研究", P = "公表論文・作品等数";
	/**
	 * Index of year 2020 in the year-indexed arrays.
	 */
	static final int Y2020 = 2020 - EdbDatabook.YEAR[0];

	@Test
	void importEDBCountsWorksPerOrganizationAndYear() throws Exception {
		ExampleRun ex = new ExampleRun();
		ex.command("make-base");
		ex.command("make-hierarchy");
		assertEquals(0, ex.command("import-EDB"));
		// This stderr line shows the sorter configuration was loaded, which the journal-order
		// check at the end relies on.
		assertTrue(ex.err.contains("ArticleSorter: article-sorter.utlf"), ex.err);
		// 101 の論文 2 件 (本務); 社会創生学科では併任なので本務に数えない
		assertEquals("2", ex.text("徳島大学|工学部|機械工学科", R, P, "2020"));
		assertEquals("2", ex.text("徳島大学|工学部|機械工学科", R, P, "本務", "2020"));
		assertEquals("2", ex.text("徳島大学|総合科学部|社会創生学科", R, P, "2020"));
		assertEquals("0", ex.text("徳島大学|総合科学部|社会創生学科", R, P, "本務", "2020"));
		// 102 の着任 (2020年10月) 前の論文は数えない
		assertEquals("0", ex.text("徳島大学|工学部|電気電子工学科", R, P, "2020"));
		assertEquals("1", ex.text("徳島大学|工学部|電気電子工学科", R, "国際学会等発表数", "2020"));
		// 総合科学部自身の論文は上位に届くが本務ではない; 分野のない賞は研究
		assertEquals("1", ex.text("徳島大学", R, P, "2021"));
		assertEquals("0", ex.text("徳島大学", R, P, "本務", "2021"));
		assertEquals("2", ex.text("徳島大学", R, "受賞件数", "2020"));
		assertEquals("1", ex.text("徳島大学|(複合組織)連携", "教育", "教科書作成", "2019"));
		// 教員一人当たり: 12×件数/在職月数 (2020年度 電気電子 6 か月, 全学 12+12+6+0)
		String tex = read(ex, "print/contents2.tex");
		// 2.000 = 12 × 1 talk / 6 months for the department that 102 joined in October.
		assertTrue(tex.contains("\\集計値定義{徳島大学|工学部|電気電子工学科}{2020}{著作:国際会議/T}{2.000}"));
		// 0.800 = 12 × 2 papers / 30 months (12 + 12 + 6 + 0).
		assertTrue(tex.contains("\\集計値定義{徳島大学}{2020}{著作:論文/T}{0.800}"));
		String page = read(ex, "print/organization/徳島大学_工学部_電気電子工学科/2020.html");
		// 6.0 is red because it is under 12 months.
		assertTrue(page.contains("佐藤 花子: A talk") && page.contains("<td style=\"color:red;\">6.0</td>"), page);
		// 雑誌の順は ArticleSorter の設定に従う
		page = read(ex, "print/organization/徳島大学_工学部_機械工学科/2020.html");
		assertTrue(page.indexOf("Journal of Examples") < page.indexOf("Applied Stubs"), page);
	}

	static String read(ExampleRun ex, String path) throws Exception {
		return Files.readString(ex.dir.resolve(path), StandardCharsets.UTF_8);
	}

	static EdbArticle article(int kind, String... cols) {
		UDict d = new UDict();
		d.putObject("table", new UString("article"));
		// The EID is kind plus the number of strings in cols; for example, kind 10442 with two
		// strings gets 10444.
		d.putObject("EID", new UInteger(kind + cols.length));
		d.putObject("@.kind", new UInteger(kind));
		// cols must hold name/value pairs, so its length must be even. An all-digit value becomes
		// a UInteger and anything else a UString.
		for (int i = 0; i < cols.length; i += 2)
			d.putObject(cols[i], cols[i + 1].matches("\\d+") ? new UInteger(Long.parseLong(cols[i + 1])) : new UString(cols[i + 1]));
		return new EdbArticle(d);
	}
	/** 著作が入る枠の番号 (0 著書 1 論文 2 国際 3 国内 4 英文 5 和文 6 教科書 7 学部 8 大学院) */
	static String slots(EdbArticle a) {
		Works.Article w = new Works.Article();
		w.classifyWork(Y2020, a);
		StringBuilder sb = new StringBuilder();
		// Appends each slot index whose year-2020 set holds the article's EID, in ascending order;
		// "248" means slots 2, 4 and 8.
		for (int k = 0; k < w.kinds.length; k++)
			if (w.s_year_kind[Y2020][k].contains(a.eid()))
				sb.append(k);
		return sb.toString();
	}

	@Test
	void articlesAreSortedByKindLanguageAndStudent() {
		// Sets the term to the whole YEAR range before any article is classified.
		new EdbDatabook().setTerm(EdbDatabook.YEAR[0], EdbDatabook.YEAR[EdbDatabook.YEARs - 1], true);
		assertEquals("04", slots(article(10442, "@.language", "en")));
		assertEquals("56", slots(article(10442, "@.category", "147935", "@.language", "ja")));
		assertEquals("14", slots(article(10443, "@.title", "On stubs")));
		assertEquals("15", slots(article(10443, "@.title", "架空の論文")));
		assertEquals("248", slots(article(10446, "@.language", "en", "@.student", "大学院")));
		// "357" means domestic, Japanese and undergraduate, which matches 10447 in Japanese with
		// an undergraduate student.
		assertEquals("357", slots(article(10447, "@.language", "ja", "@.student", "学部")));
		// 数えない種類: 言語の枠には入らず、学生の枠だけ
		assertEquals("7", slots(article(99999, "@.language", "en", "@.student", "学部")));
	}

	@Test
	void monthsInYearFollowThePeriod() throws Exception {
		// Unlike ExampleRun's child processes, this connects in-process to the example EDB file.
		// The path is relative to the project directory, and the property stays set for the rest
		// of the JVM.
		System.setProperty("edb.file", "example/data/edb.utlf");
		EDB edb = new EDB();
		assertTrue(edb.connect());
		PersonDatabook join = PersonDatabook.create(edb, new EdbEID(102), new EdbDate2(20201001, 20230399), new HashSet<>());
		PersonDatabook leave = PersonDatabook.create(edb, new EdbEID(105), new EdbDate2(20050401, 20200930), new HashSet<>());
		assertEquals(0.0, join.getMonthes(Y2020 - 1));
		// Joined 2020-10-01, so October to March gives 6 months in year 2020 and a full 12 the
		// next year.
		assertEquals(6.0, join.getMonthes(Y2020));
		assertEquals(12.0, join.getMonthes(Y2020 + 1));
		assertEquals(12.0, leave.getMonthes(Y2020 - 1));
		// The post ends 2020-09-30, so April to September gives 6 months.
		assertEquals(6.0, leave.getMonthes(Y2020));
		assertEquals(0.0, leave.getMonthes(Y2020 + 1));
		// 12 か月に満たない年度は赤
		WorksPage page = new WorksPage(edb, "x");
		StringBuilder sb = new StringBuilder();
		join.createDetailInHTML(page, join, Y2020).toHTML(sb);
		assertTrue(sb.toString().contains("<td style=\"color:red;\">6.0</td>"), sb.toString());
		// Clears the buffer so the next assertion sees only the second year's HTML.
		sb.setLength(0);
		join.createDetailInHTML(page, join, Y2020 + 1).toHTML(sb);
		assertTrue(sb.toString().contains("<td>12.0</td>"), sb.toString());
	}
}
