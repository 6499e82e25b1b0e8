/* Stand-in for the logistics library's scopus.Common (written for this project): the base of the Scopus
 * response handlers. It parses the XML payload of the response's UTLF (JDK DOM, namespace-unaware, so nodes
 * keep their prefixed names such as "dc:title") and offers the retrievers for Scopus values. */
package jp.ac.tokushima_u.db.logistics.scopus;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import jp.ac.tokushima_u.db.common.XMLUtility;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.utlf.UTLF;

public class Common {
	private final UTLF utlf;
	/** The document element when its name is the expected root name, else null. */
	protected Element rootElement;

	/** option: not used here (the callers pass null). */
	public Common(UTLF utlf, Object option, String rootName, PrintWriter log) {
		this.utlf = utlf;
		log = Logistics.validateLogger(log);
		String xml = utlf==null ? null : utlf.getData();
		if (xml==null || xml.isBlank()) {
			log.println("scopus.Common: no XML payload");
			return;
		}
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(false);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder b = f.newDocumentBuilder();
			b.setErrorHandler(new DefaultHandler()); // errors are thrown, not printed
			Element root = b.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			if (root.getNodeName().equals(rootName))
				rootElement = root;
			else
				log.println("scopus.Common: root element is "+root.getNodeName()+", not "+rootName);
		} catch (Exception e) {
			log.println("scopus.Common: XML not parsed: "+e);
		}
	}

	public boolean isAvailable() {
		return rootElement!=null;
	}
	public long getUTLFTimestamp() {
		return utlf.getTimestamp();
	}
	/** The payload text as it reads in charset cs (characters cs cannot encode become replacements); null when there is none. */
	public String getUTLFDataAsString(Charset cs) {
		String data = utlf.getData();
		return data==null ? null : new String(data.getBytes(cs), cs);
	}

	/** The text of an element or the value of an attribute (trimmed); null until retrieved. */
	public static class SCOPUS_Text implements XMLUtility.XMLRetriever<XMLUtility.XMLRetrCtxt>, Serializable {
		protected String text;
		@Override
		public void retrieve(Node node, XMLUtility.XMLRetrCtxt ctx) {
			text = node.getTextContent().trim();
		}
		public String getText() {
			return text;
		}
	}

	public static class SCOPUS_Integer extends SCOPUS_Text {
		private Integer value;
		@Override
		public void retrieve(Node node, XMLUtility.XMLRetrCtxt ctx) {
			super.retrieve(node, ctx);
			try {
				value = Integer.valueOf(text);
			} catch (NumberFormatException e) {
				ctx.report("not an integer", node);
			}
		}
		public Integer getInteger() {
			return value;
		}
	}

	/** A real value; only its text is kept, as nothing reads it as a number. */
	public static class SCOPUS_Real extends SCOPUS_Text {
	}

	/** <subject-area code="1700" abbrev="COMP">Computer Science (all)</subject-area>; the _fa flag is ignored. */
	public static class SCOPUS_SubjectArea extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
		public SCOPUS_Text code = new SCOPUS_Text();
		public SCOPUS_Text abbrev = new SCOPUS_Text();
		public SCOPUS_Text name = new SCOPUS_Text();
		public SCOPUS_SubjectArea() {
			addAttributeRetriever("code", code);
			addAttributeRetriever("abbrev", abbrev);
			addIgnoreAttributes("_fa");
		}
		@Override
		public void retrieve(Node node, XMLUtility.XMLRetrCtxt ctx) {
			super.retrieve(node, ctx);
			name.retrieve(node, ctx);
		}
	}
}
