package com.fendavel.fileexplorer;

import java.io.File;
import java.util.Comparator;

/**
 * Folders first, then names regardless of case.
 */
public class FileComparator implements Comparator<File> {

	public int compare(File a, File b) {
		if (a.isDirectory() != b.isDirectory()) {
			return a.isDirectory() ? -1 : 1;
		}
		return a.getName().compareToIgnoreCase(b.getName());
	}
}
