package com.fendavel.decompressors;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.tukaani.xz.XZInputStream;

/**
 * Writes the one file an XZ archive holds to outPath.
 */
public class DecompressXZ {

	public static void descompressXZ(String archive, String outPath) throws IOException {
		XZInputStream in = new XZInputStream(new FileInputStream(archive));
		try {
			Files.copy(in, Paths.get(outPath), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			in.close();
		}
	}
}
