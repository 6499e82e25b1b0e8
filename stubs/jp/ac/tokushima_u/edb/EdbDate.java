/* Stand-in for the EDB client library's EdbDate (written for this project): a y/m/d date compared as yyyymmdd;
   month or day 0 and 99 are open lower and upper bounds. */
package jp.ac.tokushima_u.edb;

public class EdbDate implements Comparable<EdbDate> {
	private final int y, m, d;

	public EdbDate(int y, int m, int d) { this.y = y; this.m = m; this.d = d; }
	public EdbDate(int yyyymmdd) { this(yyyymmdd / 10000, yyyymmdd / 100 % 100, yyyymmdd % 100); }
	public int year() { return y; }
	public int month() { return m; }
	public int intValue() { return y * 10000 + m * 100 + d; }
	@Override
	public int compareTo(EdbDate o) { return Integer.compare(intValue(), o.intValue()); }
	@Override
	public String toString() { return String.format("%04d-%02d-%02d", y, m, d); }
	public String toADYMString() { return y + "年" + (m >= 1 && m <= 12 ? m + "月" : ""); }
}
