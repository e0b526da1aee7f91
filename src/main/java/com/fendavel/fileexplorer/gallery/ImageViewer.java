package com.fendavel.fileexplorer.gallery;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.fendavel.fileexplorer.FileExplorer;
import com.fendavel.fileexplorer.R;

/**
 * Shows the image file at the intent's URI.
 */
public class ImageViewer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(FileExplorer.mThemeId);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer_activity);
		((ImageView) findViewById(R.id.image)).setImageBitmap(BitmapFactory.decodeFile(getIntent().getData().getPath()));
	}
}
