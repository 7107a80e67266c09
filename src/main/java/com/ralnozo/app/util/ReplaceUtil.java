/*
 * Fills placeholders in a message with values, in order. Integer, Double and Float values replace
 * "number", then "number1", "number2" and so on; String values replace "string", "string1" and
 * onward. Each value replaces the first occurrence of its current key. A value of another type, or
 * one whose key is absent, is skipped without moving its counter. For example, "number of string"
 * with {3, "x"} becomes "3 of x".
 */
package com.ralnozo.app.util;

import java.util.regex.Matcher;

public class ReplaceUtil {
	public final static String NUMBER = "number";
	public final static String STRING = "string";
	public final static String NUMBER1 = "number1";
	public final static String STRING1 = "string1";
	public final static String NUMBER2 = "number2";
	public final static String STRING2 = "string2";

	public static String replace(String msg, Object values) {
		Object[] datas;
		// A single value is wrapped; a primitive array such as int[] is not an Object[], so it is
		// wrapped as one value and matches no type.
		if (values instanceof Object[]) {
			datas = (Object[]) values;
		} else {
			datas = new Object[1];
			datas[0] = values;
		}
		return loopReplace(msg, datas);
	}

	private static String loopReplace(String msg, Object[] values) {
		String tmpMsg = msg;
		int numberPos = 0;
		int stringPos = 0;
		for (int i = 0; i < values.length; i++) {
			// indexOf and replaceFirst match the key anywhere, so "number" also matches the start
			// of "number1". For example, "number1 number" with {5} becomes "51 number".
			String key = (numberPos > 0) ? NUMBER + numberPos : NUMBER;
			boolean isNumberObj = values[i] instanceof Integer;
			if (tmpMsg.indexOf(key) != -1 && isNumberObj) {
				numberPos++;
				tmpMsg = tmpMsg.replaceFirst(key, String.valueOf(values[i]));
				continue;
			}
			isNumberObj = values[i] instanceof Double;
			if (tmpMsg.indexOf(key) != -1 && isNumberObj) {
				numberPos++;
				tmpMsg = tmpMsg.replaceFirst(key, String.valueOf(values[i]));
				continue;
			}
			isNumberObj = values[i] instanceof Float;
			if (tmpMsg.indexOf(key) != -1 && isNumberObj) {
				numberPos++;
				tmpMsg = tmpMsg.replaceFirst(key, String.valueOf(values[i]));
				continue;
			}
			key = (stringPos > 0) ? STRING + stringPos : STRING;
			isNumberObj = values[i] instanceof String;
			if (tmpMsg.indexOf(key) != -1 && isNumberObj) {
				stringPos++;
				// quoteReplacement makes '$' and '\' in a string value be inserted literally
				// rather than read as group references.
				tmpMsg = tmpMsg.replaceFirst(key, Matcher.quoteReplacement(String.valueOf(values[i])));
				continue;
			}
		}
		return tmpMsg;
	}
}
