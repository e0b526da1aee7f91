package com.fendavel.fileexplorer;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The progress dialog of a FileWorker: a line for the current file, a line for the whole job and
 * a cancel button.
 */
public class FileActionDialog extends Dialog {

	private TextView textPartial, textAbsolute;
	private ProgressBar progressPartial, progressAbsolute;

	public FileActionDialog(Activity context, String title) {
		super(context);
		setContentView(R.layout.main_fileexplorer_fileactiondialog);
		setTitle(title);
		setCancelable(false);
		textPartial = (TextView) findViewById(R.id.fileActionDialogTextPartial);
		progressPartial = (ProgressBar) findViewById(R.id.fileActionDialogProgressPartial);
		textAbsolute = (TextView) findViewById(R.id.fileActionDialogTextAbsolute);
		progressAbsolute = (ProgressBar) findViewById(R.id.fileActionDialogProgressAbsolute);
	}

	public void setOnCancelClickListener(View.OnClickListener listener) {
		findViewById(R.id.fileActionDialogButtonCancel).setOnClickListener(listener);
	}

	/**
	 * A null text leaves that line's text as it was.
	 */
	public void update(String partialText, int partialProgress, int partialMax, String absoluteText,
			int absoluteProgress, int absoluteMax) {
		update(textPartial, progressPartial, partialText, partialProgress, partialMax);
		update(textAbsolute, progressAbsolute, absoluteText, absoluteProgress, absoluteMax);
	}

	private void update(TextView text, ProgressBar bar, String value, int progress, int max) {
		if (value != null) {
			text.setText(value);
		}
		bar.setMax(max);
		bar.setProgress(progress);
	}
}
