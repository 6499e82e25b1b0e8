/* Stand-in for the db.common library's XMLUtility (written for this project): binds the nodes of a JDK DOM
 * tree to retriever objects. A universal retriever hands each child element to the retriever bound to its
 * node name and each attribute to the one bound to its attribute name; a list retriever makes one item per
 * node, a map retriever keys its items by XMLKeyValueRetriever.getKey. Names bound to null and ignored names
 * are skipped; any other element or attribute is reported to the context's log. */
package jp.ac.tokushima_u.db.common;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XMLUtility {
	/** The retrieval context: the log for unexpected content (may be null); the root element is not kept. */
	public static class XMLRetrCtxt {
		public final PrintWriter log;
		public XMLRetrCtxt(Element root, PrintWriter log) {
			this.log = log;
		}
		public void report(String message, Node node) {
			if (log!=null)
				log.println("XMLUtility: "+message+": "+path(node));
		}
		private static String path(Node node) {
			Node parent = node.getNodeType()==Node.ATTRIBUTE_NODE ? ((Attr)node).getOwnerElement() : node.getParentNode();
			String name = (node.getNodeType()==Node.ATTRIBUTE_NODE ? "@" : "")+node.getNodeName();
			return parent==null || parent.getNodeType()!=Node.ELEMENT_NODE ? name : path(parent)+"/"+name;
		}
	}

	/** Takes in one node (an element, or an attribute for attribute bindings). */
	public interface XMLRetriever<C extends XMLRetrCtxt> {
		void retrieve(Node node, C ctx);
	}

	/** An item of an XMLMapRetriever: its key is known once it has retrieved its node. */
	public interface XMLKeyValueRetriever<K, C extends XMLRetrCtxt> extends XMLRetriever<C> {
		K getKey(C ctx);
	}

	public static class XMLUniversalRetriever<C extends XMLRetrCtxt> implements XMLRetriever<C> {
		private final Map<String, XMLRetriever<? super C>> nodes = new HashMap<>();
		private final Map<String, XMLRetriever<? super C>> attributes = new HashMap<>();
		private final Set<String> ignoredNodes = new HashSet<>();
		private final Set<String> ignoredAttributes = new HashSet<>();

		public XMLUniversalRetriever<C> addNodeRetriever(String name, XMLRetriever<? super C> retriever) {
			nodes.put(name, retriever);
			return this;
		}
		public XMLUniversalRetriever<C> addAttributeRetriever(String name, XMLRetriever<? super C> retriever) {
			attributes.put(name, retriever);
			return this;
		}
		public XMLUniversalRetriever<C> addIgnoreNodes(String... names) {
			ignoredNodes.addAll(List.of(names));
			return this;
		}
		public XMLUniversalRetriever<C> addIgnoreAttributes(String... names) {
			ignoredAttributes.addAll(List.of(names));
			return this;
		}

		@Override
		public void retrieve(Node node, C ctx) {
			NamedNodeMap attrs = node.getAttributes();
			for (int i = 0; attrs!=null && i<attrs.getLength(); i++)
				dispatch(attrs.item(i), attributes, ignoredAttributes, "unknown attribute", ctx);
			for (Node child = node.getFirstChild(); child!=null; child = child.getNextSibling())
				if (child.getNodeType()==Node.ELEMENT_NODE)
					dispatch(child, nodes, ignoredNodes, "unknown node", ctx);
		}
		private void dispatch(Node n, Map<String, XMLRetriever<? super C>> bound, Set<String> ignored, String what, C ctx) {
			String name = n.getNodeName();
			if (bound.containsKey(name)) {
				XMLRetriever<? super C> r = bound.get(name);
				if (r!=null)
					r.retrieve(n, ctx);
			}
			else if (!ignored.contains(name))
				ctx.report(what, n);
		}
	}

	/** One new item (from the factory) per node retrieved, in document order. */
	public static class XMLListRetriever<E extends XMLRetriever<? super C>, C extends XMLRetrCtxt> extends ArrayList<E> implements XMLRetriever<C> {
		private final transient Supplier<E> factory;
		public XMLListRetriever(Supplier<E> factory) {
			this.factory = factory;
		}
		@Override
		public void retrieve(Node node, C ctx) {
			E item = factory.get();
			item.retrieve(node, ctx);
			add(item);
		}
	}

	/** One new item per node, kept under the item's key (a later item with the same key replaces the earlier one). */
	public static class XMLMapRetriever<K, V extends XMLKeyValueRetriever<K, ? super C>, C extends XMLRetrCtxt> extends LinkedHashMap<K, V> implements XMLRetriever<C> {
		private final transient Supplier<V> factory;
		public XMLMapRetriever(Supplier<V> factory) {
			this.factory = factory;
		}
		@Override
		public void retrieve(Node node, C ctx) {
			V item = factory.get();
			item.retrieve(node, ctx);
			K key = item.getKey(ctx);
			if (key==null)
				ctx.report("no key", node);
			else
				put(key, item);
		}
	}
}
