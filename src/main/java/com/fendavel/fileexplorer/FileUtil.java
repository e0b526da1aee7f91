package com.fendavel.fileexplorer;

import com.fendavel.decompressors.DecompressZIP;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
				InputStream in = zip.getInputStream(entry);
				try {
					DecompressZIP.extract(in, new File(outFolder, entry.getName()), entry.isDirectory());
				} finally {
					in.close();
				}
			}
		} finally {
			zip.close();
		}
	}
}
