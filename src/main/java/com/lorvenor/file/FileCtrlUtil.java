/*
 * Saves, reads and recursively deletes files, encoding and decoding text as UTF-8.
 */
package com.lorvenor.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * 文本文件读写(UTF-8)
 * 
 */
public class FileCtrlUtil {

	/**
	 * @Description: 保存文本文件, 目录不存在时创建, 覆盖旧文件
	 */
	public boolean saveFile(String dirPath, String fileName, String content) {
		try {
			File dir = new File(dirPath);
			// The mkdirs result is ignored; if the directory cannot be made, Files.write throws
			// and the method returns false.
			dir.mkdirs();
			Files.write(new File(dir, fileName).toPath(), content.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * @Description: 删除文件或目录, 目录连同其下的全部文件和子目录(不跟随链接)
	 */
	public void deleteFile(File file) throws IOException {
		try (Stream<Path> walk = Files.walk(file.toPath())) {
			// Reverse order puts a/b/c before a/b, so each directory is emptied before its own
			// delete is tried.
			walk.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}

	/**
	 * @Description: 读取文件全部文本, 原样返回
	 */
	public String readFile(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
