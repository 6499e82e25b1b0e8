/* Stand-in for the db.logistics.fa library's Budget (written for this project): funding-source codes of indirect costs. */
package jp.ac.tokushima_u.db.logistics.fa;

import java.util.Set;

/**
 * The budget data's 財源 (funding source) is a 7-digit code; the sources whose names end in "(間接経費)"
 * have these codes (the example data and stubs/README.md use the same list).
 */
public class Budget {
	private static final Set<String> INDIRECT_SOURCES = Set.of(
		"1061200",	// 科研費補助金(間接経費)
		"1072900",	// 受託研究収入(間接経費)
		"1073900",	// 共同研究収入(間接経費)
		"1074900");	// 受託事業収入(間接経費)

	public static boolean isIndirectSource(String sourceCode) {
		return sourceCode != null && INDIRECT_SOURCES.contains(sourceCode.strip());
	}
}
