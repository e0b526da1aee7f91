package com.fendavel.fileexplorer;

import java.io.File;

/**
 * One row of the file list. A null file is the ".." row; SMB rows also carry the server's type,
 * the URL of the folder that holds them and their length.
 */
public class FileListAdapterEntry {

	public File file;
	public boolean selected;
	// The icon chosen for the row; null makes the adapter choose it again.
	public Integer iconResource;
	public boolean directory;
	public int type;
	public String url;
	public long length;

	public FileListAdapterEntry(File file, boolean selected, Integer iconResource, boolean directory) {
		this.file = file;
		this.selected = selected;
		this.iconResource = iconResource;
		this.directory = directory;
	}

	public FileListAdapterEntry(File file, boolean selected, Integer iconResource, int type, boolean directory,
			String url, long length) {
		this(file, selected, iconResource, directory);
		this.type = type;
		this.url = url;
		this.length = length;
	}
}
