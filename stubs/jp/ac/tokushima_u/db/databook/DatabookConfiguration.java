/* Stand-in for the db.databook library's DatabookConfiguration (written for this project): the category names. */
package jp.ac.tokushima_u.db.databook;

public class DatabookConfiguration {
	/** The 7 categories, in Works.CAT_* order. */
	public static final String[] NameOfCategories = { "一般", "教育", "研究", "社会貢献", "支援", "管理運営", "診療" };
}
