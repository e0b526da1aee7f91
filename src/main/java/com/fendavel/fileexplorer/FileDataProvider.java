/*
 * Backs the explorer screen's file list. It keeps the entries for the current local folder, SMB
 * location or search result, the adapter that draws them, and the flags the UI reads. The
 * navigation methods (navigateTo, up, smb, searchSMB, search) clear and refill the shared list,
 * then notify the adapter. The adapter's observer runs updateProperties, which recounts the
 * selection and resets the rename, write, paste and delete flags. Delete, compress and paste
 * return FileWorker objects for the caller to execute, and paste consumes the clipboard that copy
 * and cut fill. Mode lives in FileExplorer statics (modeSMB, search), so these must be right
 * before any navigation call.
 */
package com.fendavel.fileexplorer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fendavel.compressors.CompressTARGZ;
import com.fendavel.compressors.CompressXZ;
import com.fendavel.compressors.CompressZIP;
import com.fendavel.fileexplorer.gallery.ImageViewer;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class FileDataProvider {

	/**
	 * Format codes serve two purposes: they select the branch in compress's switch, and they are
	 * sent as the "file_unzip_type" extra to UnzipActivity. Both uses share these values, so
	 * changing one changes both.
	 */
	private final static int ZIP = 0;
	private final static int TAR = 1;
	private final static int XZ = 2;
	private final static int RAR = 3;

	/**
	 * Local folder used when not in SMB mode. It is the target of local paste, rename and mkdir,
	 * and refresh and up re-list it after a search.
	 */
	public FileListAdapterEntry currentDirectory;

	/**
	 * Recomputed by updateProperties on every adapter notification. Until the list has been
	 * notified they still describe the previous contents, and createDirectory and rename throw
	 * when the matching flag is false.
	 */
	public boolean canRename;
	public boolean canWrite;
	public boolean canPaste;
	public boolean canDelete;
	/**
	 * Number of selected entries. selectedFile keeps the selected file only when this count is
	 * exactly 1; otherwise it is null.
	 */
	public int selectedFiles;
	public File selectedFile;
	/**
	 * Current SMB location. It stays null until smb or searchSMB assigns it, so the SMB branches
	 * of up, refresh, navigateTo and updateProperties need one of those to have run first.
	 */
	public SmbFile currentDirectorySMB = null;
	/**
	 * Static credentials used for SmbFile objects built with auth. The constructor sets them from
	 * FileExplorer's stored values, and each login dialog replaces them.
	 */
	public static NtlmPasswordAuthentication auth = null;

	private Comparator<File> comparator;
	private Activity context;
	private ArrayList<FileListAdapterEntry> list;
	private FileListAdapter listAdapter;

	/**
	 * A Boolean so it has three states: null means no copy or cut is pending, true means cut and
	 * false means copy. The value is handed to FileWorkerPaste as the move flag.
	 */
	private Boolean cut;
	/**
	 * Holds the selected entries themselves, taken when copy or cut runs. Later changes to those
	 * entries' flags are therefore visible through the clipboard.
	 */
	private ArrayList<FileListAdapterEntry> listClipBoard;

	/**
	 * Starts at the filesystem root with an empty list; nothing is listed until a navigate call.
	 * The row layout is chosen from FileExplorer.fileExplorer_grid once, here, so a later change
	 * to that setting only takes effect in a new provider.
	 */
	public FileDataProvider(Activity context) {
		this.context = context;

		currentDirectory = new FileListAdapterEntry(new File("/"), false, null, true);

		canRename = false;
		canWrite = false;
		canPaste = false;
		canDelete = false;
		selectedFiles = 0;
		selectedFile = null;

		comparator = new FileComparator();
		list = new ArrayList<FileListAdapterEntry>();

		if (FileExplorer.fileExplorer_grid) {
			this.listAdapter = new FileListAdapter(this.context, R.layout.main_fileexplorer_row_vertical, this.list);
		} else {
			this.listAdapter = new FileListAdapter(this.context, R.layout.main_fileexplorer_row, this.list);
		}

		cut = null;
		listClipBoard = new ArrayList<FileListAdapterEntry>();

		// Each notifyDataSetChanged anywhere in this class runs updateProperties. This is the
		// single path by which the permission flags and selection count follow the list.
		listAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				updateProperties();
			}
		});
		// Built from FileExplorer's domain, username and password as they are at construction
		// time.
		auth = new NtlmPasswordAuthentication(FileExplorer.domain, FileExplorer.username, FileExplorer.password);
	}

	public ArrayList<FileListAdapterEntry> getList() {
		return this.list;
	}

	public FileListAdapter getAdapter() {
		return this.listAdapter;
	}

	public void root() {
		this.navigateTo(new FileListAdapterEntry(new File("/"), false, null, true));
	}

	/**
	 * Returns -1 only in local mode at a folder with no parent (the root), otherwise 0. In SMB
	 * mode it rebuilds the parent URL by hand. It sets currentDirectorySMB to the grandparent and
	 * navigates to an entry named after the parent, because navigateTo appends that name plus "/"
	 * to currentDirectorySMB. At the network root it falls back to searchSMB, or leaves SMB mode
	 * for local "/".
	 */
	public int up() {

		int retVal = 0;

		// The flag is cleared before navigating, so currentDirectory is listed as a normal folder
		// and a later up goes to its parent.
		if (FileExplorer.search) {
			FileExplorer.search = false;
			this.navigateTo(currentDirectory);
		} else if (FileExplorer.modeSMB) {

			if (this.currentDirectorySMB.getParent().equals("smb://")) {
				FileExplorer.modeSMB = false;
				this.navigateTo(new FileListAdapterEntry(new File("/"), false, null, true));
			} else {
				try {
					SmbFile updirectory = new SmbFile(this.currentDirectorySMB.getParent());
					if (updirectory.getCanonicalPath().equals("smb://")) {
						this.searchSMB();
					} else {
						String name = updirectory.getName();
						this.currentDirectorySMB = new SmbFile(updirectory.getParent());
						this.navigateTo(new FileListAdapterEntry(new File(name), false, null, true));
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}

		} else {
			if (this.currentDirectory.file.getParentFile() != null) {
				this.navigateTo(new FileListAdapterEntry(this.currentDirectory.file.getParentFile(), false, null, true));
			} else {
				retVal = -1;
			}
		}
		return retVal;
	}

	/**
	 * SMB mode re-lists by URL through smb, which keeps modeSMB on; local mode re-lists
	 * currentDirectory. Both paths notify the adapter, so the flags are recomputed before the
	 * panel refresh.
	 */
	public void refresh() {
		if (FileExplorer.modeSMB) {
			this.smb(this.currentDirectorySMB.getCanonicalPath());
		} else {
			this.navigateTo(currentDirectory);
		}
		((FileExplorer) context).refreshPanel();
	}

	/**
	 * Toggles one entry's selection. Entries with a null file are the up rows that the listing
	 * methods add, and they can't be selected. Notifying the adapter updates selectedFiles and the
	 * can-flags.
	 */
	public void selectFile(int position) {
		FileListAdapterEntry entry = listAdapter.getItem(position);
		if (entry.file != null) {
			entry.iconResource = null;
			entry.selected = !entry.selected;
			this.listAdapter.notifyDataSetChanged();
		}
	}

	public void selectAll() {
		this.setSelect(true);
	}

	public void selectNone() {
		this.setSelect(false);
	}

	/**
	 * Applies one selection state to every entry except the up row. iconResource is reset together
	 * with the selection here, as in selectFile and dialogCopySDcard.
	 */
	private void setSelect(boolean selected) {
		for (FileListAdapterEntry entry : list) {
			if (entry.file != null) {
				entry.iconResource = null;
				entry.selected = selected;
			}
		}
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Creates one level under the current location. In SMB mode the URL is the current directory's
	 * string plus name plus "/", which relies on that URL ending in "/". SMB failures show a toast
	 * instead of being thrown, and only the permission check throws.
	 */
	public void createDirectory(String directoryName) throws IOException {
		if (!this.canWrite) {
			throw new IOException("Permission denied!");
		}

		if (FileExplorer.modeSMB) {
			try {
				String file = this.currentDirectorySMB + directoryName + "/";
				SmbFile filedirectory = new SmbFile(file, auth);
				filedirectory.mkdirs();
			} catch (SmbException e) {
				Toast toast = Toast.makeText(this.context, this.context.getString(R.string.error),
						Toast.LENGTH_SHORT);
				toast.show();
				e.printStackTrace();
			}
		} else {
			File newFile = new File(this.currentDirectory.file.getAbsolutePath() + "/" + directoryName);
			newFile.mkdir();
		}
	}

	/**
	 * Needs canRename and exactly one selection, since updateProperties sets selectedFile only for
	 * a single selection. In SMB mode both source and target are built under currentDirectorySMB
	 * with a trailing "/". Locally the target is placed in currentDirectory under the new name.
	 */
	public void rename(String newName) throws Exception {
		if (!this.canRename) {
			throw new IOException("Can't rename!");
		}
		if (this.selectedFile == null) {
			throw new Exception("You have to select ONE file");
		}

		if (FileExplorer.modeSMB) {
			try {
				String file = this.currentDirectorySMB + this.selectedFile.getName() + "/";
				String filerename = this.currentDirectorySMB + newName + "/";
				SmbFile rename = new SmbFile(file, auth);
				rename.renameTo(new SmbFile(filerename, auth));
			} catch (SmbException e) {
				Toast toast = Toast.makeText(this.context, this.context.getString(R.string.error),
						Toast.LENGTH_SHORT);
				toast.show();
				e.printStackTrace();
			}
		} else {
			this.selectedFile.renameTo(new File(this.currentDirectory.file.getAbsolutePath() + "/" + newName));
		}
	}

	/**
	 * Returns null when canDelete is false, so callers must check before executing. The worker's
	 * done callback runs on completion or error, shows a toast for an exception and then re-lists
	 * the folder.
	 */
	public FileWorker delete(FileActionDialog progressDialog) {
		FileWorker ret = null;
		if (this.canDelete) {
			ret = new FileWorker(progressDialog) {

				@Override
				protected void done(Exception exception) {
					if (exception != null) {
						exception.printStackTrace();
						Toast toast = Toast.makeText(FileDataProvider.this.context, "Error when deleting",
								Toast.LENGTH_SHORT);
						toast.show();
					}
					refresh();
					((FileExplorer) FileDataProvider.this.context).refreshPanel();
				}

				@Override
				protected void doInBackGround() throws Exception {
					// The outer progress counts selected entries and the inner progress counts the
					// files gathered for the current entry. Example: two selected, the first
					// holding 3 files, shows "Deleting selected 1 of 2" and then inner steps 1/3
					// to 3/3.
					int absoluteProgress = 0;
					int absoluteMax = selectedFiles;
					int partialProgress;
					int partialMax;
					ArrayList<File> toDeleteCollection = new ArrayList<File>();
					for (FileListAdapterEntry entry : list) {
						if (actionCancelled) {
							break;
						}
						if (entry.selected) {
							toDeleteCollection.clear();
							publish("Caching files", 0, 1,
									"Deleting selected " + (absoluteProgress + 1) + " of " + absoluteMax,
									absoluteProgress, absoluteMax);
							absoluteProgress++;
							// gather lists descendants before their folder, so local deletion
							// empties each directory before deleting it. For a folder d holding
							// a.txt the order is d/a.txt, then d.
							gather(entry.file, toDeleteCollection, this);
							partialProgress = 0;
							partialMax = toDeleteCollection.size();
							// SMB entries are removed by their URL (the listing URL plus name plus
							// "/") in one SmbFile.delete call, and the per-file loop is skipped.
							if (FileExplorer.modeSMB) {
								SmbFile file = new SmbFile(entry.url + entry.file.getName() + "/", auth);
								file.delete();
							} else {
								for (File deleteFile : toDeleteCollection) {
									if (actionCancelled) {
										break;
									}
									publish("Deleting " + deleteFile.getName(), ++partialProgress, partialMax, null,
											absoluteProgress, absoluteMax);
									deleteFile.delete();
								}
							}
						}
					}
				}
			};
		}
		return ret;
	}

	/**
	 * Returns null when the current folder is not writable. Each selected entry is compressed on
	 * its own and written beside itself, in the format chosen by type; the existing comment gives
	 * the output names.
	 */
	public FileWorker compress(FileActionDialog progressDialog, final int type) {
		FileWorker ret = null;
		if (this.canWrite) {
			ret = new FileWorker(progressDialog) {

				@Override
				protected void done(Exception exception) {
					if (exception != null) {
						exception.printStackTrace();
						Toast toast = Toast.makeText(FileDataProvider.this.context, "Error when zipping",
								Toast.LENGTH_SHORT);
						toast.show();
					}
					refresh();
				}

				@Override
				protected void doInBackGround() throws Exception {
					int absoluteProgress = 0;
					int absoluteMax = selectedFiles;
					ArrayList<File> toCompressCollection = new ArrayList<File>();
					for (FileListAdapterEntry entry : list) {
						if (actionCancelled) {
							break;
						}
						if (entry.selected) {
							toCompressCollection.clear();
							publish("Caching files", 0, 1,
									"Zipping selected " + (absoluteProgress + 1) + " of " + absoluteMax, absoluteProgress,
									absoluteMax);
							absoluteProgress++;
							gather(entry.file, toCompressCollection, this);
							System.out.println(listClipBoard.isEmpty());
							switch (type) {
							case ZIP:
								List<File> listFiles = new ArrayList<File>();
								listFiles.add(entry.file);
								// The regex drops the last extension of the file name, so
								// /d/a.txt becomes /d/a.zip, and the TAR branch makes /d/a.tar.gz.
								// The XZ branch appends instead, giving /d/a.txt.xz. RAR writes
								// nothing.
								CompressZIP.compressFiles(listFiles, entry.file.toString().replaceFirst("[.][^./]+$", "") + ".zip");
								break;
							case TAR:
								CompressTARGZ.compressFile(entry.file,
										new File(entry.file.toString().replaceFirst("[.][^./]+$", "") + ".tar.gz"));
								break;
							case XZ:
								CompressXZ.compressXZ(entry.file.toString(), entry.file.toString() + ".xz",
										entry.file.length());
								break;
							case RAR:
								break;
							}
						}
					}
				}
			};
		}
		return ret;
	}

	/**
	 * Collects source and everything below it depth-first, adding each directory after its
	 * children. After the worker is cancelled nothing more is added and no deeper folders are
	 * visited.
	 */
	private void gather(File source, ArrayList<File> cached, FileWorker worker) {
		if (!worker.actionCancelled) {
			if (source.isDirectory()) {
				for (File child : source.listFiles()) {
					gather(child, cached, worker);
				}
			}
			cached.add(source);
		}
	}

	public void cut() {
		this.copy(true);
	}

	public void copy() {
		this.copy(false);
	}

	/**
	 * The clipboard is emptied and cut reset first. With no selection, a copy or cut therefore
	 * leaves nothing to paste. Otherwise the selected entries are taken and the adapter notified,
	 * so updateProperties can set canPaste when the folder is writable.
	 */
	private void copy(boolean isCut) {
		this.cut = null;
		listClipBoard.clear();
		if (this.selectedFiles > 0) {
			this.cut = isCut;
			for (FileListAdapterEntry entry : list) {
				if (entry.selected) {
					listClipBoard.add(entry);
				}
			}
			listAdapter.notifyDataSetChanged();
		} else {
			return;
		}
	}

	/**
	 * Builds one of three paste workers, which differ only in target. copySDcard copies (never
	 * moves) into /sdcard/ and is used for SMB downloads; SMB mode passes currentDirectorySMB as
	 * the remote target; local mode passes null. Returns null when neither copySDcard nor canPaste
	 * holds.
	 */
	public FileWorker paste(FileActionDialog progressDialog, boolean copySDcard) {
		FileWorker ret = null;
		if (copySDcard) {
			FileListAdapterEntry sdcard = new FileListAdapterEntry(new File("/sdcard/"), false, null, true);
			ret = new FileWorkerPaste(progressDialog, listClipBoard, sdcard, null, false) {

				@Override
				protected void done(Exception exception) {
					// Error, cancellation and partial cut failure are reported separately, so one
					// run can show several toasts before the refresh.
					if (exception != null) {
						exception.printStackTrace();
						Toast toast = Toast.makeText(FileDataProvider.this.context, "Error when pasting",
								Toast.LENGTH_SHORT);
						toast.show();
					}
					if (actionCancelled) {
						Toast toast = Toast.makeText(FileDataProvider.this.context, "Pasting cancelled by user",
								Toast.LENGTH_SHORT);
						toast.show();
					}
					if (cutError) {
						Toast toast = Toast.makeText(FileDataProvider.this.context,
								"Not every cut file could be deleted", Toast.LENGTH_SHORT);
						toast.show();
					}
					refresh();
				}
			};
		} else if (this.canPaste) {
			if (FileExplorer.modeSMB) {
				ret = new FileWorkerPaste(progressDialog, listClipBoard, currentDirectory, currentDirectorySMB,
						this.cut) {
					@Override
					protected void done(Exception exception) {
						if (exception != null) {
							exception.printStackTrace();
							Toast toast = Toast.makeText(FileDataProvider.this.context, "Error when pasting",
									Toast.LENGTH_SHORT);
							toast.show();
						}
						if (actionCancelled) {
							Toast toast = Toast.makeText(FileDataProvider.this.context, "Pasting cancelled by user",
									Toast.LENGTH_SHORT);
							toast.show();
						}
						if (cutError) {
							Toast toast = Toast.makeText(FileDataProvider.this.context,
									"Not every cut file could be deleted", Toast.LENGTH_SHORT);
							toast.show();
						}
						refresh();
					}
				};
			} else {
				ret = new FileWorkerPaste(progressDialog, listClipBoard, currentDirectory, null, this.cut) {
					@Override
					protected void done(Exception exception) {
						if (exception != null) {
							exception.printStackTrace();
							Toast toast = Toast.makeText(FileDataProvider.this.context, "Error when pasting",
									Toast.LENGTH_SHORT);
							toast.show();
						}
						if (actionCancelled) {
							Toast toast = Toast.makeText(FileDataProvider.this.context, "Pasting cancelled by user",
									Toast.LENGTH_SHORT);
							toast.show();
						}
						if (cutError) {
							Toast toast = Toast.makeText(FileDataProvider.this.context,
									"Not every cut file could be deleted", Toast.LENGTH_SHORT);
							toast.show();
						}
						refresh();
					}
				};
			}
		}
		return ret;
	}

	/**
	 * Exceptions from opening are printed and swallowed. The finally block still notifies the
	 * adapter, so the flags are recomputed even when opening fails.
	 */
	public void navigateTo(int position) {
		try {
			this.navigateTo(this.listAdapter.getItem(position));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Recomputes all flags from scratch: reset first, then scan the selected entries. canWrite
	 * comes from the current folder, and canPaste needs a non-empty clipboard as well as canWrite.
	 */
	private void updateProperties() {

		if (FileExplorer.modeSMB) {

			this.canRename = false;
			try {
				this.canWrite = this.currentDirectorySMB.canWrite();
			} catch (SmbException e) {
				this.canWrite = false;
				e.printStackTrace();
			}
			this.canPaste = false;
			this.canDelete = false;
			this.selectedFiles = 0;
			this.selectedFile = null;

			// Each selected entry is checked on the server. canRename turns true when any of them
			// is writable, and is then cleared below unless exactly one is selected. canDelete is
			// overwritten on each pass.
			for (FileListAdapterEntry entry : this.list) {
				if (entry.selected) {
					selectedFiles++;
					this.selectedFile = entry.file;
					try {
						if (new SmbFile(this.currentDirectorySMB.getCanonicalPath() + entry.file.getName() + "/", auth)
								.canWrite()) {
							this.canDelete = true;
							this.canRename = true;
						} else {
							this.canDelete = false;
						}
					} catch (SmbException e) {
						this.canDelete = false;
						e.printStackTrace();
					} catch (MalformedURLException e) {
						this.canDelete = false;
						e.printStackTrace();
					}
				}
			}

			if (this.selectedFiles != 1) {
				this.selectedFile = null;
				this.canRename = false;
			}
			if (this.listClipBoard.size() > 0 && this.canWrite) {
				this.canPaste = true;
			}
		} else {

			this.canRename = false;
			this.canWrite = this.currentDirectory.file.canWrite();
			this.canPaste = false;
			this.canDelete = false;
			this.selectedFiles = 0;
			this.selectedFile = null;

			// canDelete is overwritten by each selected entry, so its final value reflects the
			// last selected entry in list order.
			for (FileListAdapterEntry entry : this.list) {
				if (entry.selected) {
					selectedFiles++;
					this.selectedFile = entry.file;
					if (selectedFile.canWrite()) {
						this.canDelete = true;
					} else {
						this.canDelete = false;
					}
				}
			}
			if (this.selectedFiles != 1) {
				this.selectedFile = null;
			} else {
				if (selectedFile.canWrite()) {
					this.canRename = true;
				}
			}
			if (this.listClipBoard.size() > 0 && this.canWrite) {
				this.canPaste = true;
			}
		}
	}

	/**
	 * An entry with a null file is the up row and goes to up(). Directories are listed. The
	 * directory flag is checked as well as isDirectory because SMB entries wrap a bare name that
	 * does not exist locally. Any other entry is opened or, in SMB mode, offered for download.
	 */
	public void navigateTo(FileListAdapterEntry file) {
		File f = file.file;

		if (f == null) {
			this.up();
		} else if (f.isDirectory() || file.directory) {
			if (FileExplorer.modeSMB) {

				String url;
				if (this.currentDirectorySMB.getCanonicalPath().equals("smb://")) {
					url = "smb://" + f.getName() + "/";
				} else {
					url = this.currentDirectorySMB.getCanonicalPath() + f.getName() + "/";
				}
				((TextView) this.context.findViewById(R.id.textPath)).setText(url);
				this.list.clear();
				this.list.add(getFileListAdapterEntryForFile(null));
				this.listAdapter.notifyDataSetChanged();
				this.smb(url);
			} else {
				// The folder is also stored in FileExplorer's static field, so the activity sees
				// the same location.
				FileExplorer.currentDirectory = file;

				this.list.clear();
				this.currentDirectory = file;

				String path = this.currentDirectory.file.getAbsolutePath();
				// A trailing slash is added to the displayed path unless it is the root: "/sdcard"
				// shows as "/sdcard/", and "/" stays "/".
				if (path.length() > 1) {
					path += "/";
				}
				((TextView) this.context.findViewById(R.id.textPath)).setText(path);

				// The root gets no up row, because up() there has no parent to go to and returns
				// -1.
				if (!f.getAbsolutePath().equals("/")) {
					this.list.add(getFileListAdapterEntryForFile(null));
				}

				File[] files = f.listFiles();
				// A folder that can't be read, or is gone, lists as empty.
				if (files == null) {
					files = new File[0];
				}
				// Ordered by FileComparator before the entries are built, so the list order is the
				// comparator's order.
				Arrays.sort(files, comparator);
				for (int it = 0, length = files.length; it < length; it++) {
					this.list.add(getFileListAdapterEntryForFile(files[it], files[it].isDirectory()));
				}
				this.listAdapter.notifyDataSetChanged();
			}
		} else {
			// Remote files are not opened in place; the user is offered a copy to /sdcard instead.
			if (FileExplorer.modeSMB) {
				this.dialogCopySDcard(file);
			} else {
				try {
					// Branches are tested in order on the lower-cased name, and the first match
					// wins. A name matching two ending arrays takes the earlier branch, and one
					// matching none falls through to the generic viewer.
					String fileName = f.getName();
					// Pick the viewer by file ending
					if (checkEndsWithInStringArray(fileName,
							this.context.getResources().getStringArray(R.array.fileEndingApk))) {

						Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
						this.context.startActivity(intent);

					} else if (checkEndsWithInStringArray(fileName,
							this.context.getResources().getStringArray(R.array.fileEndingAudio))) {

						Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(f), "audio/*");
						this.context.startActivity(intent);

					} else if (checkEndsWithInStringArray(fileName,
							this.context.getResources().getStringArray(R.array.fileEndingMedia))
							|| checkEndsWithInStringArray(fileName,
									this.context.getResources().getStringArray(R.array.fileEndingMediaWebm))) {

						Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(f), "video/*");
						this.context.startActivity(intent);

					} else if (checkEndsWithInStringArray(fileName,
							this.context.getResources().getStringArray(R.array.fileEndingImage))) {

						// Uses the in-app viewer only when the size in KiB (rounded down) is at
						// most the configured limit and the device runs Honeycomb or later.
						// Example: a 3 MB file counts as 3072.
						if (((f.length() / 1024) <= FileExplorer.maximun_size_image_viewer)
								&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							Intent imageIntent = new Intent(this.context, ImageViewer.class);
							imageIntent.setData(Uri.fromFile(f));
							this.context.startActivity(imageIntent);
						} else {
							Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(f), "image/*");
							this.context.startActivity(intent);
						}

					} else if (checkEndsWithInStringArray(fileName,
							this.context.getResources().getStringArray(R.array.fileEndingTxt))
							|| checkEndsWithInStringArray(fileName,
									this.context.getResources().getStringArray(R.array.fileEndingWebText))) {

						Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(f), "application/*");
						this.context.startActivity(intent);

					} else if (checkEndsWithInStringArray(fileName,
							this.context.getResources().getStringArray(R.array.fileEndingPackageZip))) {

						// Archives are opened in UnzipActivity with the file path and the format
						// code, whose values match the constants at the top.
						Intent intent = new Intent(this.context, UnzipActivity.class);
						intent.putExtra("file_unzip", f.toString());
						intent.putExtra("file_unzip_type", ZIP);
						this.context.startActivity(intent);

					} else if (checkEndsWithInStringArray(fileName,
							this.context.getResources().getStringArray(R.array.fileEndingPackageTar))) {

						Intent intent = new Intent(this.context, UnzipActivity.class);
						intent.putExtra("file_unzip", f.toString());
						intent.putExtra("file_unzip_type", TAR);
						this.context.startActivity(intent);

					} else if (checkEndsWithInStringArray(fileName,
							this.context.getResources().getStringArray(R.array.fileEndingPackageXZ))) {

						Intent intent = new Intent(this.context, UnzipActivity.class);
						intent.putExtra("file_unzip", f.toString());
						intent.putExtra("file_unzip_type", XZ);
						this.context.startActivity(intent);

					} else if (checkEndsWithInStringArray(fileName,
							this.context.getResources().getStringArray(R.array.fileEndingPackageRAR))) {

						Intent intent = new Intent(this.context, UnzipActivity.class);
						intent.putExtra("file_unzip", f.toString());
						intent.putExtra("file_unzip_type", RAR);
						this.context.startActivity(intent);

					} else {

						Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(f), "application/*");
						this.context.startActivity(intent);

					}

				} catch (ActivityNotFoundException anfe) {
					// Only a missing viewer app is caught here; any other exception goes to the
					// caller, and navigateTo(int) catches it.
					Toast toast = Toast.makeText(this.context, this.context.getString(R.string.error), Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}

	}

	/**
	 * Makes the tapped entry the only selection, and notifies so selectedFiles becomes 1 before
	 * the dialog opens. The positive button reads the count when it is clicked.
	 */
	public void dialogCopySDcard(final FileListAdapterEntry file) {
		this.selectNone();
		file.iconResource = null;
		file.selected = !file.selected;
		listAdapter.notifyDataSetChanged();

		AlertDialog.Builder alert = new AlertDialog.Builder(this.context)
				.setTitle(this.context.getString(R.string.copy_tittle)).setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(this.context.getString(R.string.copy_summary))
				.setPositiveButton(this.context.getString(R.string.copy), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (FileDataProvider.this.selectedFiles > 0) {
							// The tapped entry replaces the clipboard as a copy.
							FileDataProvider.this.copy();
						}
						copySDcard();
					}
				}).setNegativeButton(this.context.getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});
		alert.show();
	}

	/**
	 * paste with copySDcard true always returns a worker, so execute is never called on null here.
	 */
	private void copySDcard() {
		final FileActionDialog dialogPaste = new FileActionDialog(this.context,
				this.context.getString(R.string.paste_title));
		this.paste(dialogPaste, true).execute();
	}

	/**
	 * Lists an SMB URL: it turns SMB mode on, shows the URL and rebuilds the list as an up row
	 * plus one entry per child. Each child stores url so later code can rebuild its full path. A
	 * child that fails to read is skipped, and the list is notified in every case, so after an
	 * error only the up row remains.
	 */
	public void smb(String url) {
		FileExplorer.modeSMB = true;

		((TextView) this.context.findViewById(R.id.textPath)).setText(url);

		this.list.clear();
		this.list.add(getFileListAdapterEntryForFile(null));

		try {
			this.currentDirectorySMB = new SmbFile(url, auth);

			FileExplorer.currentDirectorySMB = this.currentDirectorySMB;

			SmbFile[] entries = this.currentDirectorySMB.listFiles();

			for (int i = 0; i < entries.length; i++) {
				try {
					this.list.add(getFileListAdapterEntryForFile(new File(entries[i].getName()), entries[i].getType(),
							entries[i].isDirectory(), url, entries[i].length()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (SmbException e) {
			// A logon failure opens the credentials dialog, which calls smb again with the same
			// URL. Repeated failures therefore loop through the dialog until the user cancels.
			if (e.getNtStatus() == SmbException.NT_STATUS_LOGON_FAILURE) {
				Toast toast = Toast.makeText(this.context, this.context.getString(R.string.error_authentication),
						Toast.LENGTH_SHORT);
				toast.show();
				this.launchAuthenticationDialog(url);
			} else {
				Toast toast = Toast.makeText(this.context, this.context.getString(R.string.error), Toast.LENGTH_SHORT);
				toast.show();
			}
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		this.listAdapter.notifyDataSetChanged();
	}

	/**
	 * Asks for a username and password for one URL. The new credentials have a null domain and
	 * replace the static auth. When "remember" is checked they are stored in default preferences
	 * under username_smb and password_smb, which the host dialog reads back.
	 */
	public void launchAuthenticationDialog(final String url) {

		LayoutInflater inflater = this.context.getLayoutInflater();
		View view = inflater.inflate(R.layout.main_authentication,
				(ViewGroup) this.context.findViewById(R.id.authentication));

		final EditText username = (EditText) view.findViewById(R.id.Username);

		final EditText password = (EditText) view.findViewById(R.id.Password);

		CheckBox showPassword = (CheckBox) view.findViewById(R.id.ShowPasswordBox);
		showPassword.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// show password
					password.setInputType(InputType.TYPE_CLASS_TEXT);
				} else {
					// hide password
					password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
		final CheckBox remeberLogin = (CheckBox) view.findViewById(R.id.RememberLoginBox);

		AlertDialog.Builder alert = new AlertDialog.Builder(this.context)
				.setTitle(this.context.getString(R.string.authentication)).setView(view).setIcon(R.drawable.smb)
				.setNegativeButton(this.context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).setPositiveButton(this.context.getString(R.string.login), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						auth = new NtlmPasswordAuthentication(null, username.getText().toString(),
								password.getText().toString());
						if (remeberLogin.isChecked()) {
							SharedPreferences prefs = PreferenceManager
									.getDefaultSharedPreferences(FileDataProvider.this.context);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("password_smb", password.getText().toString());
							editor.putString("username_smb", username.getText().toString());
							editor.commit();
						}

						FileDataProvider.this.smb(url);

					}
				});
		alert.show();
	}

	public void launchAuthenticationHostDialog() {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

		LayoutInflater inflater = this.context.getLayoutInflater();
		View view = inflater.inflate(R.layout.main_authentication_server,
				(ViewGroup) this.context.findViewById(R.id.authentication));

		final EditText host = (EditText) view.findViewById(R.id.Host);
		String host_name = prefs.getString("host_smb", "");
		// An empty stored string counts as unset and leaves the field blank.
		if (!host_name.equals("")) {
			host.setText(host_name);
		}

		final EditText username = (EditText) view.findViewById(R.id.Username);
		String username_name = prefs.getString("username_smb", "");
		if (!username_name.equals("")) {
			username.setText(username_name);
		}

		final EditText password = (EditText) view.findViewById(R.id.Password);
		String password_name = prefs.getString("password_smb", "");
		if (!password_name.equals("")) {
			password.setText(password_name);
		}

		final EditText domain = (EditText) view.findViewById(R.id.Domain);
		String domain_name = prefs.getString("domain_smb", "");
		if (!domain_name.equals("")) {
			domain.setText(domain_name);
		}
		domain.setVisibility(View.GONE);

		CheckBox showPassword = (CheckBox) view.findViewById(R.id.ShowPasswordBox);
		showPassword.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// show password
					password.setInputType(InputType.TYPE_CLASS_TEXT);
				} else {
					// hide password
					password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});

		final CheckBox showOptions = (CheckBox) view.findViewById(R.id.ShowOptionsBox);
		showOptions.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					domain.setVisibility(View.VISIBLE);
				} else {
					domain.setVisibility(View.GONE);
				}
			}
		});

		final CheckBox remeberLogin = (CheckBox) view.findViewById(R.id.RememberLoginBox);

		AlertDialog.Builder alert = new AlertDialog.Builder(this.context)
				.setTitle(this.context.getString(R.string.authentication)).setView(view).setIcon(R.drawable.smb)
				.setNegativeButton(this.context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).setPositiveButton(this.context.getString(R.string.login), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						if (showOptions.isChecked()) {
							auth = new NtlmPasswordAuthentication(domain.getText().toString(),
									username.getText().toString(), password.getText().toString());
						} else {
							auth = new NtlmPasswordAuthentication(null, username.getText().toString(),
									password.getText().toString());
						}

						String host_name = host.getText().toString();
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(FileDataProvider.this.context);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("host_smb", host_name);
						if (remeberLogin.isChecked()) {
							editor.putString("password_smb", password.getText().toString());
							editor.putString("username_smb", username.getText().toString());
							editor.putString("domain_smb", domain.getText().toString());
						}
						editor.commit();
						if (!host_name.equals("")) {
							FileDataProvider.this.smb("smb://" + host.getText().toString() + "/");
						} else {
							FileDataProvider.this.smb("smb://");
						}
					}
				});
		alert.show();
	}

	/**
	 * Shows a caller-supplied result set in place of a folder. The search flag makes up() return
	 * to currentDirectory, and the path bar shows the search text. Results are sorted like folder
	 * listings and always get an up row.
	 */
	public void search(File[] files, String text) {
		FileExplorer.search = true;

		this.list.clear();

		((TextView) this.context.findViewById(R.id.textPath)).setText(text);
		this.list.add(getFileListAdapterEntryForFile(null));

		Arrays.sort(files, comparator);
		for (int it = 0, length = files.length; it < length; it++) {
			this.list.add(getFileListAdapterEntryForFile(files[it], files[it].isDirectory()));
		}
		this.listAdapter.notifyDataSetChanged();

	}

	public void searchSMB() {
		FileExplorer.modeSMB = true;
		this.list.clear();
		this.list.add(getFileListAdapterEntryForFile(null));

		String url = "smb://";
		((TextView) this.context.findViewById(R.id.textPath)).setText(url);
		try {
			this.currentDirectorySMB = new SmbFile(url, auth);

			FileExplorer.currentDirectorySMB = this.currentDirectorySMB;

			SmbFile[] domains = this.currentDirectorySMB.listFiles();
			for (int i = 0; i < domains.length; i++) {
				try {
					this.list.add(getFileListAdapterEntryForFile(new File(domains[i].getName()), domains[i].getType(),
							domains[i].isDirectory(), url, domains[i].length()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (SmbException e) {
			if (e.getNtStatus() == SmbException.NT_STATUS_LOGON_FAILURE) {
				Toast toast = Toast.makeText(this.context, this.context.getString(R.string.error_authentication),
						Toast.LENGTH_SHORT);
				toast.show();
				this.launchAuthenticationHostDialog();
			} else {
				Toast toast = Toast.makeText(this.context, this.context.getString(R.string.error), Toast.LENGTH_SHORT);
				toast.show();
			}
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		this.listAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns a file list entry for the given file.
	 */
	private FileListAdapterEntry getFileListAdapterEntryForFile(File file) {
		// Called with null to build the up row. The directory flag is false, and navigateTo sends
		// it to up() by its null file.
		return new FileListAdapterEntry(file, false, null, false);
	}

	/**
	 * Used for local listings and search results; the directory flag comes from File.isDirectory
	 * at listing time.
	 */
	private FileListAdapterEntry getFileListAdapterEntryForFile(File file, boolean directory) {
		return new FileListAdapterEntry(file, false, null, directory);
	}

	/**
	 * Used for SMB listings, carrying the server-reported type, directory flag, parent URL and
	 * size, because the wrapped File is only a bare name.
	 */
	private FileListAdapterEntry getFileListAdapterEntryForFile(File file, int type, boolean directory, String url,
			long length) {
		return new FileListAdapterEntry(file, false, null, type, directory, url, length);
	}

	/**
	 * Checks whether the lower-cased name ends with one of the given endings.
	 */
	private boolean checkEndsWithInStringArray(String checkItsEnd, String[] fileEndings) {
		// Only the name is lower-cased, so the endings in the arrays must be lower case to match.
		// For example, "Song.MP3" matches ".mp3" but never ".MP3". An empty array returns false.
		boolean endsWith = false;
		String name = checkItsEnd.toLowerCase();
		for (String aEnd : fileEndings) {
			if (name.endsWith(aEnd)) {
				endsWith = true;
				break;
			}
		}
		return endsWith;
	}

}
