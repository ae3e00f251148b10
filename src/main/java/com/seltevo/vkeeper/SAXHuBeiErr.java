/*
 * Maps a server error description to a local error code and message. Each lookup reparses two XML
 * assets into entry lists and code-keyed maps, then scans the description for every listed code.
 * checkDescription relies on loadHuBeiErrors having filled errCodes and errTexts, and ensures this
 * by calling it first for every non-empty description.
 */
package com.seltevo.vkeeper;

import android.app.Activity;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class SAXHuBeiErr {

    private static final Logger logger = LoggerFactory.getLogger(SAXHuBeiErr.class);

	private Map<String, String> errMap = new HashMap<String, String>();
	private Map<String, String> errCodeMap = new HashMap<String, String>();
	private Activity activity;
	private List<ErrorText> errTexts;
	private List<ErrorText> errCodes;

	public SAXHuBeiErr(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Both files are parsed with the same element and attribute names; when a file repeats a code,
	 * the text of the later entry wins in the map. A parse or read failure shows a toast.
	 */
	private void loadHuBeiErrors() {

		errMap.clear();
		errCodeMap.clear();
		
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();
			
			SAXErrorText errSax = new SAXErrorText("error", "key", "string");
			SAXErrorText errCodeSax = new SAXErrorText("error", "key", "string");
			
			saxParser.parse(activity.getAssets().open("hubeierr.xml"), errSax);
			saxParser.parse(activity.getAssets().open("huberrcode.xml"), errCodeSax);
			
			errTexts = errSax.getList_errors();
			errCodes = errCodeSax.getList_errors();
			
			logger.debug("errTexts.size = {} , errCodes.size = {}", errTexts.size(), errCodes.size());
			
			for (int i = 0; i < errTexts.size(); i++) {

				errMap.put(errTexts.get(i).getCode(), errTexts.get(i).getText());
			}
			for (int i = 0; i < errCodes.size(); i++) {

				errCodeMap.put(errCodes.get(i).getCode(), errCodes.get(i).getText());
			}

		} catch (ParserConfigurationException | SAXException | IOException e) {
			Toast.makeText(activity, "错误信息解析失败", Toast.LENGTH_SHORT).show();
		}
	}
	public ErrorText checkDescription(String description) {

		logger.debug("传入的description = {}", description);
		
		ErrorText err = new ErrorText();
		
		// Null or empty input returns code null and empty text without loading the files.
		if ((description == null) || description.equals("")) {

			err.setCode(null);
			err.setText("");
			return err;

		}

		String code = null;
		loadHuBeiErrors();

		for (int i = 0; i < errCodes.size(); i++) {

			// Matching is a case-insensitive substring test and the loop does not stop, so the
			// last matching entry wins: with entries a then b both found in the description, the
			// code comes from b.
			if (description.trim().toLowerCase().contains(errCodes.get(i).getCode().trim().toLowerCase())) {

				code = errCodeMap.get(errCodes.get(i).getCode());
				logger.debug("code = {}", code);
			}
		}

		// Every entry is matched against the description as passed in, so the text comes from the
		// same (last) matching entry as the code.
		String original = description.trim().toLowerCase();
		for (int i = 0; i < errTexts.size(); i++) {

			if (original.contains(errTexts.get(i).getCode().trim().toLowerCase())) {

				description = errMap.get(errTexts.get(i).getCode());
				logger.debug("description = {}", description);
			}
		}
		// If no text entry matched, the text stays the description exactly as passed, untrimmed
		// and in its original case; likewise the code stays null when no code entry matched.
		err.setCode(code);
		err.setText(description);
		
		logger.debug("errCode = {}, description = {}", code, description);

		return err;
	}

}
