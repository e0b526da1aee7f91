package com.fendavel.fileexplorer;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A file job run off the UI thread behind a FileActionDialog. doInBackGround runs on its own
 * thread and reports through publish; done gets what it threw, or null, on the UI thread.
 */
public abstract class FileWorker {

	public volatile boolean actionCancelled = false;

	private FileActionDialog dialog;
	private Handler handler = new Handler(Looper.getMainLooper());

	public FileWorker(FileActionDialog dialog) {
		this.dialog = dialog;
		dialog.setOnCancelClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				actionCancelled = true;
			}
		});
	}

	protected abstract void doInBackGround() throws Exception;

	protected abstract void done(Exception exception);

	public void execute() {
		this.dialog.show();
		new Thread() {
			public void run() {
				Exception exception = null;
				try {
					doInBackGround();
				} catch (Exception e) {
					exception = e;
				}
				final Exception result = exception;
				handler.post(new Runnable() {
					public void run() {
						dialog.dismiss();
						done(result);
					}
				});
			}
		}.start();
	}

	protected void publish(final String partialText, final int partialProgress, final int partialMax,
			final String absoluteText, final int absoluteProgress, final int absoluteMax) {
		handler.post(new Runnable() {
			public void run() {
				dialog.update(partialText, partialProgress, partialMax, absoluteText, absoluteProgress, absoluteMax);
			}
		});
	}
}
