/*
 * Runs EdbDatabook as a separate process through ExampleRun, in a fresh copy of the example folder
 * for each test. It checks the version output, the usage text that appears when no configuration
 * is given, and that make-base creates a dictionary in the base file for each organization and
 * group. It also checks that clear-dictionary empties those dictionaries and that an unmapped
 * command is reported.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import jp.ac.tokushima_u.db.utlf.content.UDict;

/** 起動, -version, 使い方, make-base, clear-dictionary, 未知の作業 */
class DatabookTest {
	/**
	 * Organization and group IDs the example base file must hold after make-base; HierarchyTest
	 * reuses this list.
	 */
	static final String[] ORGANIZATIONS = {
		"徳島大学", "徳島大学|工学部", "徳島大学|工学部|機械工学科", "徳島大学|工学部|電気電子工学科",
		"徳島大学|総合科学部", "徳島大学|総合科学部|社会創生学科", "徳島大学|(複合組織)連携" };

	@Test
	void versionIsPrinted() throws Exception {
		ExampleRun ex = new ExampleRun();
		assertEquals(0, ex.run("-version"));
		assertEquals("2021.0", ex.out.trim());
	}

	@Test
	void usageWithoutConfiguration() throws Exception {
		ExampleRun ex = new ExampleRun();
		// No -conf is passed, so only the usage text on standard error is checked, not the exit
		// status.
		ex.run("make-base");
		assertTrue(ex.err.startsWith("Usage: EdbDatabook -version"), ex.err);
	}

	@Test
	void makeBaseWritesOneDictionaryPerOrganizationAndGroup() throws Exception {
		ExampleRun ex = new ExampleRun();
		assertEquals(0, ex.command("make-base"));
		for (String id : ORGANIZATIONS)
			assertTrue(ex.dict(id) != null, id);
	}

	@Test
	void clearDictionaryEmptiesThem() throws Exception {
		ExampleRun ex = new ExampleRun();
		ex.command("make-base");
		ex.command("make-hierarchy");
		// make-hierarchy fills the top dictionary first, so the emptiness check after
		// clear-dictionary proves that something was removed.
		assertTrue(ex.dict("徳島大学").getKeyList().size() > 0);
		assertEquals(0, ex.command("clear-dictionary"));
		for (String id : ORGANIZATIONS) {
			UDict d = ex.dict(id);
			assertTrue(d.getKeyList().isEmpty(), id);
		}
	}

	@Test
	void commandMappedToNoOperationIsUnknown() throws Exception {
		ExampleRun ex = new ExampleRun();
		ex.command("make-base");
		ex.command("retired");
		// The reported name carries a "-command" suffix that the argument "retired" lacks.
		assertTrue(ex.err.contains("Unknown command : retired-command"), ex.err);
	}
}
