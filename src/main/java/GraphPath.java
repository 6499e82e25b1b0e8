/*
 * Builds a year-by-year histogram from values stored in a UDict and writes it as a PNG or EPS file
 * through WorksGraph. Each series is a Single that pairs a legend label with a dictionary path.
 * makeGraph appends each print year to that path, reads the node text, parses it with Misc.atof
 * and marks that year as present. A year is skipped when oe reports the data unavailable or when
 * the node is missing. After loading, leftmode subtractions rewrite some series, and an optional
 * right-hand axis is filled the same way from rightside.
 */
import java.io.File;

import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.edb.works.WorksGraph;

class GraphPath{
  /**
   * One plotted series: name becomes the legend key and path is the dictionary prefix to which
   * each year is appended; both constructors build a fresh UPath from the argument.
   */
  static class Single {
	String name;
	UPath path;
	Single(String n, String[] p) { name=n; path=new UPath(p); }
	Single(String n, UPath p) { name=n; path=new UPath(p); }
  }
  int category;
  String fname;
  String title;
  String ylabel;
  String ylabel2;
  int rows;
  UPath path;
  UPath path1;
  Single leftref;
  Single[] leftside;
  String leftmode;
  Single[] rightside;
  /**
   * When null, every year that has a dictionary node is plotted; otherwise isAvailable(category,
   * path, yearIndex) decides per year.
   */
  OrganizationDatabook oe;
  GraphPath(int c, String[] p, String t,int ro,String y, Single ll, Single[] ls, String mode, String y2, Single[] rs) {
	category = c;
	title=t;
	ylabel=y;
	ylabel2=y2;
	rows=ro;
	path=new UPath(p);
	leftref=ll;
	leftside=ls;
	leftmode=mode;
	rightside=rs;
  }
  GraphPath(int c, UPath p, String t,int ro, String y, Single ll, Single[] ls, String mode, String y2, Single[] rs) {
	category = c;
	title=t;
	ylabel=y;
	ylabel2=y2;
	rows=ro;
	path=new UPath(p);
	leftref=ll;
	leftside=ls;
	leftmode=mode;
	rightside=rs;
  }
  /**
   * Two left series come from path p: "本務" reads p/本務 and "併任" reads p itself, and mode "1-0" then
   * subtracts the first from the second. For example, if p/本務/year holds 3 and p/year holds 5, the
   * 併任 bar shows 2.
   */
  GraphPath(int c, String p, String u) {
	this(c, new String[]{p}, p, 2, u,
		 null,
		 new Single[]{new Single("本務", new UPath(p, "本務")), new Single("併任", new UPath(p))},
		 "1-0",
		 null,
		 null);
  }
  GraphPath(int c, UPath p, String u) {
	this(c, p, p.getLast(), 2, u,
		 null,
		 new Single[]{new Single("本務", new UPath(p, "本務")), new Single("併任", new UPath(p))},
		 "1-0",
		 null,
		 null);
  }
  /**
   * Builds one left series titled with the path joined by ":", with one row and no subtraction;
   * ylabel2 is set but rightside is null, so no right axis is built.
   */
  static GraphPath makeSingleGraphPath(int c, UPath p, String u) {
	return new GraphPath(c, p, p.getString(":"), 1, u,
		 null,
		 new Single[]{new Single(p.getLast(), p)},
		 null,
		 "パーセント",
		 null);
  }
  /**
   * makeGraph sets this to true when any loaded value, left, reference or right, is non-zero; it
   * is never reset, so it accumulates across calls on the same object.
   */
  boolean nonZeroDataIsExists = false;
  void makeGraph(String fn, UDict dict, boolean png) {
	String[] yk = new String[leftside.length];
	for(int i = 0; i < leftside.length; i++) { yk[i]=leftside[i].name; }
	WorksGraph gp = new WorksGraph(EdbDatabook.graphConfig, title, "年度", EdbDatabook.PrintYEAR, ylabel, yk);
	// The optional reference series goes into gp.rdata, sized to PrintYEARs, and is read with the
	// same availability test as the other series.
	if (leftref != null) {
	  gp.rdata = new WorksGraph.Data(leftref.name, EdbDatabook.PrintYEARs);
	  for(int y = 0; y < EdbDatabook.PrintYEARs; y++) {
		UPath npath = new UPath(leftref.path, ""+EdbDatabook.PrintYEAR[y]);
		UObject uo = dict.getNodeObject(npath);
		// When this test fails, the year's entry is left as WorksGraph.Data initialised it.
		if ((oe==null || oe.isAvailable(category, npath, y)) && uo != null) {
		  gp.rdata.str[y] = uo.getText();
		  gp.rdata.values[y] = Misc.atof(gp.rdata.str[y]);
		  gp.rdata.chk[y] = true;
		  if (gp.rdata.values[y] != 0) { nonZeroDataIsExists = true; }
		}
	  }
	}
	for(int i = 0; i < leftside.length; i++) {
	  for(int y = 0; y < EdbDatabook.PrintYEARs; y++) {
		UPath npath = new UPath(leftside[i].path, ""+EdbDatabook.PrintYEAR[y]);
		UObject uo = dict.getNodeObject(npath);
		if ((oe==null || oe.isAvailable(category, npath, y)) && uo != null) {
		  gp.data[i].str[y] = uo.getText();
		  gp.data[i].values[y] = Misc.atof(gp.data[i].str[y]);
		  gp.data[i].chk[y] = true;
		  if (gp.data[i].values[y] != 0) { nonZeroDataIsExists = true; }
		}
	  }
	}
	// Modes are separated by ":" and applied in order; "a-b" replaces series a with a minus b for
	// every year and needs leftside to hold at least a+1 series. Order matters because each mode
	// sees earlier results: with series 0,1,2 = 4,6,10, "2-1:1-0" gives 4,2,4, but "1-0:2-1" gives
	// 4,2,8.
	if (leftmode != null) {
	  String[] modes = leftmode.split(":");
	  for(int i = 0; i < modes.length; i++) {
		switch (modes[i]) {
		case "1-0":
		  for(int y = 0; y < EdbDatabook.PrintYEARs; y++) {
			gp.data[1].values[y] = gp.data[1].values[y] - gp.data[0].values[y];
		  }
		  break;
		case "2-1":
		  for(int y = 0; y < EdbDatabook.PrintYEARs; y++) {
			gp.data[2].values[y] = gp.data[2].values[y] - gp.data[1].values[y];
		  }
		  break;
		case "3-2":
		  for(int y = 0; y < EdbDatabook.PrintYEARs; y++) {
			gp.data[3].values[y] = gp.data[3].values[y] - gp.data[2].values[y];
		  }
		  break;
		case "5-4":
		  for(int y = 0; y < EdbDatabook.PrintYEARs; y++) {
			gp.data[5].values[y] = gp.data[5].values[y] - gp.data[4].values[y];
		  }
		  break;
		case "7-6":
		  for(int y = 0; y < EdbDatabook.PrintYEARs; y++) {
			gp.data[7].values[y] = gp.data[7].values[y] - gp.data[6].values[y];
		  }
		  break;
		default:
		  // An unknown mode is only reported, and the remaining modes still apply.
		  System.err.println("mode: " + modes[i] + " is not defined");
		  break;
		}
	  }
	}
	// The right axis is a second WorksGraph with the same title and years but ylabel2, attached as
	// gp.rightside.
	if (rightside != null) {
	  String[] yk2 = new String[rightside.length];
	  for(int i = 0; i < rightside.length; i++) { yk2[i]=rightside[i].name; }
	  gp.rightside = new WorksGraph(EdbDatabook.graphConfig, title, "年度", EdbDatabook.PrintYEAR, ylabel2, yk2);
	  for(int i = 0; i < rightside.length; i++) {
		for(int y = 0; y < EdbDatabook.PrintYEARs; y++) {
		  UPath npath = new UPath(rightside[i].path, ""+EdbDatabook.PrintYEAR[y]);
		  UObject uo = dict.getNodeObject(npath);
		  if ((oe==null || oe.isAvailable(category, npath, y)) && uo != null) {
			gp.rightside.data[i].str[y] = uo.getText();
			gp.rightside.data[i].values[y] = Misc.atof(gp.rightside.data[i].str[y]);
			gp.rightside.data[i].chk[y] = true;
			if (gp.rightside.data[i].values[y] != 0) { nonZeroDataIsExists = true; }
		  }
		}
	  }
	}
	// fn is written as PNG when png is true, otherwise as EPS.
	if (png) {
	  gp.makeHistogramOnPNG(new File(fn));
	} else {
	  gp.makeHistogramOnEPS(new File(fn));
	}
  }
}
