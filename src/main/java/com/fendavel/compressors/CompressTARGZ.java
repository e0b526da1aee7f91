package com.fendavel.compressors;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

/**
 * Writes a file, or a folder with all it holds, into a tar inside gzip.
 */
public class CompressTARGZ {

	public static void compressFile(File source, File target) throws IOException {
		TarArchiveOutputStream out = new TarArchiveOutputStream(
				new GzipCompressorOutputStream(new FileOutputStream(target)));
		out.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
		try {
			add(out, source, source.getName());
		} finally {
			out.close();
		}
	}

	private static void add(TarArchiveOutputStream out, File file, String name) throws IOException {
		out.putArchiveEntry(new TarArchiveEntry(file, name));
		if (file.isDirectory()) {
			out.closeArchiveEntry();
			for (File child : file.listFiles()) {
				add(out, child, name + "/" + child.getName());
			}
		} else {
			Files.copy(file.toPath(), out);
			out.closeArchiveEntry();
		}
	}
}
