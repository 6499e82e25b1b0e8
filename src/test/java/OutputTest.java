/*
 * Tests the process, export-organizations and print commands on an example copy. prepared seeds
 * that copy's base file with male enrollment figures and any extra values. It then unit-tests
 * GraphPath by reading bar heights back from its EPS output, along with
 * OrganizationDatabook.isAvailable and Misc.atof. graphPathModesAvailabilityAndDashes sets the
 * static EdbDatabook.graphConfig before building any GraphPath.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.edb.EdbDate2;
import jp.ac.tokushima_u.edb.works.WorksGraph;

/** process, export-organizations, print と、それらが拠る規則 (GraphPath の形, isAvailable, Misc.atof) */
class OutputTest {
	static final String MECH = "徳島大学|工学部|機械工学科", ELEC = "徳島大学|工学部|電気電子工学科",
			SOC = "徳島大学|総合科学部|社会創生学科", GROUP = "徳島大学|(複合組織)連携";
	static final UPath MALE = new UPath("教育", "学校基本調査", "在学者", "男");

	/** make-base の後、基本ファイルに在学者(男)を書く: 機械 42/45, 電気電子 20/22, 社会創生 30/"---" (2020/2021年度)。 */
	static ExampleRun prepared(String... more) throws Exception {
		ExampleRun ex = new ExampleRun();
		assertEquals(0, ex.command("make-base"));
		File base = ex.dir.resolve("data/organization-evaluation.utlf").toFile();
		UTLF u = new UTLF(base);
		UDict all = u.getContentDict();
		// Triples of organization ID, 2020 value and 2021 value; an Integer is stored as UInteger
		// and a String as UString.
		Object[] v = { MECH, 42, 45, ELEC, 20, 22, SOC, 30, "---" };
		for (int i = 0; i < v.length; i += 3)
			for (int j = 1; j <= 2; j++)
				all.getDict((String)v[i]).putNodeObject(new UPath(MALE, "" + (2019 + j)),
						v[i + j] instanceof Integer ? new UInteger((Integer)v[i + j]) : new UString((String)v[i + j]));
		// more holds triples of ID, year and value, and each value must parse as a long.
		for (int i = 0; i < more.length; i += 3)
			all.getDict(more[i]).putNodeObject(new UPath(MALE, more[i + 1]), new UInteger(Long.parseLong(more[i + 2])));
		u.save(base);
		return ex;
	}

	@Test
	void processGivesTheGroupTheSumItLacks() throws Exception {
		ExampleRun ex = prepared(MECH, "2019", "40", GROUP, "2019", "7");
		assertEquals(0, ex.command("process"));
		// 72 = 42 (MECH) + 30 (SOC). In 2021, 45 + 0, because "---" counts as 0.
		assertEquals("72", ex.text(GROUP, "教育", "学校基本調査", "在学者", "男", "2020"));
		assertEquals("45", ex.text(GROUP, "教育", "学校基本調査", "在学者", "男", "2021"));	// 社会創生学科の "---" は 0
		// MECH's 2019 value of 40 is not summed in, because the group already holds 7 for that
		// year.
		assertEquals("7", ex.text(GROUP, "教育", "学校基本調査", "在学者", "男", "2019"));	// グループに既にある値はそのまま
		assertEquals("42", ex.text(MECH, "教育", "学校基本調査", "在学者", "男", "2020"));
	}

	@Test
	void exportWritesARowPerOrganizationAndAColumnPerItemAndYear() throws Exception {
		ExampleRun ex = prepared();
		byte[] before = Files.readAllBytes(ex.dir.resolve("data/organization-evaluation.utlf"));
		assertEquals(0, ex.command("export-organizations"));
		// Export must leave the base file byte-for-byte unchanged.
		assertArrayEquals(before, Files.readAllBytes(ex.dir.resolve("data/organization-evaluation.utlf")));
		try (Workbook wb = WorkbookFactory.create(ex.dir.resolve("print/organizations.xlsx").toFile())) {
			Sheet s = wb.getSheetAt(0);
			List<String> head = new ArrayList<String>();
			DataFormatter f = new DataFormatter();
			s.getRow(0).forEach(c -> head.add(f.formatCellValue(c)));
			int c2020 = head.indexOf("在学者(男)/2020"), c2021 = head.indexOf("在学者(男)/2021");
			assertEquals(1 + 3 * 18, head.size());
			for (Row r : s) {
				String org = f.formatCellValue(r.getCell(0));
				if (org.equals(MECH))
					assertEquals(42.0, r.getCell(c2020).getNumericCellValue());
				if (org.equals(SOC))
					assertEquals("---", r.getCell(c2021).getStringCellValue());
			}
			assertEquals(8, s.getLastRowNum() + 1);	// 見出し + 6組織 + グループ
		}
	}

	@Test
	void printWritesPagesGraphsAndTheDictionary() throws Exception {
		ExampleRun ex = prepared();
		assertEquals(0, ex.command("print"));
		Path dir = ex.dir.resolve("print/organization/徳島大学_工学部_電気電子工学科");
		String html = Files.readString(dir.resolve("category1.html"));
		Matcher m = Pattern.compile("<tr><th>学校基本調査:在学者:男</th>(.*)</tr>").matcher(html);
		assertTrue(m.find(), html);
		// Strips the outer td tags and splits on the separators. The -1 limit keeps trailing empty
		// cells, so column index equals year index (15 is 2020, 16 is 2021).
		String[] cells = m.group(1).replaceAll("^<td>|</td>$", "").split("</td><td>", -1);
		assertEquals("20", cells[15]);
		assertEquals("", cells[16]);	// 2021年度は電気電子工学科の期間 (〜2021-03-31) の外
		assertTrue(html.contains("<img src=\"category1-0.png\"/>"));
		assertNotNull(ImageIO.read(dir.resolve("category1-0.png").toFile()));
		List<String> dict = Files.readAllLines(dir.resolve("databook.utlf"));
		assertEquals("#form http://forms.example/UTLF/form/UE/OE2021.utlf", dict.get(0));
		assertEquals("22", new UTLF(dir.resolve("databook.utlf").toFile()).getContentDict().getNodeObject(new UPath(MALE, "2021")).getText());
		assertFalse(Files.exists(ex.dir.resolve("print/organization/徳島大学/category1.html")));	// 空のカテゴリに頁なし

		// A second run into print2 with -nograph should write pages without img tags or PNG files.
		assertEquals(0, ex.run("-conf", "conf.utlf", "-graph-conf", "graph.utlf", "-nograph", "-printdir", "print2", "print"));
		Path dir2 = ex.dir.resolve("print2/organization/徳島大学_工学部_電気電子工学科");
		assertFalse(Files.readString(dir2.resolve("category1.html")).contains("<img"));
		assertFalse(Files.exists(dir2.resolve("category1-0.png")));
	}

	/** GraphPath の本務/併任 ("1-0") と単一の形, oe による isAvailable, "---" の値 */
	@Test
	void graphPathModesAvailabilityAndDashes() throws Exception {
		// Installs an empty graph configuration as static state before any GraphPath is built.
		EdbDatabook.graphConfig = new WorksGraph.Config(new UDict());
		UDict cat = new UDict();
		cat.putNodeObject(new UPath("論文数", "2020"), new UInteger(10));
		cat.putNodeObject(new UPath("論文数", "本務", "2020"), new UInteger(7));
		cat.putNodeObject(new UPath("論文数", "2021"), new UInteger(4));
		cat.putNodeObject(new UPath("論文数", "本務", "2021"), new UInteger(4));
		cat.putNodeObject(new UPath("学生数", "2020"), new UString("---"));
		cat.putNodeObject(new UPath("学生数", "2021"), new UInteger(5));
		cat.putNodeObject(new UPath("休止", "2020"), new UString("---"));
		// 高さ 330 の描画域: 本務 7 と併任 10-7=3 (最大 10), 2021年度は本務 4 と併任 0
		assertEquals(List.of("231.00", "99.00", "132.00"), boxes(new GraphPath(2, new UPath("論文数"), ""), cat, null));
		OrganizationDatabook elec = new OrganizationDatabook(null);
		elec.period = new EdbDate2(20050401, 20210331);
		assertTrue(elec.isAvailable(1, MALE, 15));	// 2020年度
		assertFalse(elec.isAvailable(1, MALE, 16));	// 2021年度
		// With elec's period ending 2021-03-31, year index 16 is unavailable and both 2021 bars
		// are dropped.
		assertEquals(List.of("231.00", "99.00"), boxes(new GraphPath(2, new UPath("論文数"), ""), cat, elec));
		GraphPath single = GraphPath.makeSingleGraphPath(1, new UPath("学生数"), "");
		assertEquals(List.of("330.00"), boxes(single, cat, null));	// "---" は 0, 5 だけ
		assertEquals("学生数", single.title);
		GraphPath dashes = GraphPath.makeSingleGraphPath(1, new UPath("休止"), "");
		// Every value is "---", which counts as 0, so no box is written at all.
		assertEquals(List.of(), boxes(dashes, cat, null));
		assertFalse(dashes.nonZeroDataIsExists);	// 頁は画像を載せない
		assertEquals(0.0, Misc.atof("---"));
		assertEquals(0.0, Misc.atof(" "));
		// Surrounding whitespace and thousands separators are ignored.
		assertEquals(1234.5, Misc.atof(" 1,234.5 "));
	}

	/** EPS に書かれた棒の高さ (年度順, 系列順) */
	static List<String> boxes(GraphPath gp, UDict cat, OrganizationDatabook oe) throws Exception {
		// A null oe applies no period filter, as the first two boxes calls show.
		gp.oe = oe;
		File eps = File.createTempFile("graph", ".eps");
		gp.makeGraph(eps.getPath(), cat, false);
		List<String> h = new ArrayList<String>();
		// Collects the number before each " box" line in the order written, which is year first,
		// then series.
		Matcher m = Pattern.compile("([\\d.]+) box\\n").matcher(Files.readString(eps.toPath()));
		while (m.find())
			h.add(m.group(1));
		return h;
	}
}
