/* Stand-in for the EDB client library's WorksManager (written for this project): the term and EDB session
   shared by the works retrievers. setGrapher keeps nothing, as the graphs here are drawn from the
   WorksGraph.Config the caller holds; all data is in memory, so there are no workers to wait for. */
package jp.ac.tokushima_u.edb.works;

import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDate;
import jp.ac.tokushima_u.edb.EdbDate2;
import jp.ac.tokushima_u.edb.EdbEIDHolder;

public abstract class WorksManager {
	private EDB edb;
	private EdbDate2 period;

	public WorksManager() {}
	public void setEDB(EDB edb) { this.edb = edb; }
	public EDB getEDB() { return edb; }
	/** Years from..to: WorksRetriever.YEARs = to-from+1; the period runs from April of from to March of to+1
	    (fiscal years), or over the calendar years when fiscal is false. */
	public void setTerm(int from, int to, boolean fiscal) {
		WorksRetriever.YEARs = to - from + 1;
		period = fiscal ? new EdbDate2(new EdbDate(from, 4, 0), new EdbDate(to + 1, 3, 99))
			: new EdbDate2(new EdbDate(from, 1, 0), new EdbDate(to, 12, 99));
	}
	public EdbDate2 getPeriod() { return period; }
	public void setGrapher(WorksGraph.Config grapher) {}
	public void waitForWorkers() {}
	/** Whether a tuple is left out of the works. */
	public abstract boolean isOmitted(EdbEIDHolder eh);
	/** Called by WorksPage around the HTML page bodies. */
	public abstract void printHTMLHeader(WorksPage page, String title);
	public abstract void printHTMLFooter(WorksPage page);
}
