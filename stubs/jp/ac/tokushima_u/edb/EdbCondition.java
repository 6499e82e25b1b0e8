/* Stand-in for the EDB client library's EdbCondition (written for this project): a test on a tuple. */
package jp.ac.tokushima_u.edb;

public interface EdbCondition {
	boolean matches(EdbTuple t);
}
