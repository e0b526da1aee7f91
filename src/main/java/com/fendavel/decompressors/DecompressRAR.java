package com.fendavel.decompressors;

import java.io.IOException;

import com.github.junrar.Junrar;
import com.github.junrar.exception.RarException;

/**
 * Extracts a RAR archive into outFolder.
 */
public class DecompressRAR {

	public static void extractArchive(String rar, String outFolder) throws IOException, RarException {
		Junrar.extract(rar, outFolder);
	}
}
