/*
 * Checks Serial in two ways. The first parses the stored example response from the repository
 * named by utlf.repository. The second keeps the three per-ISSN tables consistent through update,
 * flush and delete on a PostgreSQL server. For one update it points utlf.repository at a temporary
 * directory and sets the saved value back in a finally block.
 */
package com.valronor.scopus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.logistics.ExtRDBCluster;
import jp.ac.tokushima_u.db.utlf.UTLF;

/** Needs -Dutlf.repository=example/repository, and for the tables a PostgreSQL given by SERIAL_JDBC_URL /
 * SERIAL_JDBC_USER / SERIAL_JDBC_PASSWORD (system properties serial.jdbc.url/user/password win),
 * by default jdbc:postgresql://localhost:5432/databook as postgres without password. */
class SerialTest {
	static final String ISSN = "1234-5678";

	@Test
	void parsesTheExampleResponse() throws Exception {
		Serial serial = new Serial(new UTLF(new File("example/repository/api.elsevier.com/content=serial/ISSN="+ISSN+".utlf")));
		assertTrue(serial.isAvailable());
		Serial.Serial_Entry entry = serial.getEntry();
		assertEquals("Journal of Example Engineering", entry.title.getText());
		assertEquals(List.of("1700 COMP Computer Science (all)", "2604 MATH Applied Mathematics"),
			entry.l_subjectAreas.stream().map(a -> a.code.getText()+" "+a.abbrev.getText()+" "+a.name.getText()).toList());
		// Comparing lists checks the key order as well as the keys, so the map must yield 2021
		// before 2022.
		assertEquals(List.of(2021, 2022), List.copyOf(entry.m_SNIPs.keySet()));
		assertEquals(131, entry.m_yearlyData.get(2022).publicationCount.getInteger());
	}

	@Test
	void keepsTheTablesInStep(@TempDir Path repository) throws Exception {
		try (ExtRDB db = new ExtRDB(setting("url", "jdbc:postgresql://localhost:5432/databook"), setting("user", "postgres"), setting("password", null))) {
			Serial.extrdbCreateTable(new ExtRDBCluster<ExtRDB>(db), true);
			Serial.extrdbUpdate(SerialExample.EXAMPLE_ID, 0L);
			Serial.extrdbFlush();
			// The counts are in xml, serial, area order: one raw row, one parsed row, and two area
			// rows, one for each subject area of the example.
			assertEquals(List.of(1, 1, 2), counts(db));

			// The same ISSN answered with no entry: the new xml row stays, the parsed rows go.
			Path f = repository.resolve("api.elsevier.com/content=serial/ISSN="+ISSN+".utlf");
			Files.createDirectories(f.getParent());
			// A file with an empty header dictionary, the separator line and an error body, so
			// that the same ISSN has a response but no entry.
			Files.writeString(f, "{}\n%%\n<serial-metadata-response><error>Not Found</error></serial-metadata-response>\n");
			String saved = System.getProperty("utlf.repository");
			// This is set only around the update and flush, so that the later delete and the first
			// test still see the original repository setting.
			System.setProperty("utlf.repository", repository.toString());
			try {
				Serial.extrdbUpdate(SerialExample.EXAMPLE_ID, 0L);
				Serial.extrdbFlush();
			} finally {
				System.setProperty("utlf.repository", saved);
			}
			assertEquals(List.of(1, 0, 0), counts(db));
			try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT content FROM scopus_serial_xml WHERE issn = ?")) {
				ps.setString(1, ISSN);
				try (ResultSet rs = ps.executeQuery()) {
					assertTrue(rs.next() && rs.getString(1).contains("<error>Not Found</error>"));
				}
			}

			Serial.extrdbDelete(SerialExample.EXAMPLE_ID, 0L);
			assertEquals(List.of(0, 0, 0), counts(db));
		}
	}

	static String setting(String name, String def) {
		// A system property wins over the environment variable; for "url" that is serial.jdbc.url,
		// then SERIAL_JDBC_URL, then def.
		String v = System.getProperty("serial.jdbc."+name, System.getenv("SERIAL_JDBC_"+name.toUpperCase()));
		return v!=null ? v : def;
	}

	/** Rows of the ISSN in scopus_serial_xml, scopus_serial, scopus_serial_area. */
	static List<Integer> counts(ExtRDB db) throws Exception {
		Integer[] n = new Integer[3];
		String[] tables = {"scopus_serial_xml", "scopus_serial", "scopus_serial_area"};
		for (int i = 0; i<3; i++)
			try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT count(*) FROM "+tables[i]+" WHERE issn = ?")) {
				ps.setString(1, ISSN);
				try (ResultSet rs = ps.executeQuery()) {
					// count(*) always returns one row, so the result of next() is not checked.
					rs.next();
					n[i] = rs.getInt(1);
				}
			}
		return List.of(n);
	}
}
