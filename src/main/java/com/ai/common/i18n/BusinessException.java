/*
 * Exception carrying a business error code. Its message is looked up by that code in a UTF-8
 * properties file beside this class, loaded once, and formatted with MessageFormat.
 */
package com.ai.common.i18n;

import java.io.InputStreamReader;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A business error by code; its message comes from messages.properties beside this class.
 */
public class BusinessException extends Exception {
	private static Log log = LogFactory.getLog(BusinessException.class);

	private static final Properties messages = new Properties();

	static {
		try (Reader reader = new InputStreamReader(BusinessException.class.getResourceAsStream("messages.properties"), "UTF-8")) {
			messages.load(reader);
		} catch (Exception e) {
			log.error("读取 messages.properties 失败", e);
		}
	}

	private String code;

	public BusinessException(String code, Object[] params) {
		// An unlisted code becomes the message itself, so ORDER0001 with no entry gives message
		// ORDER0001; a listed one has {0}, {1} filled from params.
		super(messages.containsKey(code) ? MessageFormat.format(messages.getProperty(code), params) : code);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
