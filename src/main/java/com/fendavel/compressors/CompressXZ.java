package com.fendavel.compressors;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

/**
 * Compresses one file into XZ.
 */
public class CompressXZ {

	public static void compressXZ(String source, String target, long length) throws IOException {
		XZOutputStream out = new XZOutputStream(new FileOutputStream(target), new LZMA2Options());
		try {
			Files.copy(Paths.get(source), out);
		} finally {
			out.close();
		}
	}
}
