/* Stand-in for the db.common library's IOUtility (written for this project): only the charset constant the code uses. */
package jp.ac.tokushima_u.db.common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class IOUtility {
	public static final Charset CS_UTF8 = StandardCharsets.UTF_8;
}
