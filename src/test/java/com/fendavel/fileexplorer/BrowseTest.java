/*
 * Checks what FileExplorer lists and shows while browsing local folders: the start folder and its
 * order, the up row, moving by tap, up row and Back key, selection mode with its buttons and menu,
 * and the icon each row gets. Each test builds a tree under the temporary folder and starts the
 * activity with launch. It then reads the path label and the provider's list through the base
 * class helpers.
 */
package com.fendavel.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends ExplorerTestBase {

	@Test
	public void launchListsTheStartFolderFoldersFirst() throws Exception {
		File root = temp.newFolder("start");
		// Files and folders are created out of order, so the expected list shows sorting, not
		// creation order, with folders ahead of files.
		write(new File(root, "b.txt"), "b");
		write(new File(root, "A.txt"), "a");
		new File(root, "zeta").mkdir();
		new File(root, "Alpha").mkdir();

		launch(root);

		assertEquals(root.getAbsolutePath() + "/", path());
		assertEquals(Arrays.asList("..", "Alpha", "zeta", "A.txt", "b.txt"), names());
	}

	@Test
	public void launchOnAMissingStartFolderListsItEmpty() throws Exception {
		// The folder is never created, yet the path label is expected to show it with a trailing
		// slash, and only the up row is listed.
		File gone = new File(temp.getRoot(), "gone");
		launch(gone);
		assertEquals(gone.getAbsolutePath() + "/", path());
		assertEquals(Arrays.asList(".."), names());
	}

	@Test
	public void launchWithoutSettingListsTheRoot() throws Exception {
		// Skips launch, so no current_directory setting is stored and the listing is expected to
		// fall back to the root, which has no up row.
		activity = org.robolectric.Robolectric.buildActivity(FileExplorer.class).setup().get();

		assertEquals("/", path());
		assertFalse(names().contains(".."));
		// Compared with the real root of the machine running the test, since the activity lists
		// the host file system.
		assertTrue(names().containsAll(Arrays.asList(new File("/").list())));
	}

	@Test
	public void tapOpensAFolderAndUpRowAndBackGoUp() throws Exception {
		File root = temp.newFolder("start");
		// write creates missing parents, so this one call also builds inner and deep.
		write(new File(root, "inner/deep/file.txt"), "x");
		launch(root);

		tap("inner");
		assertEquals(new File(root, "inner").getAbsolutePath() + "/", path());
		tap("deep");
		assertEquals(Arrays.asList("..", "file.txt"), names());

		tap("..");
		assertEquals(new File(root, "inner").getAbsolutePath() + "/", path());
		// Back is sent as a down and then an up event, a full key press, and is expected to climb
		// one level like the up row.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(root.getAbsolutePath() + "/", path());
	}

	@Test
	public void selectionChangesTheIconMenuSelectsAndButtonsFollow() throws Exception {
		File root = temp.newFolder("start");
		write(new File(root, "a.txt"), "a");
		write(new File(root, "b.zip"), "b");
		launch(root);
		// Every button that acts on a selection; with nothing selected all are hidden, and paste
		// stays hidden since nothing was cut or copied.
		int[] selection = { R.id.button_rename, R.id.button_share, R.id.button_send, R.id.button_cut,
				R.id.button_copy, R.id.button_delete, R.id.button_compress };
		assertTrue(shown(R.id.button_newFolder));
		for (int id : selection) {
			assertFalse(shown(id));
		}
		assertFalse(shown(R.id.button_paste));

		longPress("a.txt");
		FileListAdapterEntry entry = FileExplorer.provider.getList().get(indexOf("a.txt"));
		// The row view is built first, since the test reads iconResource only after getView has
		// run for that row.
		FileExplorer.provider.getAdapter().getView(indexOf("a.txt"), null, listView());
		assertEquals(Integer.valueOf(R.drawable.textselected), entry.iconResource);
		for (int id : selection) {
			assertTrue(shown(id));
		}
		assertFalse(shown(R.id.button_paste));

		// With both files selected, share and rename are expected to hide, while the other
		// selection buttons hide only once select none leaves zero selected.
		menu(R.id.menu_select_all);
		assertEquals(2, FileExplorer.provider.selectedFiles);
		assertFalse(shown(R.id.button_share));
		assertFalse(shown(R.id.button_rename));
		menu(R.id.menu_select_none);
		assertEquals(0, FileExplorer.provider.selectedFiles);
		assertFalse(shown(R.id.button_delete));
	}

	@Test
	public void iconsTellTheKindByEndingAndFolderContent() throws Exception {
		File root = temp.newFolder("start");
		new File(root, "empty").mkdir();
		write(new File(root, "full/f.txt"), "f");
		String[] files = { "a.tar.gz", "b.gz", "c.PDF", "d.docx", "e.mkv", "f.7z", "g.unknown" };
		for (String name : files) {
			write(new File(root, name), "x");
		}
		launch(root);
		// Expected icons in list order: the up row, the empty folder, the folder with content,
		// then the files a to g by name. c.PDF shows that endings match in any case, and a.tar.gz
		// gets tgz where b.gz gets gz.
		int[] icons = { R.drawable.uponelevel1, R.drawable.folder_empty, R.drawable.folder, R.drawable.tgz,
				R.drawable.gz, R.drawable.pdf, R.drawable.word, R.drawable.video, R.drawable.packed, R.drawable.text };
		for (int i = 0; i < icons.length; i++) {
			FileExplorer.provider.getAdapter().getView(i, null, listView());
			assertEquals(names().get(i), Integer.valueOf(icons[i]), FileExplorer.provider.getList().get(i).iconResource);
		}
	}
}
