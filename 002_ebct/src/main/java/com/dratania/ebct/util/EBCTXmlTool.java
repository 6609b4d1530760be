/*
 * Parses and builds XML message bodies with JDOM. strToElement turns a string into its root
 * element, or null on any parse failure. genXmlElement puts text or ready-made elements under one
 * root and serializes it. genXmlElementStr builds the same shape by plain concatenation and does
 * no escaping.
 */
package com.dratania.ebct.util;

import java.io.StringReader;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.IllegalDataException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class EBCTXmlTool {
	static Logger logger = Logger.getLogger(EBCTXmlTool.class);

	public static Element strToElement(String xmlStr) {
		try {
			SAXBuilder sax = new SAXBuilder();
			// 禁止解析外部实体
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = sax.build(new StringReader(xmlStr));
			return doc.getRootElement();
		} catch (Exception e) {
			logger.error(e, e);
			logger.error("<System>-无法解析的XML消息，不符合XML格式！");
			// Callers must check for null, because every parse or setup failure ends here after
			// logging.
			return null;
		}
	}

	/**
	 * @param values
	 *            String or Element
	 */
	public static String genXmlElement(String root, String[] tags, List values) {
		Element rootEle = new Element(root);
		// The loop runs over values and reads tags at the same index, so tags needs an entry at
		// each position that holds a String.
		for (int i = 0; i < values.size(); i++) {
			try {
				if (values.get(i) instanceof Element) {
					rootEle.addContent((Element) values.get(i));
				} else {
					rootEle.addContent(new Element(tags[i]).addContent((String) values.get(i)));
				}
			} catch (IllegalDataException e) {
				String newVal = ((String) values.get(i)).replace('<', '(');
				newVal = newVal.replace('>', ')');
				try {
					rootEle.addContent(new Element(tags[i]).addContent(newVal));
				} catch (Exception e1) {
					rootEle.addContent(new Element(tags[i]).addContent("@IllegalData@"));
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}

		XMLOutputter xmlOut = new XMLOutputter();
		return xmlOut.outputString(rootEle);
	}

	public static String genXmlElementStr(String root, String[] tags, String[] values) {
		// values needs at least as many entries as tags. For example, root "a", tags {"b"} and
		// values {"1"} give "<a><b>1</b></a>".
		String res = "<" + root + ">";
		for (int i = 0; i < tags.length; i++) {
			res += ("<" + tags[i] + ">" + values[i] + "</" + tags[i] + ">");
		}
		res += "</" + root + ">";
		return res;
	}
}
