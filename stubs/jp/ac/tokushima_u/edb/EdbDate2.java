/* Stand-in for the EDB client library's EdbDate2 (written for this project): a period [from, to] of EdbDates;
   empty when from > to. */
package jp.ac.tokushima_u.edb;

public class EdbDate2 {
	private final EdbDate from, to;

	public EdbDate2(EdbDate from, EdbDate to) { this.from = from; this.to = to; }
	/** yyyymmdd ints; 0 and 99999999 leave that end open. */
	public EdbDate2(int from, int to) { this(new EdbDate(from), new EdbDate(to)); }
	/** The fiscal year y: April of y to March of y+1. */
	public static EdbDate2 createFiscalYear(int y) { return new EdbDate2(new EdbDate(y, 4, 0), new EdbDate(y + 1, 3, 99)); }
	public EdbDate getDateFrom() { return from; }
	public EdbDate getDateTo() { return to; }
	public EdbDate2 duplicate() { return new EdbDate2(from, to); }
	private boolean isEmpty() { return from.compareTo(to) > 0; }
	public EdbDate2 intersection(EdbDate2 p) {
		return new EdbDate2(from.compareTo(p.from) >= 0 ? from : p.from, to.compareTo(p.to) <= 0 ? to : p.to);
	}
	public boolean isOverlap(EdbDate2 p) {
		return !isEmpty() && !p.isEmpty() && from.compareTo(p.to) <= 0 && p.from.compareTo(to) <= 0;
	}
	public boolean isInner(EdbDate d) { return from.compareTo(d) <= 0 && d.compareTo(to) <= 0; }
}
