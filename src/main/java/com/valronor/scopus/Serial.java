/*
 * Parses a Scopus serial metadata response held in a UTLF into typed fields, and mirrors it into
 * three relational tables keyed by ISSN: the raw XML, one summary row and one row per subject
 * area. The constructor walks the XML with nested retrievers, and each one fills the fields of one
 * element level. extrdbCreateTable prepares the tables and their indexes. extrdbUpdate resolves an
 * id to a Serial and replaces that ISSN's rows in each table. extrdbDelete removes the ISSN from
 * all three tables, and extrdbFlush flushes them.
 */
package com.valronor.scopus;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;

import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.common.XMLUtility;
import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.logistics.ExtRDBCluster;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.Scopus;
import jp.ac.tokushima_u.db.logistics.scopus.Common;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFId;

public class Serial extends Common
  implements Serializable
{
  // メッセージハンドラのid
  public static final Scopus.SerialIdHandler<Serial> idHandler =
    new Scopus.SerialIdHandler<Serial> ("serial", "content=serial/ISSN=$1", Serial::new);

  // 本体
  @Override
  public boolean isAvailable() {
    return available;
  }
  /**
   * Set only by the constructor, and true only when at least one entry element was retrieved.
   */
  private boolean available = false;
  /**
   * Collects every entry element in document order, but getEntry exposes only the first one, or
   * null when there are none.
   */
  private XMLUtility.XMLListRetriever<Serial_Entry, XMLUtility.XMLRetrCtxt> l_entries = new XMLUtility.XMLListRetriever<Serial_Entry, XMLUtility.XMLRetrCtxt>(Serial_Entry::new);
  public Serial_Entry getEntry() {
    return l_entries.isEmpty() ? null : l_entries.get(0);
  }

  // XML文書を取り込む
  public Serial(UTLF u) {
    this(u, null);
  }
  public Serial(UTLF u, PrintWriter log)
  {
    // The assignment inside the super call means the retrieval context built below uses the same
    // validated logger as the superclass.
    super(u, null, "serial-metadata-response", log = Logistics.validateLogger(log));
    // A missing root leaves available false and the entry list empty, so extrdbUpdate deletes the
    // summary and area rows.
    if (rootElement==null)
      return;

    XMLUtility.XMLRetrCtxt ctx = new XMLUtility.XMLRetrCtxt(rootElement, log);
    // Namespace attributes and link and error nodes are ignored, so only entry elements reach
    // l_entries.
    new XMLUtility.XMLUniversalRetriever()
      .addIgnoreAttributes("xmlns", "xmlns:dc", "xmlns:prism")
      .addIgnoreNodes("link", "error")
      .addNodeRetriever("entry", l_entries)
      .retrieve(rootElement, ctx);

    available = (l_entries.size()>0);
    // Dropped once the fields are filled, so the parsed tree is not kept alive by this object.
    rootElement = null; // no more be needed
  }

  /**
   * Each registered child element name maps to the field it fills; names registered with null have
   * no field here.
   */
  public static class Serial_Entry
    extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>
    implements Serializable
  {
    public SCOPUS_Text title = new SCOPUS_Text();
    public SCOPUS_Text publisher = new SCOPUS_Text();
    public SCOPUS_Text aggregationType = new SCOPUS_Text();
    public SCOPUS_Text sourceId = new SCOPUS_Text();
    public XMLUtility.XMLListRetriever<SCOPUS_Text, XMLUtility.XMLRetrCtxt> l_issns = new XMLUtility.XMLListRetriever<SCOPUS_Text, XMLUtility.XMLRetrCtxt>(SCOPUS_Text::new);
    public XMLUtility.XMLListRetriever<SCOPUS_Text, XMLUtility.XMLRetrCtxt> l_eIssns = new XMLUtility.XMLListRetriever<SCOPUS_Text, XMLUtility.XMLRetrCtxt>(SCOPUS_Text::new);
    public XMLUtility.XMLListRetriever<SCOPUS_SubjectArea, XMLUtility.XMLRetrCtxt> l_subjectAreas = new XMLUtility.XMLListRetriever<SCOPUS_SubjectArea, XMLUtility.XMLRetrCtxt>(SCOPUS_SubjectArea::new);
    public XMLUtility.XMLMapRetriever<Integer, SerialCommon.Serial_SNIP, XMLUtility.XMLRetrCtxt> m_SNIPs = new XMLUtility.XMLMapRetriever<Integer, SerialCommon.Serial_SNIP, XMLUtility.XMLRetrCtxt>(SerialCommon.Serial_SNIP::new);
    public XMLUtility.XMLMapRetriever<Integer, SerialCommon.Serial_SJR, XMLUtility.XMLRetrCtxt> m_SJRs = new XMLUtility.XMLMapRetriever<Integer, SerialCommon.Serial_SJR, XMLUtility.XMLRetrCtxt>(SerialCommon.Serial_SJR::new);
    public Serial_CiteScoreYearInfoList citeScoreYearInfo = new Serial_CiteScoreYearInfoList();
    public XMLUtility.XMLMapRetriever<Integer, Serial_YearlyData, XMLUtility.XMLRetrCtxt> m_yearlyData = new XMLUtility.XMLMapRetriever<Integer, Serial_YearlyData, XMLUtility.XMLRetrCtxt>(Serial_YearlyData::new);
    public Serial_Entry()
    {
      addNodeRetriever("dc:title", title);
      addNodeRetriever("dc:publisher", publisher);
      addNodeRetriever("coverageStartYear", null);
      addNodeRetriever("coverageEndYear", null);
      addNodeRetriever("prism:aggregationType", aggregationType);
      addNodeRetriever("source-id", sourceId);
      addNodeRetriever("prism:issn", l_issns);
      addNodeRetriever("prism:eIssn", l_eIssns);
      addNodeRetriever("openaccess", null);
      addNodeRetriever("openaccessArticle", null);
      addNodeRetriever("openArchiveArticle", null);
      addNodeRetriever("openaccessType", null);
      addNodeRetriever("openaccessStartDate", null);
      addNodeRetriever("openaccessWindow", null);
      addNodeRetriever("oaAllowsAuthorPaid", null);
      addNodeRetriever("subject-area", l_subjectAreas);
      addNodeRetriever("link", null);
      addNodeRetriever("prism:url", null);
      // Each list wrapper is an unnamed retriever that descends one level, so SNIP and SJR
      // elements land in maps keyed by Integer.
      addNodeRetriever
        ("SNIPList",
         new XMLUtility.XMLUniversalRetriever
         ().addNodeRetriever("SNIP", m_SNIPs));
      addNodeRetriever
        ("SJRList",
         new XMLUtility.XMLUniversalRetriever
         ().addNodeRetriever("SJR", m_SJRs));
      addNodeRetriever
        ("citeScoreYearInfoList",
         citeScoreYearInfo);
      addNodeRetriever
        ("yearly-data",
         new XMLUtility.XMLUniversalRetriever()
         .addNodeRetriever("info", m_yearlyData));
    }
  }

  /**
   * Only registers the four child names and stores none of their values.
   */
  public static class Serial_CiteScoreYearInfoList
    extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>
    implements Serializable
  {
    public Serial_CiteScoreYearInfoList()
    {
      addNodeRetriever("citeScoreCurrentMetric", null);
      addNodeRetriever("citeScoreCurrentMetricYear", null);
      addNodeRetriever("citeScoreTracker", null);
      addNodeRetriever("citeScoreTrackerYear", null);
    }
  }

  /**
   * One info element inside yearly-data; m_yearlyData keys each instance by its year attribute.
   */
  public static class Serial_YearlyData
    extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>
    implements XMLUtility.XMLKeyValueRetriever<Integer, XMLUtility.XMLRetrCtxt>
    ,Serializable
  {
    public SCOPUS_Integer year = new SCOPUS_Integer();
    public SCOPUS_Integer publicationCount = new SCOPUS_Integer();
    public SCOPUS_Integer citeCountSCE = new SCOPUS_Integer();
    public SCOPUS_Integer zeroCitesSCE = new SCOPUS_Integer();
    public SCOPUS_Real zeroCitesPercentSCE = new SCOPUS_Real();
    public SCOPUS_Real revPercent = new SCOPUS_Real();
    public Serial_YearlyData()
    {
      addAttributeRetriever("year", year);
      addNodeRetriever("publicationCount", publicationCount);
      addNodeRetriever("citeCountSCE", citeCountSCE);
      addNodeRetriever("zeroCitesSCE", zeroCitesSCE);
      addNodeRetriever("zeroCitesPercentSCE", zeroCitesPercentSCE);
      addNodeRetriever("revPercent", revPercent);
    }
    @Override
    public Integer getKey(XMLUtility.XMLRetrCtxt ctx) {
      return year.getInteger();
    }
  }

  //// extRDB
  public static PgRDB. Column extrdb_c_issn = new PgRDB. Column("issn");
  public static PgRDB. Column extrdb_c_content = new PgRDB. Column("content");
  public static ExtRDB.ExtRDBTable extrdb_t_xml = new ExtRDB.ExtRDBTable
    ("scopus_serial_xml"
     ,extrdb_c_issn.notNull()
     ,extrdb_c_content
     );

  public static PgRDB. Column extrdb_c_title = new PgRDB. Column("title");
  public static PgRDB. Column extrdb_c_publisher = new PgRDB. Column("publisher");
  public static PgRDB. Column extrdb_c_aggtype = new PgRDB. Column("aggtype");
  public static PgRDB. Column extrdb_c_sourceid = new PgRDB. Column("sourceid");
  public static ExtRDB.ExtRDBTable extrdb_t_serial = new ExtRDB.ExtRDBTable
    ("scopus_serial"
     ,extrdb_c_issn.notNull()
     ,extrdb_c_title
     ,extrdb_c_publisher
     ,extrdb_c_aggtype
     ,extrdb_c_sourceid
     );

  public static PgRDB. Column extrdb_c_subject = new PgRDB. Column("subject");
  public static PgRDB. Column extrdb_c_area = new PgRDB. Column("area");
  public static PgRDB. Column extrdb_c_areaname = new PgRDB. Column("areaname");
  /**
   * Holds one row per subject area of a serial, so a single ISSN can appear in many rows.
   */
  public static ExtRDB.ExtRDBTable extrdb_t_area = new ExtRDB.ExtRDBTable
    ("scopus_serial_area"
     ,extrdb_c_issn.notNull()
     ,extrdb_c_subject
     ,extrdb_c_area
     ,extrdb_c_areaname
     );

  /**
   * Indexes and replica identity are set only when create reports true. In the area table ISSN
   * cannot be unique on its own, so its unique replica identity index pairs it with ExtRDB.c_age.
   */
  public static void extrdbCreateTable(ExtRDBCluster<ExtRDB> cluster, boolean renew)
  {
    if (extrdb_t_xml.create(cluster, renew))
      extrdb_t_xml.setReplicaIdentity(extrdb_t_xml.createIndex(extrdb_c_issn, true));
    if (extrdb_t_serial.create(cluster, renew)) {
      extrdb_t_serial.setReplicaIdentity(extrdb_t_serial.createIndex(extrdb_c_issn, true));
      extrdb_t_serial.createIndex(extrdb_c_sourceid, false);
    }
    if (extrdb_t_area.create(cluster, renew)) {
      extrdb_t_area.setReplicaIdentity(extrdb_t_area.createIndex(true, extrdb_c_issn, ExtRDB.c_age));
      extrdb_t_area.createIndex(extrdb_c_issn, false);
      extrdb_t_area.createIndex(extrdb_c_subject, false);
      extrdb_t_area.createIndex(extrdb_c_area, false);
    }
  }
  /**
   * An invalid id returns silently, and a failed resolve is reported on stderr and writes nothing.
   */
  public static void extrdbUpdate(UTLFId utlfid, long lastModified)
  {
    Logistics.Id<Scopus.SerialIdHandler> id = idHandler.createId(utlfid);
    if (!Logistics.isValid(id))
      return;
    Serial serial = idHandler.resolveAndCreateUTLFHandler(id, null);
    if (serial==null) {
      System.err.println("Serial.extrdbUpdate: resolve failed: "+id+" : "+utlfid);
      return;
    }
    // Zero means no timestamp was supplied, so the timestamp stored in the UTLF is used instead.
    if (lastModified==0L) lastModified = serial.getUTLFTimestamp();
    String issn = id.getLocalId(1);
    {
      // The XML row is written even when parsing found no entry. When the content text is not
      // valid, the row holds only the ISSN.
      String content = serial.getUTLFDataAsString(IOUtility.CS_UTF8);
      ArrayList<PgRDB.Value> cvs = new ArrayList<PgRDB.Value>();
      cvs.add(extrdb_c_issn.createValue(issn));
      if (TextUtility.textIsValid(content))
        cvs.add(extrdb_c_content.createValue(content));
      extrdb_t_xml.deleteAndInsert
        (lastModified, new PgRDB.Where(extrdb_c_issn.eq(issn)), cvs);
    }
    // Summary and area rows are refreshed only from a parsed entry, and otherwise deleted while
    // the XML row stays.
    if (serial.isAvailable()) {
      Serial_Entry entry = serial.getEntry();
      {
        ArrayList<PgRDB.Value> cvs = new ArrayList<PgRDB.Value>();
        if (entry!=null) {
          cvs.add(extrdb_c_issn.createValue(issn));
          String s;
          // Each optional column is added only when its text is valid, so an absent title simply
          // omits that value.
          if (TextUtility.textIsValid(s = entry.title.getText()))
            cvs.add(extrdb_c_title.createValue(s));
          if (TextUtility.textIsValid(s = entry.publisher.getText()))
            cvs.add(extrdb_c_publisher.createValue(s));
          if (TextUtility.textIsValid(s = entry.aggregationType.getText()))
            cvs.add(extrdb_c_aggtype.createValue(s));
          if (TextUtility.textIsValid(s = entry.sourceId.getText()))
            cvs.add(extrdb_c_sourceid.createValue(s));
        }
        extrdb_t_serial.deleteAndInsert
          (lastModified, new PgRDB.Where(extrdb_c_issn.eq(issn)), cvs);
      }
      {
        ArrayList<ArrayList<PgRDB.Value>> cvss = new ArrayList<ArrayList<PgRDB.Value>>();
        if (entry!=null) {
          for (SCOPUS_SubjectArea area : entry.l_subjectAreas) {
            String areacode = area.code.getText();
            // Areas without a code are skipped; e.g. three areas where one has an empty code yield
            // two rows.
            if (!TextUtility.textIsValid(areacode))
              continue;
            ArrayList<PgRDB.Value> cvs = new ArrayList<PgRDB.Value>();
            cvs.add(extrdb_c_issn.createValue(issn));
            String s;
            if (TextUtility.textIsValid(s = area.abbrev.getText()))
              cvs.add(extrdb_c_subject.createValue(s));
            cvs.add(extrdb_c_area.createValue(areacode));
            if (TextUtility.textIsValid(s = area.name.getText()))
              cvs.add(extrdb_c_areaname.createValue(s));
            cvss.add(cvs);
          }
        }
        // Replaces every area row for this ISSN with the collected list, including the case of an
        // empty list.
        extrdb_t_area.deleteAndMultipleInsert
          (lastModified, new PgRDB.Where(extrdb_c_issn.eq(issn)), cvss);
      }
    } else
      for (ExtRDB.ExtRDBTable table : new ExtRDB.ExtRDBTable[] {
          extrdb_t_serial
            ,extrdb_t_area
            })
        table.delete(new PgRDB.Where(extrdb_c_issn.eq(issn)));
  }
  public static void extrdbDelete(UTLFId utlfid, long lastModified)
  {
    Logistics.Id<Scopus.SerialIdHandler> id = idHandler.createId(utlfid);
    if (!Logistics.isValid(id))
      return;
    String issn = id.getLocalId(1);
    // Covers the XML table too, unlike the unavailable branch of extrdbUpdate.
    for (ExtRDB.ExtRDBTable table : new ExtRDB.ExtRDBTable[] {
        extrdb_t_xml
          ,extrdb_t_serial
          ,extrdb_t_area
          })
      table.delete(new PgRDB.Where(extrdb_c_issn.eq(issn)));
  }
  public static void extrdbFlush()
  {
    // Calls flush on the same three tables that extrdbUpdate and extrdbDelete write to.
    for (ExtRDB.ExtRDBTable table : new ExtRDB.ExtRDBTable[] {
        extrdb_t_xml
          ,extrdb_t_serial
          ,extrdb_t_area
          })
      table.flush();
  }
}
