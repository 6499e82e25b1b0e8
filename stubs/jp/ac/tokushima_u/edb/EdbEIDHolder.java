/* Stand-in for the EDB client library's EdbEIDHolder (written for this project): anything that carries an EID. */
package jp.ac.tokushima_u.edb;

public interface EdbEIDHolder {
	EdbEID eid();
}
