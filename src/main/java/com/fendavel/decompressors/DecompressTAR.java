package com.fendavel.decompressors;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * Extracts a tar archive, plain or inside gzip or bzip2 as its ending tells.
 */
public class DecompressTAR {

	private String archive;
	private File outFolder;

	public DecompressTAR(String archive, File outFolder) {
		this.archive = archive;
		this.outFolder = outFolder;
	}

	public void untar() throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(archive));
		if (archive.endsWith("gz") || archive.endsWith("gzip")) {
			in = new GzipCompressorInputStream(in);
		} else if (archive.endsWith("bz2") || archive.endsWith("bzip2")) {
			in = new BZip2CompressorInputStream(in);
		}
		TarArchiveInputStream tar = new TarArchiveInputStream(in);
		try {
			TarArchiveEntry entry;
			while ((entry = tar.getNextEntry()) != null) {
				DecompressZIP.extract(tar, new File(outFolder, entry.getName()), entry.isDirectory());
			}
		} finally {
			tar.close();
		}
	}
}
