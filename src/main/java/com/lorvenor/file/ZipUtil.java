/*
 * Extracts every entry of a zip archive under a target directory, keeping each entry's folder path
 * and overwriting files already there.
 */
package com.lorvenor.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * zip文件解压
 * 
 */
public class ZipUtil {

	/**
	 * @Description: 解压zip文件的全部条目到descDir, 保留子目录
	 */
	public static void unZipFiles(File zipFile, String descDir) throws IOException {
		try (ZipFile zip = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(descDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// A file entry such as img/logo.txt may come with no img/ entry before it, so its
				// parents are made here.
				file.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry)) {
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
