package com.fendavel.fileexplorer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid that shows the file list in main_fileexplorer.
 */
public class FileListView extends GridView {

	public FileListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
