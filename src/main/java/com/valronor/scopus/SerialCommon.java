package com.valronor.scopus;

import java.io.Serializable;

import jp.ac.tokushima_u.db.common.XMLUtility;
import jp.ac.tokushima_u.db.logistics.scopus.Common;

/** Parts shared by the Scopus serial handlers. */
public class SerialCommon
{
  /**
   * A value of one year, e.g. <SNIP year="2019" _fa="true">1.234</SNIP>: keyed by its year
   * attribute (like Serial.Serial_YearlyData); the value itself is not read.
   */
  public static class Serial_YearlyValue
    extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>
    implements XMLUtility.XMLKeyValueRetriever<Integer, XMLUtility.XMLRetrCtxt>
    ,Serializable
  {
    public Common.SCOPUS_Integer year = new Common.SCOPUS_Integer();
    public Serial_YearlyValue()
    {
      addAttributeRetriever("year", year);
      // _fa is listed as ignored, so year is the only attribute taken.
      addIgnoreAttributes("_fa");
    }
    @Override
    public Integer getKey(XMLUtility.XMLRetrCtxt ctx) {
      // The key is the element's year attribute, so values of one serial are told apart by year.
      return year.getInteger();
    }
  }

  // Source Normalized Impact per Paper of a year.
  public static class Serial_SNIP extends Serial_YearlyValue
  {
  }

  // SCImago Journal Rank of a year.
  public static class Serial_SJR extends Serial_YearlyValue
  {
  }
}
