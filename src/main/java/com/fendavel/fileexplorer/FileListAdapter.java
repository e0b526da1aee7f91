package com.fendavel.fileexplorer;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jcifs.smb.SmbFile;

/**
 * Shows each FileListAdapterEntry in the row layout it is given: its icon, its name and its size.
 */
public class FileListAdapter extends ArrayAdapter<FileListAdapterEntry> {

	// Each row: the array of endings, its icon and the icon of a selected entry. Longer endings
	// (.tar.gz) come before the shorter ones they end with (.gz).
	private static final int[][] ENDINGS = {
			{ R.array.fileEndingApk_extended, R.drawable.apk, R.drawable.apkselected },
			{ R.array.fileEndingAudio_extended, R.drawable.audio, R.drawable.audioselected },
			{ R.array.fileEndingImage_extended, R.drawable.image, R.drawable.imageselected },
			{ R.array.fileEndingMedia_extended, R.drawable.video, R.drawable.videoselected },
			{ R.array.fileEndingMediaWebm_extended, R.drawable.webm, R.drawable.webmselected },
			{ R.array.fileEndingPdf_extended, R.drawable.pdf, R.drawable.pdfselected },
			{ R.array.fileEndingWord_extended, R.drawable.word, R.drawable.wordselected },
			{ R.array.fileEndingExcel_extended, R.drawable.excel, R.drawable.excelselected },
			{ R.array.fileEndingPowerPoint_extended, R.drawable.powerpoint, R.drawable.powerpointselected },
			{ R.array.fileEndingTxt_extended, R.drawable.text, R.drawable.textselected },
			{ R.array.fileEndingWebText_extended, R.drawable.webtext, R.drawable.webtextselected },
			{ R.array.fileEndingPackage_tgz_extended, R.drawable.tgz, R.drawable.tgzselected },
			{ R.array.fileEndingPackage_bz2_extended, R.drawable.bz2, R.drawable.bz2selected },
			{ R.array.fileEndingPackage_gz_extended, R.drawable.gz, R.drawable.gzselected },
			{ R.array.fileEndingPackage_tar_extended, R.drawable.tar, R.drawable.tarselected },
			{ R.array.fileEndingPackage_zip_extended, R.drawable.zip, R.drawable.zipselected },
			{ R.array.fileEndingPackage_rar_extended, R.drawable.rar, R.drawable.rarselected },
			{ R.array.fileEndingPackage_extended, R.drawable.packed, R.drawable.packedselected } };

	private int resource;
	// The endings of each row of ENDINGS, read once.
	private String[][] endings = new String[ENDINGS.length][];

	public FileListAdapter(Context context, int resource, List<FileListAdapterEntry> objects) {
		super(context, resource, objects);
		this.resource = resource;
		for (int i = 0; i < ENDINGS.length; i++) {
			endings[i] = context.getResources().getStringArray(ENDINGS[i][0]);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(this.resource, parent, false);
		}
		FileListAdapterEntry entry = getItem(position);

		ImageView icon = (ImageView) row.findViewById(R.id.imageIcon);
		int iconSize = getContext().getResources().getDimensionPixelSize(
				FileExplorer.icon_large ? R.dimen.icon_image_large : R.dimen.icon_image_normal);
		icon.getLayoutParams().width = iconSize;
		icon.getLayoutParams().height = iconSize;
		if (entry.iconResource == null) {
			entry.iconResource = chooseIcon(entry);
		}
		icon.setImageResource(entry.iconResource);

		TextView name = (TextView) row.findViewById(R.id.textFileName);
		TextView size = (TextView) row.findViewById(R.id.textFileSize);
		size.setVisibility(FileExplorer.showSize ? View.VISIBLE : View.GONE);
		if (entry.file == null) {
			name.setText("..");
			size.setText("");
		} else {
			name.setText(entry.file.getName());
			if (entry.directory) {
				size.setText("");
			} else {
				long length = entry.url != null ? entry.length : entry.file.length();
				size.setText(Formatter.formatFileSize(getContext(), length));
			}
		}
		return row;
	}

	private int chooseIcon(FileListAdapterEntry entry) {
		if (entry.file == null) {
			return R.drawable.uponelevel1;
		}
		if (entry.url != null) {
			switch (entry.type) {
			case SmbFile.TYPE_WORKGROUP:
				return R.drawable.smb;
			case SmbFile.TYPE_SERVER:
				return R.drawable.computer;
			case SmbFile.TYPE_SHARE:
				return R.drawable.disksfilesystems;
			case SmbFile.TYPE_PRINTER:
				return R.drawable.printer;
			}
		}
		if (entry.directory) {
			// Only a local folder can be seen to be empty.
			String[] children = entry.url == null ? entry.file.list() : null;
			if (children != null && children.length == 0) {
				return entry.selected ? R.drawable.folder_emptyselected : R.drawable.folder_empty;
			}
			return entry.selected ? R.drawable.folderselected : R.drawable.folder;
		}
		String name = entry.file.getName().toLowerCase();
		for (int i = 0; i < ENDINGS.length; i++) {
			for (String end : endings[i]) {
				if (name.endsWith(end)) {
					return entry.selected ? ENDINGS[i][2] : ENDINGS[i][1];
				}
			}
		}
		return entry.selected ? R.drawable.textselected : R.drawable.text;
	}
}
