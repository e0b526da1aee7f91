package com.fendavel.fileexplorer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtil {

	/**
	 * Extracts a ZIP archive through its central directory, where reading the entries in order
	 * fails (a stored entry whose sizes follow its data, for one).
	 */
	public static void getZipFiles(String zipFile, String outFolder) throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(outFolder, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					InputStream in = zip.getInputStream(entry);
					try {
						Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					} finally {
						in.close();
					}
				}
			}
		} finally {
			zip.close();
		}
	}
}
