/*
 * Drives file actions on the local disk through the UI, then checks the results both on disk and
 * in the list. It covers new folder, rename, delete, copy, cut and paste, opening files by their
 * ending, share and send, and both ways to search. Each test calls start for a small fixed tree,
 * selects rows with longPress and then tap, and presses the action buttons. Jobs that run off the
 * UI thread are awaited through their progress dialog before anything is checked.
 */
package com.fendavel.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.SearchView;
import android.widget.TextView;

import com.fendavel.fileexplorer.gallery.ImageViewer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest extends ExplorerTestBase {

	private File root;

	private void start() throws Exception {
		// The tree is a.txt holding "alpha", folder dir with inner.txt, and the empty folder
		// other; the tests rely on these names and contents.
		root = temp.newFolder("start");
		write(new File(root, "a.txt"), "alpha");
		write(new File(root, "dir/inner.txt"), "inner");
		new File(root, "other").mkdir();
		launch(root);
	}

	/**
	 * Only for buttons that start a background job, whose progress dialog is the newest one once
	 * the click returns.
	 */
	private void runWorker(int buttonId) throws Exception {
		click(buttonId);
		awaitWorker();
	}

	@Test
	public void newFolderIsCreatedAndListed() throws Exception {
		start();
		click(R.id.button_newFolder);
		answer("made");
		assertTrue(new File(root, "made").isDirectory());
		assertTrue(names().contains("made"));
	}

	@Test
	public void renameGivesTheSelectedFileTheNewName() throws Exception {
		start();
		longPress("a.txt");
		click(R.id.button_rename);
		answer("b.txt");
		assertFalse(new File(root, "a.txt").exists());
		assertEquals("alpha", read(new File(root, "b.txt")));
		assertTrue(names().contains("b.txt"));
	}

	@Test
	public void deleteRemovesFilesAndFoldersWithTheirContent() throws Exception {
		start();
		longPress("a.txt");
		// After one long press a tap adds to the selection instead of opening, so a.txt and dir
		// are both selected here.
		tap("dir");
		click(R.id.button_delete);
		// Delete asks for confirmation first; the job starts only on the positive button, so
		// awaitWorker comes after press.
		press(AlertDialog.BUTTON_POSITIVE);
		awaitWorker();
		assertFalse(new File(root, "a.txt").exists());
		assertFalse(new File(root, "dir").exists());
		assertEquals(Arrays.asList("..", "other"), names());
	}

	@Test
	public void copyThenPasteKeepsTheSourcesAndCutRemovesThem() throws Exception {
		start();
		longPress("a.txt");
		tap("dir");
		click(R.id.button_copy);
		// With the copy taken this tap opens other instead of selecting it, as the paste target
		// below shows.
		tap("other");
		runWorker(R.id.button_paste);
		assertTrue(new File(root, "other/dir/inner.txt").isFile());
		assertTrue(new File(root, "other/a.txt").isFile());
		assertTrue(new File(root, "a.txt").isFile());
		// Now inside other, whose list is refreshed after the paste, folders first.
		assertEquals(Arrays.asList("..", "dir", "a.txt"), names());

		longPress("a.txt");
		click(R.id.button_cut);
		tap("..");
		// The original is removed so that the cut file from other lands under the same name; its
		// content and the empty source then show it was moved.
		new File(root, "a.txt").delete();
		runWorker(R.id.button_paste);
		assertFalse(new File(root, "other/a.txt").exists());
		assertEquals("alpha", read(new File(root, "a.txt")));
	}

	@Test
	public void pasteIntoTheSourceFolderKeepsTheFiles() throws Exception {
		start();
		longPress("a.txt");
		tap("dir");
		click(R.id.button_cut);
		// Pasting a cut into the folder it came from is expected to leave both items where they
		// were.
		runWorker(R.id.button_paste);
		assertEquals("alpha", read(new File(root, "a.txt")));
		assertTrue(new File(root, "dir/inner.txt").isFile());
	}

	private Intent open(String name) throws Exception {
		write(new File(root, name), "x");
		// The file is written after launch, so the list is refreshed before tap can find it.
		FileExplorer.provider.refresh();
		tap(name);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void openPicksTheActivityByTheEnding() throws Exception {
		start();
		String[][] views = { { "p.APK", "application/vnd.android.package-archive" }, { "s.mp3", "audio/*" },
				{ "m.mp4", "video/*" }, { "w.webm", "video/*" }, { "t.txt", "application/*" },
				{ "h.html", "application/*" }, { "u.unknown", "application/*" } };
		for (String[] view : views) {
			Intent intent = open(view[0]);
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(view[1], intent.getType());
			assertEquals(Uri.fromFile(new File(root, view[0])), intent.getData());
		}

		// Images go to the app's own ImageViewer instead, with the file as the intent's data.
		Intent image = open("i.png");
		assertEquals(ImageViewer.class.getName(), image.getComponent().getClassName());
		assertEquals(Uri.fromFile(new File(root, "i.png")), image.getData());

		String[] archives = { "z.zip", "t.tar.gz", "x.xz", "r.rar" };
		// The index in this array is the expected file_unzip_type: zip 0, tar.gz 1, xz 2, rar 3.
		for (int type = 0; type < archives.length; type++) {
			Intent intent = open(archives[type]);
			assertEquals(UnzipActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(new File(root, archives[type]).toString(), intent.getStringExtra("file_unzip"));
			assertEquals(type, intent.getIntExtra("file_unzip_type", -1));
		}
	}

	@Test
	public void tapWhileSelectingSelectsInsteadOfOpening() throws Exception {
		start();
		longPress("a.txt");
		tap("dir");
		assertEquals(2, FileExplorer.provider.selectedFiles);
		assertEquals(root.getAbsolutePath() + "/", path());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void shareOneFileAndSendSeveral() throws Exception {
		start();
		write(new File(root, "song.mp3"), "x");
		FileExplorer.provider.refresh();
		longPress("song.mp3");
		click(R.id.button_share);
		// Share starts a chooser, so the sent intent is read from the chooser's EXTRA_INTENT.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("audio/*", share.getType());
		assertEquals(Uri.fromFile(new File(root, "song.mp3")), share.getParcelableExtra(Intent.EXTRA_STREAM));

		tap("a.txt");
		click(R.id.button_send);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("application/*", send.getType());
		ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(Arrays.asList(Uri.fromFile(new File(root, "a.txt")), Uri.fromFile(new File(root, "song.mp3"))),
				uris);
	}

	private static void awaitSearch() throws Exception {
		// The search flag is polled because the search runs off the UI thread and sets the flag
		// when its results are shown.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return FileExplorer.search;
			}
		});
	}

	@Test
	public void searchListsMatchesBelowTheFolderAndUpReturns() throws Exception {
		start();
		write(new File(root, "dir/deeper/NeedleTwo.txt"), "x");
		write(new File(root, "needle.txt"), "x");
		SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search)
				.getActionView();
		// true submits the query, as pressing search on the keyboard would.
		search.setQuery("needle", true);
		awaitSearch();
		assertEquals(activity.getString(R.string.search) + "needle", path());
		// needle finds needle.txt and NeedleTwo.txt two folders down, so the search goes into
		// subfolders and ignores case, while the folders dir and other do not match.
		assertEquals(Arrays.asList("..", "needle.txt", "NeedleTwo.txt"), names());

		// The up row leaves search mode and returns to the folder that was searched.
		tap("..");
		assertEquals(root.getAbsolutePath() + "/", path());
		assertFalse(FileExplorer.search);

		search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).getActionView();
		search.setQuery("two", true);
		awaitSearch();
		assertEquals(Arrays.asList("..", "NeedleTwo.txt"), names());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(root.getAbsolutePath() + "/", path());

		// Brackets match themselves, and capitals match any case
		write(new File(root, "report (copy).txt"), "x");
		write(new File(root, "report copy.txt"), "x");
		search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).getActionView();
		search.setQuery("(Copy)", true);
		awaitSearch();
		assertEquals(Arrays.asList("..", "report (copy).txt"), names());
	}

	@Test
	public void searchDialogListsMatchesBelowTheFolder() throws Exception {
		start();
		write(new File(root, "dir/needle.txt"), "x");
		// idle lets the dialog come up before its query field is read.
		activity.launchShearchDialog();
		idle();
		((TextView) dialog().findViewById(R.id.query_search)).setText("needle");
		press(AlertDialog.BUTTON_POSITIVE);
		awaitSearch();
		assertEquals(activity.getString(R.string.search) + "needle", path());
		assertEquals(Arrays.asList("..", "needle.txt"), names());

		tap("..");
		assertEquals(root.getAbsolutePath() + "/", path());
	}
}
