package com.fendavel.fileexplorer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/**
 * Copies the clipboard into the target folder, a folder with all it holds, and deletes each source
 * once it is copied when cut is true. An entry with a url is on the server; a non-null targetSMB
 * means the target folder is on the server. done is left to the callers.
 */
public abstract class FileWorkerPaste extends FileWorker {

	protected boolean cutError = false;

	private ArrayList<FileListAdapterEntry> clipboard;
	private FileListAdapterEntry target;
	private SmbFile targetSMB;
	private Boolean cut;
	private UploadDownloadSMB uploadDownload = new UploadDownloadSMB();
	private int absoluteProgress, absoluteMax;

	public FileWorkerPaste(FileActionDialog dialog, ArrayList<FileListAdapterEntry> clipboard,
			FileListAdapterEntry target, SmbFile targetSMB, Boolean cut) {
		super(dialog);
		this.clipboard = new ArrayList<FileListAdapterEntry>(clipboard);
		this.target = target;
		this.targetSMB = targetSMB;
		this.cut = cut;
	}

	@Override
	protected void doInBackGround() throws Exception {
		absoluteMax = clipboard.size();
		for (FileListAdapterEntry entry : clipboard) {
			if (actionCancelled) {
				break;
			}
			String name = entry.file.getName();
			publish(name, 0, 1, "Pasting " + (absoluteProgress + 1) + " of " + absoluteMax, absoluteProgress,
					absoluteMax);
			absoluteProgress++;
			String slash = entry.directory ? "/" : "";
			// A paste into the folder the entry came from leaves it as it is.
			if (entry.url != null) {
				SmbFile source = new SmbFile(entry.url + name + slash, FileDataProvider.auth);
				if (targetSMB != null) {
					SmbFile destination = new SmbFile(targetSMB.getCanonicalPath() + name + slash, FileDataProvider.auth);
					if (destination.getCanonicalPath().equals(source.getCanonicalPath())) {
						continue;
					}
					source.copyTo(destination);
				} else {
					download(source, new File(target.file, name));
				}
				if (cut && !actionCancelled) {
					try {
						source.delete();
					} catch (SmbException e) {
						cutError = true;
					}
				}
			} else {
				if (targetSMB != null) {
					upload(entry.file, targetSMB.getCanonicalPath() + name);
				} else {
					File destination = new File(target.file, name);
					if (destination.getCanonicalPath().equals(entry.file.getCanonicalPath())) {
						continue;
					}
					copy(entry.file, destination);
				}
				if (cut && !actionCancelled && !UnzipActivity.deleteDir(entry.file)) {
					cutError = true;
				}
			}
		}
	}

	private void download(SmbFile source, File destination) throws Exception {
		if (actionCancelled) {
			return;
		}
		if (source.isDirectory()) {
			destination.mkdirs();
			for (SmbFile child : source.listFiles()) {
				download(child, new File(destination, child.getName()));
			}
		} else {
			publish(source.getName(), 0, 1, null, absoluteProgress, absoluteMax);
			uploadDownload.copyFromServer(FileDataProvider.auth, source.getPath(), destination.getPath());
		}
	}

	private void upload(File source, String destination) throws Exception {
		if (actionCancelled) {
			return;
		}
		if (source.isDirectory()) {
			new SmbFile(destination + "/", FileDataProvider.auth).mkdirs();
			for (File child : source.listFiles()) {
				upload(child, destination + "/" + child.getName());
			}
		} else {
			publish(source.getName(), 0, 1, null, absoluteProgress, absoluteMax);
			uploadDownload.copyFromHost(FileDataProvider.auth, destination, source.getPath());
		}
	}

	private void copy(File source, File destination) throws IOException {
		if (actionCancelled) {
			return;
		}
		if (source.isDirectory()) {
			destination.mkdirs();
			for (File child : source.listFiles()) {
				copy(child, new File(destination, child.getName()));
			}
		} else {
			publish(source.getName(), 0, 1, null, absoluteProgress, absoluteMax);
			Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
