/*
 * Checks an XML string or JDOM element against an XSD file, caching each compiled schema by its
 * path. The element form serializes the element and uses the string form. The string form compiles
 * and caches the schema on first use, then validates with a new Validator. On any failure it
 * compiles the file again and validates once more, returning false if that also fails.
 */
package com.dratania.ebct.util;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.xml.sax.SAXException;

public class XMLValidator {

	static Logger logger = Logger.getLogger(XMLValidator.class);

	/**
	 * Static, so it is shared by every instance and thread; validate overwrites it with xsdFileId
	 * before each read.
	 */
	private static String schemaFilePath;
	/**
	 * This cache is keyed by xsdFileId and shared by every instance and thread. It holds the
	 * Schema, which threads may share; each check makes its own Validator, which they may not.
	 */
	private static ConcurrentHashMap<String, Schema> schemaMap = new ConcurrentHashMap<String, Schema>();

	private static XMLOutputter xmlOutp = new XMLOutputter();
	private static ProFactory pro = new ProFactory();

	/**
	 * The value set here has no effect on validation, because validate overwrites the field before
	 * reading it.
	 */
	public void setSchemaFilePath(String schemaFilePath) {
		XMLValidator.schemaFilePath = schemaFilePath;
	}

	/**
	 * @param xsdFileId
	 *            文件路径
	 */
	public boolean validate(Element element, String xsdFileId) {
		return validate(xmlOutp.outputString(element), xsdFileId);
	}

	public boolean validate(String xmlstr, String xsdFileId) {
		Source source = null;
		try {
			Schema schema = schemaMap.get(xsdFileId);
			if (schema == null) {
				// xsdFileId serves as both the cache key and the schema file path.
				schemaFilePath = xsdFileId;

				if (logger.isDebugEnabled()) {
					logger.debug("<System>-通过schema文件生成xml校验器:" + schemaFilePath);
				}
				if (schemaFilePath == null) {
					logger.error("<System>-无法找到指定的SCHEMA文件！xsdFileId=" + xsdFileId);
					return false;
				}
				SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
				schema = factory.newSchema(new File(schemaFilePath));
				// Two threads can compile the same file at once; the last put wins, and either
				// schema works.
				schemaMap.put(xsdFileId, schema);
			}
			Validator validator = schema.newValidator();
			source = new StreamSource(new StringReader(xmlstr));
			validator.validate(source);
			if (logger.isDebugEnabled()) {
				logger.debug("<System>-schema校验通过！");
			}
			return true;
		} catch (Exception e) {
			logger.error(e, e);

			// 重新生成校验器再校验一次
			try {
				schemaFilePath = xsdFileId;
				if (logger.isDebugEnabled()) {
					logger.debug("<System>--2通过schema文件生成xml校验器:" + schemaFilePath);
				}
				SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
				Schema schema = factory.newSchema(new File(schemaFilePath));
				Validator validator = schema.newValidator();
				source = new StreamSource(new StringReader(xmlstr));
				validator.validate(source);
				if (logger.isDebugEnabled()) {
					logger.debug("<System>-schema校验通过！");
				}
				// The rebuilt schema replaces the cached one only when this second check passes.
				schemaMap.put(xsdFileId, schema);
				return true;
			} catch (IOException e1) {
				logger.error("<System>-校验失败！原因：" + e1.getMessage());
				return false;
			} catch (SAXException e2) {
				logger.error("<System>-校验失败！原因：" + e2.getMessage());
				return false;
			} catch (Exception e3) {
				logger.error("<System>-校验失败！原因：" + e3.getMessage());
				return false;
			}
		}

	}
}
