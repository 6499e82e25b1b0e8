/*
 * Runs the member- and budget-based importers on example copies after make-base and
 * make-hierarchy. It checks averages and sums per organization in the base file, stderr reports
 * and the budget log workbook. It also unit-tests Budget.loadGENERAL/getBudget purpose codes per
 * year, and Importer_Budget2012's project counting and expense split. Some private members are
 * reached through the reflection helpers call and set.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.LongStream;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.edb.EdbCatalogue;

/** import-EvalSheet, import-GASR, import-Budget, import-Budget2012: 構成員と予算組織からの集計 */
class PersonImportersTest {
	static final String DEPT = "徳島大学|工学部|機械工学科", SOC = "徳島大学|総合科学部|社会創生学科", GROUP = "徳島大学|(複合組織)連携";

	static ExampleRun run(String command) throws Exception {
		ExampleRun ex = new ExampleRun();
		ex.command("make-base");
		ex.command("make-hierarchy");
		// On failure, stderr is shown as the assertion message.
		assertEquals(0, ex.command(command), ex.err);
		return ex;
	}

	@Test
	void evalSheetAveragesTheYearsMembers() throws Exception {
		ExampleRun ex = run("import-EvalSheet");
		assertEquals("60.00", ex.text(DEPT, "教育", "教員評価", "平均値", "2020"));
		// The average is written with two decimals.
		assertEquals("80.33", ex.text("徳島大学|工学部", "研究", "教員評価", "平均値", "2020"));
		// 105 は 2020-03 に離任: 2020 年度のグループは 101 だけ
		assertEquals("81.00", ex.text(GROUP, "研究", "教員評価", "平均値", "2020"));
	}

	@Test
	void gasrSumsTheYearsMembers() throws Exception {
		ExampleRun ex = run("import-GASR");
		assertEquals("2000", ex.text(DEPT, "研究", "科研費", "採択金額", "2010"));
		assertEquals("5000", ex.text("徳島大学|工学部", "研究", "科研費", "採択金額", "2010"));
		// 101 の併任は 2015 年から: 2010 年度の社会創生学科は 105 だけ
		assertEquals("1", ex.text(SOC, "研究", "科研費", "申請件数", "2010"));
		// 2 = 101 (concurrent from 2015, so not yet) is absent; the group counts members of both
		// departments for 2010.
		assertEquals("2", ex.text(GROUP, "研究", "科研費", "申請件数", "2010"));
		assertEquals(null, ex.text(DEPT, "研究", "科研費", "申請件数", "2008"));
	}

	@Test
	void budgetAddsChildrenAndReportsUnclaimedLines() throws Exception {
		ExampleRun ex = run("import-Budget");
		// The department's 物件費 reappears unchanged at the faculty level, because the faculty adds
		// its children.
		assertEquals("1200", ex.text(DEPT, "一般", "財務", "物件費", "2009"));
		assertEquals("1200", ex.text("徳島大学|工学部", "一般", "財務", "物件費", "2009"));
		assertEquals("5000", ex.text("徳島大学|工学部", "一般", "財務", "人件費", "2009"));
		assertEquals("1400", ex.text("徳島大学|工学部", "一般", "外部資金", "2009"));
		assertEquals("1150", ex.text(GROUP, "一般", "外部資金", "2009"));
		assertEquals("150", ex.text(GROUP, "一般", "外部資金", "その他", "2009"));
		assertTrue(ex.err.contains("NOT USED: 徳島大学|附属図書館"), ex.err);
		// Budget lines claimed by no organization or person are reported with "NOT USED:".
		assertTrue(ex.err.contains("NOT USED: 山田 太郎/2009"), ex.err);
	}

	@Test
	void budget2012SendsProjectsToTheRepresentativesOrganizations() throws Exception {
		ExampleRun ex = run("import-Budget2012");
		assertEquals("1500", ex.text("徳島大学|工学部|電気電子工学科", "研究", "科学研究費補助金", "金額", "2020"));
		assertEquals("1", ex.text("徳島大学|工学部", "研究", "科学研究費補助金", "件数", "2020"));
		assertEquals("2000", ex.text(DEPT, "研究", "受託研究", "金額", "2020"));
		assertEquals("800", ex.text(DEPT, "一般", "財務", "物件費", "2020"));
		assertEquals("1000", ex.text(GROUP, "一般", "財務", "施設整備", "2020"));
		assertEquals("2", ex.text(GROUP, "研究", "奨学寄附金", "件数", "2020"));
		// The log workbook has Project and Budget sheets named by year; the project sheet's header
		// starts with 組織.
		try (Workbook wb = WorkbookFactory.create(ex.dir.resolve("print/log/budget2020.xlsx").toFile())) {
			assertEquals("組織", wb.getSheet("Project2020").getRow(0).getCell(0).getStringCellValue());
			assertTrue(wb.getSheet("Project2020").getLastRowNum() >= 5);
			assertTrue(wb.getSheet("Budget2020").getLastRowNum() >= 5);
		}
	}

	@Test
	void representativeCountsOnlyInYearsOfHerPeriod() throws Exception {
		ExampleRun ex = new ExampleRun();
		File conf = ex.dir.resolve("conf.utlf").toFile();
		// Makes year 2019 read the same budget2012/2020 source as 2020, so one representative's
		// project falls in both years.
		Files.writeString(conf.toPath(), Files.readString(conf.toPath()).replace("[{\"YEAR\": 2020, \"SRC\": \"budget2012/2020\"}]",
				"[{\"YEAR\": 2019, \"SRC\": \"budget2012/2020\"}, {\"YEAR\": 2020, \"SRC\": \"budget2012/2020\"}]"));
		ex.command("make-base");
		ex.command("make-hierarchy");
		assertEquals(0, ex.command("import-Budget2012"));
		// 102 の着任は 2020-10-01: 2019 年度の課題は所管 (大学全体) にだけ
		assertEquals("0", ex.text("徳島大学|工学部|電気電子工学科", "研究", "科学研究費補助金", "件数", "2019"));
		assertEquals("1", ex.text("徳島大学|工学部|電気電子工学科", "研究", "科学研究費補助金", "件数", "2020"));
		assertEquals("1", ex.text("徳島大学", "研究", "科学研究費補助金", "件数", "2019"));
	}

	@Test
	void purposeCodesDependOnTheYear() throws Exception {
		File f = File.createTempFile("general", ".utlf");
		f.deleteOnExit();
		// Records a, b and c differ in the last character of 予算詳細 (q, 3, 9), and their amounts are
		// 1000, 100 and 10. Each expected sum therefore shows which records went to which slot.
		Files.writeString(f.toPath(), "[{\"BID\": \"a\", \"負担部門\": {\"名称\": \"試験\"}, \"予算詳細\": \"20000q\", \"契約確定額\": 1000},"
				+ " {\"BID\": \"b\", \"負担部門\": {\"名称\": \"試験\"}, \"予算詳細\": \"200003\", \"契約確定額\": 100},"
				+ " {\"BID\": \"c\", \"負担部門\": {\"名称\": \"試験\"}, \"予算詳細\": \"200009\", \"契約確定額\": 10}]");
		// In 2006, c (10) lands nowhere. In 2008, q goes to slot 6. In 2009, a and c share the
		// last slot: 1000 + 10 = 1010.
		long[][] expected = { { 100, 0, 0, 0, 0, 0, 0, 1000 }, { 0, 100, 0, 0, 0, 0, 1000, 10 }, { 0, 100, 0, 0, 0, 0, 0, 1010 } };
		int[] years = { 2006, 2008, 2009 };	// 2006: 3 は物件費, 9 は無し; 2008: q は施設整備
		for (int i = 0; i < years.length; i++) {
			assertTrue(Budget.loadGENERAL(null, years[i], f));
			assertArrayEquals(expected[i], Budget.getBudget(years[i], "試験", new EdbCatalogue()).general_purposes, "" + years[i]);
		}
		// loadGENERAL returns false for 2011.
		assertFalse(Budget.loadGENERAL(null, 2011, f));
	}

	@Test
	void recordsWithoutBIDOr負担部門AreSkipped() throws Exception {
		File general = File.createTempFile("general", ".utlf"), gasr = File.createTempFile("gasr", ".utlf");
		general.deleteOnExit();
		gasr.deleteOnExit();
		Files.writeString(general.toPath(), "[{\"BID\": \"a\", \"予算詳細\": \"201001\", \"契約確定額\": 1},"
				+ " {\"負担部門\": {\"名称\": \"試験\"}, \"予算詳細\": \"201001\", \"契約確定額\": 10},"
				+ " {\"BID\": \"b\", \"負担部門\": {\"名称\": \"試験\"}, \"予算詳細\": \"201001\", \"契約確定額\": 100}]");
		Files.writeString(gasr.toPath(), "[{\"予算科目\": {\"研究者\": \"試験\"}, \"契約確定額\": 1000}]");
		assertTrue(Budget.loadGENERAL(null, 2010, general));
		assertTrue(Budget.loadGASR(null, 2010, gasr));
		// Only b's 100 is counted: a lacks 負担部門 and the second record lacks BID. The GASR amount
		// for 試験 does not enter general_purposes.
		assertEquals(100, LongStream.of(Budget.getBudget(2010, "試験", new EdbCatalogue()).general_purposes).sum());
	}

	static Object call(Object o, String name, Object... args) throws Exception {
		// Takes the first declared method with that name, whatever its parameters, so an
		// overloaded name could match either overload. Inherited methods are not searched.
		for (Method m : o.getClass().getDeclaredMethods())
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		throw new NoSuchMethodException(name);
	}
	static void set(Object o, String name, Object v) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, v);
	}

	@Test
	void projectCountsLeaveOutIndirectAndUncountableCodes() throws Exception {
		// USSLog is a private nested class, so it is built reflectively and given year 2020's
		// sheet before being injected as uss_log.
		Importer_Budget2012 imp = new Importer_Budget2012();
		Constructor<?> c = Class.forName("Importer_Budget2012$USSLog").getDeclaredConstructor();
		c.setAccessible(true);
		Object log = c.newInstance();
		call(log, "selectSheet", 2020);
		set(imp, "uss_log", log);
		Map<String, Importer_Budget2012.ProjectSet> projects = new HashMap<>();
		// Only these five projects are known; 2020999901 and the empty name are absent from the
		// map.
		for (String p : new String[] { "2020123401", "2020123402", "20201234K1", "202012341K", "P1" })
			projects.put(p, imp.new ProjectSet());
		set(imp, "m_project2set", projects);
		Set<UDict> dicts = new LinkedHashSet<>();
		// Each amount is double the one before, so any total identifies its rows. The expected
		// 3500 = 100 + 200 + 3200 is rows one, two and six.
		String[][] rows = { { "2020123401", "1061100", "100" }, { "2020123402", "1061100", "200" }, { "2020123401", "1061200", "400" },
				{ "20201234K1", "1061100", "800" }, { "202012341K", "1061100", "1600" }, { "P1", "1061100", "3200" },
				{ "2020999901", "1061100", "6400" }, { "", "1061100", "12800" } };
		for (String[] r : rows) {
			UDict d = new UDict();
			d.putNodeObject(new UPath("プロジェクト"), new UString(r[0]));
			d.putNodeObject(new UPath("財源"), new UString(r[1]));
			d.putNodeObject(new UPath("予算", "当初額"), new UInteger(Long.parseLong(r[2])));
			dicts.add(d);
		}
		// 間接経費 (1061200), K の付く課題, 債権・入金に無い課題, 空の課題は数えない; 科研費の枝番 (01, 02) は一件
		Importer_Budget2012.BudgetTotal bt = (Importer_Budget2012.BudgetTotal)call(imp, "getProjectCount", dicts, new UPath("プロジェクト"),
				new UPath("予算", "当初額"), false, false, true, "試験", 2020, "科学研究費補助金");
		assertEquals(2, bt.count);
		// The count is 2 because branches 01 and 02 of one project count once, and P1 adds the
		// second.
		assertEquals(100 + 200 + 3200, bt.amount);
	}

	@Test
	void executionsSplitByIncomeOutgoAndAim() throws Exception {
		// BudgetExp is an inner class, so it needs an enclosing Importer_Budget2012 instance.
		Importer_Budget2012.BudgetExp exp = new Importer_Budget2012().new BudgetExp();
		String[][] rows = { { "1", "(教育)実験" }, { "2", "(教育)実験" }, { null, "(研究)研究費" }, { "2", "(一般)施設整備費" }, { "2", "(常教)給与" } };
		for (String[] r : rows) {
			UDict d = new UDict();
			if (r[0] != null)
				d.putObject("収支区分", new UString(r[0]));
			d.putNodeObject(new UPath("執行", "目的", "名称"), new UString(r[1]));
			exp.addJ(d);
		}
		// 収入 (1) は除き, 区分の無いものは支出; 施設整備は (一般) より先に見る
		assertEquals(2, exp.object.size());
		assertEquals(1, exp.facility.size());
		// Of the five rows, the income row is dropped, the two object rows remain, and one row
		// each goes to facility and person.
		assertEquals(1, exp.person.size());
	}
}
