/* Stand-in for the UTLF library's UTLFException (written for this project): a malformed document or a value of the wrong kind. */
package jp.ac.tokushima_u.db.utlf;

public class UTLFException extends Exception {
	public UTLFException(String msg) { super(msg); }
}
