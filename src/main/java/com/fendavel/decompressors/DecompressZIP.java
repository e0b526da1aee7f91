package com.fendavel.decompressors;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a ZIP archive by reading its entries in order.
 */
public class DecompressZIP {

	public static void unZipIt(String zipFile, String outputFolder) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				extract(in, new File(outputFolder, entry.getName()), entry.isDirectory());
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Writes one archive entry: a folder, or a file, with the folders above it.
	 */
	public static void extract(InputStream in, File file, boolean directory) throws IOException {
		if (directory) {
			file.mkdirs();
		} else {
			file.getParentFile().mkdirs();
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
