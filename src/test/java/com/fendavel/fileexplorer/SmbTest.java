/*
 * Runs FileExplorer against a live SMB server through jcifs: connect, share list, wrong password,
 * browsing, new folder, rename, delete, copying to the card and copying between server and local
 * disk. Each test gets its own folder on the share, named t plus eight characters of a random
 * UUID. It is filled with remote.txt and rdir/r.txt before launch and deleted afterwards, so runs
 * do not see each other's files. Server state is checked directly through SmbFile as well as
 * through the list.
 */
package com.fendavel.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Against the Samba server that .ci/samba starts; host, share and login come from the settings in
 * pom.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class SmbTest extends ExplorerTestBase {

	/**
	 * Read once from JVM system properties when the class loads.
	 */
	private static final String HOST = System.getProperty("smb.host");
	private static final String SHARE = System.getProperty("smb.share");
	private static final String USER = System.getProperty("smb.user");
	private static final String PASSWORD = System.getProperty("smb.password");

	/**
	 * Used only for the direct server checks in the test itself; the app gets its login through
	 * the connect dialog.
	 */
	private NtlmPasswordAuthentication login = new NtlmPasswordAuthentication(null, USER, PASSWORD);
	private String folder = "t" + UUID.randomUUID().toString().substring(0, 8);
	/**
	 * The trailing slash marks a folder URL for jcifs, which mkdirs, delete and listing of a
	 * folder need.
	 */
	private String folderUrl = "smb://" + HOST + "/" + SHARE + "/" + folder + "/";
	private File local;

	@Before
	public void makeServerFolder() throws Exception {
		// mkdirs on rdir also creates the test folder above it.
		new SmbFile(folderUrl + "rdir/", login).mkdirs();
		put("remote.txt", "remote");
		put("rdir/r.txt", "inner");
		local = temp.newFolder("local");
		write(new File(local, "up.txt"), "upload");
		launch(local);
	}

	@After
	public void removeServerFolder() throws Exception {
		// Deleting the folder URL removes the folder with everything in it, including what the
		// test added.
		new SmbFile(folderUrl, login).delete();
	}

	private void put(String name, String content) throws IOException {
		OutputStream out = new SmbFileOutputStream(new SmbFile(folderUrl + name, login));
		out.write(content.getBytes("UTF-8"));
		out.close();
	}

	private String get(String name) throws IOException {
		InputStream in = new SmbFileInputStream(new SmbFile(folderUrl + name, login));
		String content = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return content;
	}

	/** The names listed, in order: the server's own order is its own. */
	private List<String> listed() {
		List<String> names = names();
		// The server answers in its own order, so names are sorted before comparing; ".." still
		// sorts first because '.' comes before digits and letters.
		Collections.sort(names);
		return names;
	}

	private View dialogView() {
		return shadowOf(dialog()).getView();
	}

	private void type(int id, String text) {
		((EditText) dialogView().findViewById(id)).setText(text);
	}

	/** Connect to: host, user and password in the dialog, Remember checked or not. */
	private void connect(String password, boolean remember) {
		menu(R.id.menu_smb_connect_to);
		type(R.id.Host, HOST);
		type(R.id.Username, USER);
		type(R.id.Password, password);
		((CheckBox) dialogView().findViewById(R.id.RememberLoginBox)).setChecked(remember);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** Connects, then opens the share and the test's folder in it. */
	private void openFolder() {
		connect(PASSWORD, false);
		// From the host's share list into the share, then into this test's folder.
		tap(SHARE);
		tap(folder);
		assertEquals(folderUrl, path());
	}

	@Test
	public void connectListsSharesAndRememberFillsTheLoginIn() throws Exception {
		connect(PASSWORD, true);
		assertEquals("smb://" + HOST + "/", path());
		assertTrue(FileExplorer.modeSMB);
		int share = indexOf(SHARE);
		// The icon is read only after the share row's view has been built.
		FileExplorer.provider.getAdapter().getView(share, null, listView());
		assertEquals(Integer.valueOf(R.drawable.disksfilesystems), FileExplorer.provider.getList().get(share).iconResource);

		menu(R.id.menu_smb_connect_to);
		assertEquals(HOST, ((EditText) dialogView().findViewById(R.id.Host)).getText().toString());
		assertEquals(USER, ((EditText) dialogView().findViewById(R.id.Username)).getText().toString());
		assertEquals(PASSWORD, ((EditText) dialogView().findViewById(R.id.Password)).getText().toString());
	}

	@Test
	public void wrongPasswordShowsTheErrorThenTheLoginDialog() throws Exception {
		connect(PASSWORD + "-wrong", false);
		// A wrong password is expected to show the error toast and bring the login dialog back
		// with the host kept, so only user and password are typed again.
		assertEquals(activity.getString(R.string.error_authentication), ShadowToast.getTextOfLatestToast());
		assertFalse(names().contains(SHARE));

		type(R.id.Username, USER);
		type(R.id.Password, PASSWORD);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("smb://" + HOST + "/", path());
		assertTrue(names().contains(SHARE));
	}

	@Test
	public void browseShareFolderUpAndBackToLocal() throws Exception {
		openFolder();
		assertEquals(Arrays.asList("..", "rdir", "remote.txt"), listed());
		tap("rdir");
		// rdir holds one file, so its order cannot vary and names is used unsorted.
		assertEquals(Arrays.asList("..", "r.txt"), names());
		tap("..");
		assertEquals(folderUrl, path());
		tap("..");
		assertEquals("smb://" + HOST + "/" + SHARE + "/", path());

		// menu_local leaves SMB mode and returns to the local folder that was open before
		// connecting.
		menu(R.id.menu_local);
		assertFalse(FileExplorer.modeSMB);
		assertEquals(local.getAbsolutePath() + "/", path());
		assertEquals(Arrays.asList("..", "up.txt"), names());
	}

	@Test
	public void newFolderRenameAndDeleteHappenOnTheServer() throws Exception {
		openFolder();
		click(R.id.button_newFolder);
		answer("made");
		assertTrue(new SmbFile(folderUrl + "made/", login).isDirectory());
		assertEquals(folderUrl, path());
		assertTrue(names().contains("made"));

		longPress("remote.txt");
		assertTrue(shown(R.id.button_rename));
		click(R.id.button_rename);
		answer("renamed.txt");
		assertEquals("remote", get("renamed.txt"));
		assertFalse(new SmbFile(folderUrl + "remote.txt", login).exists());

		longPress("rdir");
		click(R.id.button_delete);
		press(AlertDialog.BUTTON_POSITIVE);
		awaitWorker();
		assertFalse(new SmbFile(folderUrl + "rdir/", login).exists());
		assertEquals(Arrays.asList("..", "made", "renamed.txt"), listed());
	}

	@Test
	public void tapOnAServerFileCopiesItToTheSdCard() throws Exception {
		// Named after this test's folder, so the copy on /sdcard cannot clash with another run.
		String name = folder + ".txt";
		put(name, "to the card");
		File copy = new File("/sdcard/" + name);
		File second = new File("/sdcard/remote.txt");
		// /sdcard is created in case it does not exist; the finally removes both copies whatever
		// the outcome.
		new File("/sdcard/").mkdirs();
		try {
			openFolder();
			tap(name);
			// A tap on a server file asks whether to copy it to the card instead of opening it.
			assertEquals(activity.getString(R.string.copy_summary), shadowOf(dialog()).getMessage());
			press(AlertDialog.BUTTON_POSITIVE);
			awaitWorker();
			assertEquals("to the card", read(copy));

			// A second copy takes the second file alone
			copy.delete();
			// The first copy was deleted, so if the first file were copied again it would
			// reappear; the last assert shows only remote.txt was copied.
			tap("remote.txt");
			press(AlertDialog.BUTTON_POSITIVE);
			awaitWorker();
			assertEquals("remote", read(second));
			assertFalse(copy.exists());
		} finally {
			copy.delete();
			second.delete();
		}
	}

	@Test
	public void copyFromAndToTheServerAndOnIt() throws Exception {
		openFolder();
		longPress("rdir");
		click(R.id.button_copy);
		// Copied on the server, then pasted in local mode into the local folder that was open
		// before connecting.
		menu(R.id.menu_local);
		click(R.id.button_paste);
		awaitWorker();
		assertEquals("inner", read(new File(local, "rdir/r.txt")));
		assertEquals(Arrays.asList("..", "rdir", "up.txt"), names());

		longPress("up.txt");
		click(R.id.button_copy);
		// openFolder connects again from the local side, and paste is expected to stay shown since
		// the copied file is kept across the switch.
		openFolder();
		assertTrue(shown(R.id.button_paste));
		click(R.id.button_paste);
		awaitWorker();
		assertEquals("upload", get("up.txt"));
		assertTrue(new File(local, "up.txt").exists());
		assertTrue(names().contains("up.txt"));

		longPress("remote.txt");
		click(R.id.button_copy);
		// A copy from one server folder into another is expected to leave the source in place.
		tap("rdir");
		click(R.id.button_paste);
		awaitWorker();
		assertEquals("remote", get("rdir/remote.txt"));
		assertEquals("remote", get("remote.txt"));
	}

	@Test
	public void wholeNetworkEndsInTheErrorToastWithoutABrowseMaster() throws Exception {
		menu(R.id.menu_smb);
		assertEquals("smb://", path());
		assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
	}
}
