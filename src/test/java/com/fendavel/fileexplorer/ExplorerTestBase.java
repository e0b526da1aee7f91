/*
 * Gives the tests one way to start FileExplorer and act on it as a user would, and clears the
 * static fields FileExplorer keeps between starts. launch stores the start folder in the default
 * preferences before building the activity. Each action helper then runs the main looper with
 * idle, so posted work is done before a test reads the views. waitFor and awaitWorker poll for
 * jobs that finish on other threads. The list helpers read the provider's list, where an entry
 * with a null file is the up row.
 */
package com.fendavel.fileexplorer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts FileExplorer as Android does and drives it through its views, menu and dialogs.
 */
public abstract class ExplorerTestBase {

	/**
	 * A fresh folder for each test, deleted after it, so tests build their trees here without
	 * seeing each other's files.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	protected FileExplorer activity;

	/**
	 * These static fields outlive the activity, so each test starts at the root, in local mode,
	 * with no search; SettingsTest also calls this before its second start.
	 */
	@Before
	public void resetStaticState() throws Exception {
		// active is private, so it is cleared through reflection; null works as the target because
		// the field is static.
		Field active = FileExplorer.class.getDeclaredField("active");
		active.setAccessible(true);
		active.setBoolean(null, false);
		FileExplorer.currentDirectory = new FileListAdapterEntry(new File("/"), false, null, true);
		FileExplorer.modeSMB = false;
		FileExplorer.search = false;
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts FileExplorer on the given folder, as the current_directory setting does. */
	protected FileExplorer launch(File folder) {
		// commit writes the setting before returning, so the activity built on the next line reads
		// it.
		prefs().edit().putString("current_directory", folder.getAbsolutePath()).commit();
		// setup takes the activity through create, start and resume.
		activity = Robolectric.buildActivity(FileExplorer.class).setup().get();
		idle();
		return activity;
	}

	protected static void idle() {
		// Robolectric's paused main looper runs posted messages only when told to; idle runs
		// everything that is due.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the UI thread until the condition holds, for jobs that run off it. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 30 seconds, so a job that never ends fails the test instead of hanging
		// it. Between checks it sleeps 20 ms and runs the looper, so results the job posts back to
		// the UI thread are handled.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
			idle();
		}
	}

	/** Waits until the newest FileWorker's progress dialog has closed. */
	protected static void awaitWorker() throws Exception {
		// Taken straight after the click that started the job, so the newest dialog is that job's
		// progress dialog.
		final FileActionDialog progress = (FileActionDialog) ShadowDialog.getLatestDialog();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !progress.isShowing();
			}
		});
	}

	protected static File write(File file, String content) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(content.getBytes("UTF-8"));
		out.close();
		return file;
	}

	protected static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	protected FileListView listView() {
		return (FileListView) activity.findViewById(R.id.fileListView);
	}

	protected String path() {
		return ((TextView) activity.findViewById(R.id.textPath)).getText().toString();
	}

	/** The names listed, ".." for the row that goes up. */
	protected List<String> names() {
		List<String> names = new ArrayList<String>();
		for (FileListAdapterEntry entry : FileExplorer.provider.getList()) {
			// The up row has no file, so ".." stands for it.
			names.add(entry.file == null ? ".." : entry.file.getName());
		}
		return names;
	}

	protected int indexOf(String name) {
		return names().indexOf(name);
	}

	protected void tap(String name) {
		int index = indexOf(name);
		// The position doubles as the row id; a name that is not listed gives -1.
		listView().performItemClick(null, index, index);
		idle();
	}

	protected void longPress(String name) {
		int index = indexOf(name);
		// Calls the long-click listener directly, since performItemClick covers only plain clicks.
		listView().getOnItemLongClickListener().onItemLongClick(listView(), null, index, index);
		idle();
	}

	protected void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	protected void click(int buttonId) {
		activity.findViewById(buttonId).performClick();
		idle();
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Presses a button of the newest dialog. */
	protected static void press(int which) {
		// which is one of AlertDialog's BUTTON_ constants, such as BUTTON_POSITIVE.
		dialog().getButton(which).performClick();
		idle();
	}

	/** Types into the text field of the newest dialog, and confirms. */
	protected static void answer(String text) {
		((TextView) shadowOf(dialog()).getView()).setText(text);
		// The setText above treats the dialog's own view as the text field itself, with no layout
		// around it.
		press(AlertDialog.BUTTON_POSITIVE);
	}

	protected boolean shown(int id) {
		// INVISIBLE and GONE both count as not shown.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
