package com.dratania.ebct.util;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 读取配置文件 ebct.properties (classpath)
 */
public class ProFactory {

	private static Logger logger = Logger.getLogger(ProFactory.class);

	private Properties props = new Properties();

	public ProFactory() {
		try {
			InputStream in = ProFactory.class.getClassLoader().getResourceAsStream("ebct.properties");
			props.load(in);
			in.close();
		} catch (Exception e) {
			logger.error("<System>-无法读取配置文件 ebct.properties", e);
		}
	}

	/**
	 * Null when the key is absent.
	 */
	public String getPropValue(String key) {
		return props.getProperty(key);
	}
}
