/*
 * Runs make-base and make-hierarchy once in a shared example copy, then reads the 階層 dictionary
 * stored for each organization. That dictionary holds child organization numbers under 子組織 and
 * member records under keys such as 本務 and 所属. The lists are compared in stored order, so both
 * membership and sequence are checked.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UInteger;

/** make-hierarchy: 組織の木と構成員を基本ファイルに記録し、後の作業が loadHierarchy で読み戻す。 */
class HierarchyTest {
	static ExampleRun ex;

	@BeforeAll
	static void makeHierarchy() throws Exception {
		ex = new ExampleRun();
		ex.command("make-base");
		assertEquals(0, ex.command("make-hierarchy"));
	}

	/** 階層の key の構成員の "EID:From:To" */
	static List<String> persons(String id, String key) throws Exception {
		List<String> list = new ArrayList<String>();
		for (UDict d : ex.dict(id).getDict("階層").getObjectList(UDict.class, key))
			list.add(d.getText("EID", "") + ":" + d.getText("From", "") + ":" + d.getText("To", ""));
		return list;
	}
	static List<String> children(String id) throws Exception {
		List<String> list = new ArrayList<String>();
		// Children are stored as integers and are compared as their text.
		for (UInteger c : ex.dict(id).getDict("階層").getObjectList(UInteger.class, "子組織"))
			list.add(c.getText());
		return list;
	}

	@Test
	void treeAndMembersAreStored() throws Exception {
		assertEquals(List.of("11", "12"), children("徳島大学"));
		assertEquals(List.of("111", "112"), children("徳島大学|工学部"));
		// 学科の本務者は学部と大学全体にも現れる; 併任は所属にだけ現れる
		assertEquals(List.of("101:20100401:20230399"), persons("徳島大学|工学部|機械工学科", "本務"));
		// The faculty's 本務 list puts 104 first, then its departments' members; the exact order is
		// asserted.
		assertEquals(List.of("104:20050401:20230399", "101:20100401:20230399", "102:20201001:20230399"), persons("徳島大学|工学部", "本務"));
		assertEquals(List.of("104:20050401:20230399", "101:20100401:20230399", "102:20201001:20230399", "105:20050401:20200331"),
				persons("徳島大学", "本務"));
		assertEquals(List.of("105:20050401:20200331"), persons("徳島大学|総合科学部|社会創生学科", "本務"));
		// 101 appears under 所属 here only from 20150401, the start of the concurrent post, and not
		// from 20100401.
		assertEquals(List.of("101:20150401:20230399", "105:20050401:20200331"), persons("徳島大学|総合科学部|社会創生学科", "所属"));
		// グループは構成組織の構成員の和
		assertEquals(List.of("111", "121"), children("徳島大学|(複合組織)連携"));
		assertEquals(List.of("101:20100401:20230399", "105:20050401:20200331"), persons("徳島大学|(複合組織)連携", "本務"));
	}

	@Test
	void postsAreCutToThePeriod() throws Exception {
		// 2004 年に終わった職 (103) は期間外で現れず, 年度の途中の着任 (102) はその日から
		for (String id : DatabookTest.ORGANIZATIONS)
			for (String p : persons(id, "所属"))
				assertEquals(false, p.startsWith("103:"), id);
		assertEquals(List.of("102:20201001:20230399"), persons("徳島大学|工学部|電気電子工学科", "所属"));
		// 個人の UTLF ID はリポジトリの個人情報から
		assertEquals("RID=12345678@E-RAD.go.jp",
				ex.dict("徳島大学|工学部|電気電子工学科").getDict("階層").getDict("本務").getText("ID", null).replace("utlf:", ""));
	}
}
