/*
 * Runs the Windows reg query command and keeps the text after the type of the first REG_SZ or
 * REG_EXPAND_SZ line. Callers call query, then getValue.
 */
package com.lorvenor.regedit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 用Windows的reg命令查询注册表
 * 
 */
public class RegeditCtrl {

	private static final Pattern VALUE_LINE = Pattern.compile("\\sREG_(?:EXPAND_)?SZ\\s(.*)"); /* 值所在行: 类型后的文本 */
	private String value = ""; /* 查询结果 */

	/**
	 * @Description: reg query key, valueName为空时查询默认值(/ve), 否则 /v valueName
	 */
	public void query(String key, String valueName) {
		// The reset means a failed or unmatched query never leaves an earlier result.
		value = "";
		try {
			ProcessBuilder pb = "".equals(valueName) ? new ProcessBuilder("reg", "query", key, "/ve")
													 : new ProcessBuilder("reg", "query", key, "/v", valueName);
			Process p = pb.redirectErrorStream(true).start();
			String found = "";
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				for (String line; (line = reader.readLine()) != null;) {
					Matcher m = VALUE_LINE.matcher(line);
					// Only the first match is kept, but every line is still read so the output is
					// drained before waitFor.
					if ("".equals(found) && m.find()) {
						found = m.group(1).trim();
					}
				}
			}
			// A non-zero exit code discards anything that was matched.
			if (p.waitFor() == 0) {
				value = found;
			}
		} catch (Exception e) {
			// 没有reg命令或查询失败: value 仍为""
		}
	}

	/**
	 * @Description: 上次查询到的值, 没有时为""
	 */
	public String getValue() {
		return value;
	}
}
