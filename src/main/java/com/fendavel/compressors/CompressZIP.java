package com.fendavel.compressors;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes files into a ZIP archive; a folder goes in with all it holds, under its own name.
 */
public class CompressZIP {

	public static void compressFiles(List<File> files, String zipPath) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
		try {
			for (File file : files) {
				add(out, file, file.getName());
			}
		} finally {
			out.close();
		}
	}

	private static void add(ZipOutputStream out, File file, String name) throws IOException {
		if (file.isDirectory()) {
			out.putNextEntry(new ZipEntry(name + "/"));
			out.closeEntry();
			for (File child : file.listFiles()) {
				add(out, child, name + "/" + child.getName());
			}
		} else {
			out.putNextEntry(new ZipEntry(name));
			Files.copy(file.toPath(), out);
			out.closeEntry();
		}
	}
}
