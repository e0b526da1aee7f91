/*
 * Checks that what the settings screen stores is read when FileExplorer next starts, and what the
 * defaults are. The first test opens SettingsPreference from the menu and changes each preference
 * through its widgets. It then resets the static state and builds a new activity. Finally it
 * checks theme, start folder, column width, row layout, size label, icon size, vibration and the
 * image size limit. Test images are written with ImageIO so their byte size is set by their side.
 */
package com.fendavel.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.fendavel.fileexplorer.gallery.ImageViewer;
import com.fendavel.fileexplorer.settings.SettingsPreference;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ExplorerTestBase {

	/** A square PNG of noise, so that its size in bytes grows with its side. */
	private static File image(File file, int side) throws Exception {
		BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
		// Seeded with the side, so the same side always gives the same bytes; random pixels keep
		// PNG compression from shrinking the file, so a 100-pixel image is far bigger than a
		// 6-pixel one.
		Random random = new Random(side);
		for (int x = 0; x < side; x++) {
			for (int y = 0; y < side; y++) {
				image.setRGB(x, y, random.nextInt());
			}
		}
		ImageIO.write(image, "png", file);
		return file;
	}

	/** Moves the seek bar of a SeekBarPreference, as a finger would. */
	private static void seek(PreferenceFragment screen, String key, int value) {
		// The row is built fresh from the preference with the list as parent, and its SeekBar is
		// the first child of the bar container.
		ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
		View row = screen.findPreference(key).getView(null, list);
		ViewGroup container = (ViewGroup) row.findViewById(R.id.seekBarPrefBarContainer);
		((SeekBar) container.getChildAt(0)).setProgress(value);
	}

	@Test
	public void whatTheSettingsScreenSetsIsReadOnTheNextStart() throws Exception {
		File root = temp.newFolder("start");
		File other = temp.newFolder("other");
		write(new File(other, "a.txt"), "a");
		image(new File(other, "big.png"), 100);
		launch(root);

		menu(R.id.menu_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsPreference.class.getName(), intent.getComponent().getClassName());
		SettingsPreference settings = Robolectric.buildActivity(SettingsPreference.class, intent).setup().get();
		PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager()
				.findFragmentById(android.R.id.content);
		((CheckBoxPreference) screen.findPreference("night_theme")).setChecked(true);
		((CheckBoxPreference) screen.findPreference("files_size")).setChecked(false);
		((CheckBoxPreference) screen.findPreference("files_grid")).setChecked(true);
		((CheckBoxPreference) screen.findPreference("icon_large")).setChecked(true);
		((CheckBoxPreference) screen.findPreference("vibrate")).setChecked(false);
		((EditTextPreference) screen.findPreference("current_directory")).setText(other.getAbsolutePath());
		// 321 is expected back as the list's requested column width. image_viewer_size 1 is set so
		// low that big.png is expected to go to the system viewer rather than ImageViewer.
		seek(screen, "column_size", 321);
		seek(screen, "image_viewer_size", 1);

		// Clears the static state as between tests, so the new activity starts from the stored
		// settings alone.
		resetStaticState();
		activity = Robolectric.buildActivity(FileExplorer.class).setup().get();
		// night_theme checked gives the dark theme; the defaults test expects the light one.
		assertEquals(R.style.AppTheme_Dark, FileExplorer.mThemeId);
		assertEquals(other.getAbsolutePath() + "/", path());
		assertEquals(321, listView().getRequestedColumnWidth());
		View row = FileExplorer.provider.getAdapter().getView(indexOf("a.txt"), null, listView());
		// files_grid on is expected to lay the row out vertically; by default it is horizontal.
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) row).getOrientation());
		assertEquals(View.GONE, row.findViewById(R.id.textFileSize).getVisibility());
		// icon_large is expected to set the icon width to the large dimension from resources.
		assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.icon_image_large),
				row.findViewById(R.id.imageIcon).getLayoutParams().width);

		// The new folder button vibrates by default, so it shows whether the vibrate setting was
		// read.
		click(R.id.button_newFolder);
		assertFalse(shadowOf(activity.vibrator).isVibrating());

		tap("big.png");
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("image/*", intent.getType());
	}

	@Test
	public void defaultsVibrateAndShowSizes() throws Exception {
		File root = temp.newFolder("start");
		write(new File(root, "a.txt"), "a");
		launch(root);
		assertEquals(R.style.AppTheme_Light, FileExplorer.mThemeId);
		View row = FileExplorer.provider.getAdapter().getView(indexOf("a.txt"), null, listView());
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) row).getOrientation());
		assertEquals(View.VISIBLE, row.findViewById(R.id.textFileSize).getVisibility());
		click(R.id.button_newFolder);
		assertTrue(shadowOf(activity.vibrator).isVibrating());
	}

	@Test
	public void tapOnASmallImageOpensTheImageViewer() throws Exception {
		File root = temp.newFolder("start");
		// Six pixels a side keeps the file under the default limit, so ImageViewer is started.
		// Building it from the intent shows it decodes the file at its own width of 6.
		File picture = image(new File(root, "small.png"), 6);
		launch(root);
		tap("small.png");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageViewer.class.getName(), intent.getComponent().getClassName());
		ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, intent).setup().get();
		ImageView shown = (ImageView) viewer.findViewById(R.id.image);
		assertEquals(Uri.fromFile(picture), viewer.getIntent().getData());
		assertEquals(6, shown.getDrawable().getIntrinsicWidth());
	}
}
