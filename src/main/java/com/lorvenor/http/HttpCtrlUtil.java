/*
 * Downloads report templates from the product system over HTTP. Both public methods send the same
 * urlencoded POST through post, which returns the whole response body as bytes. postTempFile
 * decodes those bytes as UTF-8 text, and postTempZipFile writes them to disk unchanged. The
 * session travels as a JSESSIONID cookie, and a status other than 200 becomes an IOException
 * before any body is read.
 */
package com.lorvenor.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 与产品系统的http通讯
 * 
 */
public class HttpCtrlUtil {

	private static final int TIMEOUT = 5000; /* 连接、读取超时(毫秒) */

	/**
	 * @Description: 下载报表模板, 返回jrxml文本
	 */
	public String postTempFile(String reportId, String templateType, String controlParam, String ip, int port,
			String app, String jsessionid) throws IOException {
		byte[] body = post("tempFile", reportId, templateType, controlParam, ip, port, app, jsessionid);
		return new String(body, StandardCharsets.UTF_8);
	}

	/**
	 * @Description: 下载报表模板及资源文件, 保存为 saveDir + reportId + ".zip"
	 */
	public File postTempZipFile(String reportId, String templateType, String controlParam, String ip, int port,
			String app, String jsessionid, String saveDir) throws IOException {
		byte[] body = post("tempZipFile", reportId, templateType, controlParam, ip, port, app, jsessionid);
		new File(saveDir).mkdirs();
		// saveDir is concatenated, not joined, so it needs a trailing separator: "C:/ws/" and
		// reportId 7 give C:/ws/7.zip, while "C:/ws" gives C:/ws7.zip.
		File zipFile = new File(saveDir + reportId + ".zip");
		Files.write(zipFile.toPath(), body);
		return zipFile;
	}

	/**
	 * @Description: POST表单到 http://ip:port/app/ireport/action, 返回应答内容; 应答不是200时抛出IOException
	 */
	private byte[] post(String action, String reportId, String templateType, String controlParam, String ip, int port,
			String app, String jsessionid) throws IOException {
		URL url = new URL("http://" + ip + ":" + port + "/" + app + "/ireport/" + action);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		conn.setRequestProperty("Cookie", "JSESSIONID=" + jsessionid);
		// Each value is URL-encoded, so an & or = inside controlParam cannot split the form.
		String form = new StringBuilder("reportId=").append(URLEncoder.encode(reportId, "UTF-8"))
										.append("&templateType=").append(URLEncoder.encode(templateType, "UTF-8"))
										.append("&controlParam=").append(URLEncoder.encode(controlParam, "UTF-8")).toString();
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException(url + " 应答: " + conn.getResponseCode());
		}
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// With a non-empty buffer, read never returns 0, so the loop runs until -1 at end of
			// stream.
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			return body.toByteArray();
		}
	}
}
