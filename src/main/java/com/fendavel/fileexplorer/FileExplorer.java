/*
 * Drives a file browser screen that shows local folders or SMB network shares in a grid, with a
 * button panel for rename, share, send, cut, copy, paste, delete, new folder and compress. The
 * real file work goes to the static FileDataProvider: the grid's clicks call it, and after each
 * action refreshPanel reads its flags (selectedFiles, canWrite, canPaste and others) to show or
 * hide buttons. Browsing state lives in static fields (currentDirectory, currentDirectorySMB,
 * modeSMB, search, files, query), so it outlives a recreated activity. onStart rebuilds the
 * provider and restores that place. A search walks the folder tree on an AsyncTask and hands the
 * matches to the provider as a result list.
 */
package com.fendavel.fileexplorer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.Toast;

import com.fendavel.fileexplorer.settings.SettingsPreference;
import com.fendavel.fileexplorer.settings.SettingsPreferenceOld;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import jcifs.smb.SmbFile;

public class FileExplorer extends Activity {

	/**
	 * Set after the first initComponents run in this process; once true, later starts restore the
	 * static browsing state instead of reading the saved start folder from preferences.
	 */
	private static boolean active = false;

	/**
	 * Archive type codes passed unchanged to provider.compress by compressExecute.
	 */
	public static final int ZIP = 0;
	public static final int TAR_GZ = 1;
	public static final int XZ = 2;

	/**
	 * Static, so the folder survives the activity being destroyed and recreated. It starts at the
	 * file system root until initComponents or the provider moves it.
	 */
	public static FileListAdapterEntry currentDirectory = new FileListAdapterEntry(new File("/"), false, null, true);
	public static SmbFile currentDirectorySMB = null;
	public static FileDataProvider provider;
	
	/**
	 * Results and text of the last search, kept static so initComponents can show the same result
	 * list again when search is set.
	 */
	private static File[] files;
	private static String query;
	
	/**
	 * Both flags are read here but are not set to true anywhere in this class. The only assignment
	 * shown is menu_local setting modeSMB back to false.
	 */
	public static boolean search = false;
	public static boolean modeSMB = false;
	
	private SearchView mSearchView;

	private Button bRename, bShare, bSend, bCompress, bNewFolder, bPaste, bDelete, bCopy, bCut;
	/**
	 * Grid column width handed to setColumnWidth, loaded from the column_size preference on every
	 * start.
	 */
	private int colums_width = 200;
	public boolean vibrate = true;
	public Vibrator vibrator;

	public static boolean fileExplorer_grid = false;
	public static int maximun_size_image_viewer = 200;
	public static boolean icon_large = false;
	
	/**
	 * Loaded from the SMB preferences on every start and kept as public statics; this class only
	 * assigns them.
	 */
	public static String username = "";
	public static String password = "";
	public static String domain = "";

	private SharedPreferences prefs;
	// The root shell's commands run here, one after another
	private static final ExecutorService suExecutor = Executors.newSingleThreadExecutor();
	
	public static boolean showSize = true;
	
	//Style
	public static int mThemeId = R.style.AppTheme_Light;

	private View.OnClickListener bRenameOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			vibrate();
			// The dialog does not block, so refreshPanel on the next line runs before the user
			// types a name. The OK handler refreshes the list on its own.
			renameFile();
			refreshPanel();
		}
	};

	private View.OnClickListener bShareOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			vibrate();
			share();
			refreshPanel();
		}
	};

	private View.OnClickListener bSendOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			vibrate();
			send();
			refreshPanel();
		}
	};

	private View.OnClickListener bCutOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			vibrate();
			cut();
			refreshPanel();
			// The selection is cleared after the provider has recorded the cut or copy. The panel
			// was refreshed before this call, so it does not yet show the cleared selection.
			selectNone();
		}
	};

	private View.OnClickListener bCopyOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			vibrate();
			copy();
			refreshPanel();
			selectNone();
		}
	};

	private View.OnClickListener bPasteOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			vibrate();
			// paste starts a background task, so this refreshPanel reflects the state before the
			// files arrive.
			paste();
			refreshPanel();
		}
	};

	private View.OnClickListener bDeleteOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			vibrate();
			delete();
			refreshPanel();
		}
	};

	private View.OnClickListener bNewFolderOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			vibrate();
			createDirectory();
			refreshPanel();
		}
	};

	private View.OnClickListener bCompressOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			vibrate();
			compress();
			refreshPanel();
		}
	};

	/**
	 * Called when the activity is created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		//Style
		if (savedInstanceState != null && savedInstanceState.getInt("theme", -1) != -1)
			this.mThemeId = savedInstanceState.getInt("theme");
		
		// The preference defaults to true, so the light or dark choice here usually overrides the
		// theme restored from the saved state.
		if (prefs.getBoolean("default_theme", true)) {
			if (prefs.getBoolean("night_theme", false)) {
				this.mThemeId = R.style.AppTheme_Dark;
				setTheme(mThemeId);
			} else {
				this.mThemeId = R.style.AppTheme_Light;
				setTheme(mThemeId);
			}
		}
		
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
		StrictMode.setThreadPolicy(policy);

		// Theme...
		setTheme(mThemeId);
		
		// The theme has already been set above, before this inflation, so the views are built with
		// the chosen style.
		setContentView(R.layout.main_fileexplorer);
		
		setProgressBarIndeterminateVisibility(false);

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

	}
	
	public void onSaveInstanceState(Bundle icicle) 
    {
            super.onSaveInstanceState(icicle);
            // Lets a recreated activity start from the same theme id before preferences are
            // checked again.
            icicle.putInt("theme", this.mThemeId);
    }

	@Override
	protected void onStart() {
		super.onStart();
		// The order matters. initComponents creates the provider that refreshPanel (called at the
		// end of initPanel) reads, and initPanel wires the buttons that refreshPanel changes.
		initPreferences();
		initComponents();
		initPanel();
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        if (prefs.getBoolean("superuser", false)) {
            List<String> cmds = new ArrayList<String>();
            cmds.add("chmod -R 775 /data");
            try {
                    doCmds(cmds);
            } catch (Exception e) {
                    e.printStackTrace();
            }
    }
    }

	private void initPreferences() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Runs once per install. The grid default is chosen from the screen diagonal, then
		// init_app is stored so later starts keep the user's setting.
		if (!prefs.getBoolean("init_app", false)) {
			SharedPreferences.Editor editor = prefs.edit();
			System.out.println("tablet: " + isTablet(this.getApplicationContext()));
			if (isTablet(this.getApplicationContext())) {
				 editor.putBoolean("files_grid", true);
			} else {
				editor.putBoolean("files_grid", false);
			}
			editor.putBoolean("init_app", true);
			editor.commit();
		}
		
		// Read again on every start, so changes made in the settings screen apply when the user
		// comes back.
		showSize = prefs.getBoolean("files_size", true);
		colums_width = prefs.getInt("column_size", 200);
		maximun_size_image_viewer = prefs.getInt("image_viewer_size", 200);
		fileExplorer_grid = prefs.getBoolean("files_grid", false);
		vibrate = prefs.getBoolean("vibrate", true);
		icon_large =  prefs.getBoolean("icon_large", false);
		
		if (prefs.getBoolean("superuser", false)) {
            List<String> cmds = new ArrayList<String>();
            cmds.add("chmod -R 777 /data");
            try {
                    doCmds(cmds);
            } catch (Exception e) {
                    e.printStackTrace();
            }
    }
		
		username = prefs.getString("username_smb", "");
		password = prefs.getString("password_smb", "");
		domain = prefs.getString("domain_smb", "");
	}
	
	/**
	 * Runs the commands in a root shell off the UI thread, each call after the one before, and
	 * then lists the folder again, with the rights they changed.
	 */
	public void doCmds(final List<String> cmds) throws Exception {
		suExecutor.execute(new Runnable() {
			public void run() {
				try {
					// Each call opens a new su process and feeds it the commands on standard
					// input, one per line.
					Process process = Runtime.getRuntime().exec("su");
					DataOutputStream os = new DataOutputStream(process.getOutputStream());

					for (String tmpCmd : cmds) {
						os.writeBytes(tmpCmd + "\n");
					}

					// The shell reads until exit, so sending it ends the session and lets waitFor
					// return instead of waiting forever.
					os.writeBytes("exit\n");
					os.flush();
					os.close();
					process.waitFor();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The refresh is posted even when the shell failed, because the catch above only
				// logs. It runs on the UI thread because the provider's views belong to it.
				runOnUiThread(new Runnable() {
					public void run() {
						provider.refresh();
					}
				});
			}
		});
	}

	private void initComponents() {
		// A new provider on every start replaces the static one. Anything it held that is not kept
		// in this class's statics is lost.
		provider = new FileDataProvider(this);

		((FileListView) findViewById(R.id.fileListView)).setAdapter(provider.getAdapter());
		((FileListView) findViewById(R.id.fileListView)).setNumColumns(GridView.AUTO_FIT);
		((FileListView) findViewById(R.id.fileListView)).setGravity(Gravity.CENTER);
		((FileListView) findViewById(R.id.fileListView)).setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		((FileListView) findViewById(R.id.fileListView)).setColumnWidth(colums_width);
		((FileListView) findViewById(R.id.fileListView)).setVerticalSpacing(10);
		((FileListView) findViewById(R.id.fileListView)).setHorizontalSpacing(10);

		((FileListView) findViewById(R.id.fileListView))
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> adapter, View view, int index, long id) {
						// With nothing selected, a tap opens the entry. Once a selection exists,
						// taps toggle the selection instead, and the long-press handler below does
						// the reverse.
						if (provider.selectedFiles == 0) {
							provider.navigateTo(index);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								// The available menu items depend on the folder and the mode, so
								// the menu is rebuilt after each move. invalidateOptionsMenu
								// exists only from Honeycomb on, hence the version check.
								mInvalidateMenuHandler.sendEmptyMessage(0);
							}
							refreshPanel();
							closeSearchView();
						} else {
							provider.selectFile(index);
							refreshPanel();
						}
					}
				});

		((FileListView) findViewById(R.id.fileListView))
				.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> adapter, View view, int index, long id) {
						if (provider.selectedFiles == 0) {
							provider.selectFile(index);
							refreshPanel();
						} else {
							provider.navigateTo(index);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								mInvalidateMenuHandler.sendEmptyMessage(0);
							}
							refreshPanel();
							closeSearchView();
						}
						return true;
					}
				});

		// Restore path for a second or later start in the same process: the static browsing state
		// is reused instead of the stored start folder.
		if (active) {
			if (modeSMB) {
				try {

					// The result is discarded. When currentDirectorySMB is still null this throws,
					// and the catch below falls back to the local folder.
					currentDirectorySMB.getParent();
					if (currentDirectorySMB.getCanonicalPath().equals("smb://")) {
						provider.searchSMB();
					} else {
						String name = currentDirectorySMB.getName();
						// To re-enter the current share folder, the provider is placed at its
						// parent and then told to open an entry named after the folder.
						provider.currentDirectorySMB = new SmbFile(currentDirectorySMB.getParent());
						provider.navigateTo(new FileListAdapterEntry(new File(name), false, null, true));
					}
					

				} catch (Exception ex) {

					// Any SMB failure, including a null folder, shows the last local folder
					// instead.
					provider.navigateTo(currentDirectory);
				}

			} else {

				provider.navigateTo(currentDirectory);
				// Puts the last search results back on top of the folder listing, using the static
				// files and query.
				if (search) {
					provider.search(files, getString(R.string.search) + query);					
				}

			}
		} else {

			// First start in this process. If the stored folder differs from the
			// initial_current_directory string, that folder is opened; otherwise the provider's
			// root view is shown.
			String directory = prefs.getString("current_directory", getString(R.string.initial_current_directory));
			if (!directory.equals(getString(R.string.initial_current_directory))) {
				currentDirectory = new FileListAdapterEntry(new File(directory), false, null, true);
				provider.navigateTo(currentDirectory);
			} else {
				provider.root();
			}

			
			active = true;
		}

	}

	private void initPanel() {
		bRename = (Button) findViewById(R.id.button_rename);
		bRename.setOnClickListener(bRenameOnClickListener);
		resizeButton(bRename);
		bShare = (Button) findViewById(R.id.button_share);
		bShare.setOnClickListener(bShareOnClickListener);
		resizeButton(bShare);
		bSend = (Button) findViewById(R.id.button_send);
		bSend.setOnClickListener(bSendOnClickListener);
		resizeButton(bSend);
		bCut = (Button) findViewById(R.id.button_cut);
		bCut.setOnClickListener(bCutOnClickListener);
		resizeButton(bCut);
		bCopy = (Button) findViewById(R.id.button_copy);
		bCopy.setOnClickListener(bCopyOnClickListener);		
		resizeButton(bCopy);
		bPaste = (Button) findViewById(R.id.button_paste);
		bPaste.setOnClickListener(bPasteOnClickListener);
		resizeButton(bPaste);
		bDelete = (Button) findViewById(R.id.button_delete);
		bDelete.setOnClickListener(bDeleteOnClickListener);
		resizeButton(bDelete);
		bNewFolder = (Button) findViewById(R.id.button_newFolder);
		bNewFolder.setOnClickListener(bNewFolderOnClickListener);
		resizeButton(bNewFolder);
		bCompress = (Button) findViewById(R.id.button_compress);
		bCompress.setOnClickListener(bCompressOnClickListener);
		resizeButton(bCompress);

		// Buttons start in their layout visibility until this first refresh matches them to the
		// provider's state.
		refreshPanel();

	}
	
	private void resizeButton(Button button) {
		
		// Requires each button background to be a BitmapDrawable; any other drawable type fails
		// this cast.
		Bitmap bitmapOrg = ((BitmapDrawable) button.getBackground()).getBitmap();

		DisplayMetrics metrics = getResources().getDisplayMetrics();
	    int width = bitmapOrg.getWidth();
	    int height = bitmapOrg.getHeight();
	    int widthDivisor = 10;
	    // Each button becomes a square one tenth of the screen width, capped at 256 pixels. For
	    // example, 1080 pixels wide gives 108 by 108, and 3000 gives 300, which is capped to 256.
	    int newWidth = metrics.widthPixels/widthDivisor;
	    int newHeight = metrics.widthPixels/widthDivisor;
	    if (newHeight>256 || newWidth>256) {
	    		newWidth = 256;
	    		newHeight= 256;
	    	}

	    // calculate the scale
	    float scaleWidth = ((float) newWidth) / width;
	    // Width and height are scaled separately, so the aspect ratio is not kept. A 64 by 48
	    // bitmap going to 108 square is scaled by 1.6875 and 2.25.
	    float scaleHeight = ((float) newHeight) / height;

	    // create a matrix for the manipulation
	    Matrix matrix = new Matrix();
	    // resize the bit map
	    matrix.postScale(scaleWidth, scaleHeight);
	    // recreate the new Bitmap
	    Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);

		BitmapDrawable bmd = new BitmapDrawable(Resources.getSystem(),  resizedBitmap);
		button.setBackgroundDrawable(bmd);
	}

	/**
	 * Needs provider and all buttons to be set, so it must not run before initPanel.
	 */
	public void refreshPanel() {
		if (modeSMB) {
			//Options
			if (provider.canWrite) {
				bNewFolder.setVisibility(View.VISIBLE);
			} else {
				bNewFolder.setVisibility(View.GONE);
			}
			
			if (provider.canRename) {
				bRename.setVisibility(View.VISIBLE);
			} else {
				bRename.setVisibility(View.GONE);
			}
			// In SMB mode compress, share, send and cut are always hidden, whatever is selected.
			// Copy, paste, delete, rename and new folder still follow the provider's flags.
			bCompress.setVisibility(View.GONE);
			
			//Selection	
			bShare.setVisibility(View.GONE);
			bSend.setVisibility(View.GONE);
			bCut.setVisibility(View.GONE);
			
			if (provider.selectedFiles > 0) {
				bCopy.setVisibility(View.VISIBLE);
			} else {
				bCopy.setVisibility(View.GONE);
			}
			if (provider.canPaste) {
				bPaste.setVisibility(View.VISIBLE);
			} else {
				bPaste.setVisibility(View.GONE);
			}
			
			if (provider.canDelete) {
				bDelete.setVisibility(View.VISIBLE);
			} else {
				bDelete.setVisibility(View.GONE);
			}
			} else {
				//Options
				if (provider.canWrite) {
					bNewFolder.setVisibility(View.VISIBLE);
				} else {
					bNewFolder.setVisibility(View.GONE);
				}
				if (provider.canRename) {
					bRename.setVisibility(View.VISIBLE);
				} else {
					bRename.setVisibility(View.GONE);
				}
				// Compress needs exactly one selected entry and a writable folder. Share below
				// also needs exactly one, while send, cut and copy accept any number above zero.
				if (provider.selectedFiles == 1 && provider.canWrite) {
					bCompress.setVisibility(View.VISIBLE);
				} else {
					bCompress.setVisibility(View.GONE);
				}
				//Selection
				if (provider.selectedFiles == 1) {
					bShare.setVisibility(View.VISIBLE);
				} else {
					bShare.setVisibility(View.GONE);
				}
				if (provider.selectedFiles > 0) {
					bSend.setVisibility(View.VISIBLE);
					bCut.setVisibility(View.VISIBLE);
					bCopy.setVisibility(View.VISIBLE);
				} else {
					bSend.setVisibility(View.GONE);
					bCut.setVisibility(View.GONE);
					bCopy.setVisibility(View.GONE);
				}
				if (provider.canPaste) {
					bPaste.setVisibility(View.VISIBLE);
				} else {
					bPaste.setVisibility(View.GONE);
				}
				
				if (provider.canDelete) {
					bDelete.setVisibility(View.VISIBLE);
				} else {
					bDelete.setVisibility(View.GONE);
				}
			}
	}

	private void renameFile() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(FileExplorer.this);
		dialog.setTitle(getString(R.string.rename_file));
		dialog.setMessage(getString(R.string.new_name));
		final EditText input = new EditText(FileExplorer.this);

		// Prefills the current name when the provider has a selected file; otherwise the field
		// starts empty.
		File toRename = provider.selectedFile;
		if (toRename != null) {
			input.setText(toRename.getName());
		}

		dialog.setView(input);

		dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				try {
					// Any exception from the rename becomes a short toast with its message. The
					// list is refreshed in both cases.
					provider.rename(input.getText().toString());
				} catch (Exception e) {
					Toast toast = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT);
					toast.show();
				}

				provider.refresh();
			}
		});

		dialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		dialog.show();
	}

	private void createDirectory() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(FileExplorer.this);
		dialog.setTitle(getString(R.string.new_folder));
		dialog.setMessage(getString(R.string.folder_name));
		final EditText input = new EditText(FileExplorer.this);

		dialog.setView(input);

		dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				try {
					// Only IOException is turned into a toast here; other exceptions from
					// createDirectory are not caught.
					provider.createDirectory(input.getText().toString());
				} catch (IOException e) {
					Toast toast = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT);
					toast.show();
				}

				provider.refresh();
			}
		});

		dialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		dialog.show();
	}
	
	private void selectAll() {
		provider.selectAll();
	}
	
	private void selectNone() {
		provider.selectNone();
	}

	private void compress() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(FileExplorer.this);
		dialog.setTitle(getString(R.string.zipping_title));
		dialog.setMessage(getString(R.string.zipping_summary));

		dialog.setPositiveButton(getString(R.string.file_zip), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				compressExecute(ZIP);
			}
		});
		dialog.setNeutralButton(getString(R.string.file_tar_gz), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				compressExecute(TAR_GZ);
			}
		});
		
		// XZ is only offered for a single regular file
		if (provider.selectedFiles == 1 && !(provider.selectedFile.isDirectory())) {
			dialog.setNegativeButton(getString(R.string.file_xz), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					compressExecute(XZ);
				}
			});
		} else {
			// When a single regular file is selected, the XZ choice takes the negative slot, so
			// that dialog shows no Cancel button.
			dialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
		}

		dialog.show();
	}

	private void compressExecute(int type) {
		FileActionDialog dialog = new FileActionDialog(this, getString(R.string.zipping_title));
		// The provider builds the compress task with the progress dialog, and it is started at
		// once.
		provider.compress(dialog, type).execute();
	}

	private void share() {
		List<File> elements = new ArrayList<File>();
		// The selection is read from the entries' selected flags rather than from
		// provider.selectedFile.
		for (FileListAdapterEntry i : provider.getList()) {
			if(i.selected)
				elements.add(i.file);
		}
		if(elements.size() == 1){			
			File f = elements.get(0);
			String fileName = elements.get(0).getName();

			if(checkEndsWithInStringArray(fileName, 
					getResources().getStringArray(R.array.fileEndingApk))){
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("application/*");
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
				startActivity(Intent.createChooser(share, "Share APK"));
			}
			else if(checkEndsWithInStringArray(fileName, 
					getResources().getStringArray(R.array.fileEndingAudio))){
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("audio/*");
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile( f ));
				startActivity(Intent.createChooser(share, "Share Audio"));
			}
			else if(checkEndsWithInStringArray(fileName, 
					getResources().getStringArray(R.array.fileEndingMedia))
					|| checkEndsWithInStringArray(fileName, 
							getResources().getStringArray(R.array.fileEndingMediaWebm))){
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("video/*");
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile( f ));
				startActivity(Intent.createChooser(share, "Share Video"));
			}
			else if(checkEndsWithInStringArray(fileName, 
					getResources().getStringArray(R.array.fileEndingImage))){
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("image/*");
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile( f ));
				startActivity(Intent.createChooser(share, "Share Image"));
			}
			else if(checkEndsWithInStringArray(fileName, 
					getResources().getStringArray(R.array.fileEndingTxt))
					|| checkEndsWithInStringArray(fileName, 
							getResources().getStringArray(R.array.fileEndingWebText))){
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/*");
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile( f ));
				startActivity(Intent.createChooser(share, "Share Text"));
			}
			else{
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("application/*");
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile( f ));
				startActivity(Intent.createChooser(share, getString(R.string.share)));
			}
		}else{
			// With nothing selected this still launches the chooser with an empty stream list, but
			// the panel only shows Share when exactly one entry is selected.
			ArrayList<Uri> elementsUris = new ArrayList<Uri>();
			for (File i : elements) {
				elementsUris.add(Uri.fromFile(i));
			}
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, 
					elementsUris);
			shareIntent.setType("application/*");
			startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
		}
	}


	private void send() {
		List<File> elements = new ArrayList<File>();
		for (FileListAdapterEntry i : provider.getList()) {
			if(i.selected)
				elements.add(i.file);
		}
		
		ArrayList<Uri> elementsUris = new ArrayList<Uri>();
		for (File i : elements) {
			elementsUris.add(Uri.fromFile(i));
		}
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, 
				elementsUris);
		shareIntent.setType("application/*");
		startActivity(Intent.createChooser(shareIntent, getString(R.string.send)));

	}

	private void delete() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(FileExplorer.this);
		dialog.setTitle(getString(R.string.delete_title));
		dialog.setMessage(getString(R.string.delete_summary));

		dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				deleteExecute();
			}
		});

		dialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		dialog.show();
	}

	private void deleteExecute() {
		FileActionDialog dialog = new FileActionDialog(this, getString(R.string.delete_title));
		// The confirm dialog only leads here after OK. The provider's delete task reports through
		// the progress dialog.
		provider.delete(dialog).execute();
	}

	private void cut() {
		provider.cut();
	}

	private void copy() {
		provider.copy();
	}

	private void paste() {
		FileActionDialog dialog = new FileActionDialog(this, getString(R.string.paste_title));
		provider.paste(dialog, false).execute();
	}
	
	private boolean checkEndsWithInStringArray(String checkItsEnd,
		  String[] fileEndings){
		  // Plain, case-sensitive endsWith against each entry. An empty array returns false. If
		  // the array held ".jpg", the name "PHOTO.JPG" would not match.
		  for(String aEnd : fileEndings){
		     if(checkItsEnd.endsWith(aEnd))
		      return true;
		  }
		  return false;
		 }
	
	/**
	 * Collects the files whose lowercase name matches a regular expression.
	 * 
	 * @param directorioInicial directory to start the search in
	 * @param mascara regular expression the file names must match
	 * @param listaFicheros list where the matching files are stored
	 * @param busquedaRecursiva whether subdirectories are searched too
	 */
	public static void dameFicheros(File directorioInicial, String mascara,
		LinkedList<File> listaFicheros, boolean busquedaRecursiva) {
		// A start path that is not a directory adds nothing.
		if(directorioInicial.isDirectory()) {
			File[] ficheros = directorioInicial.listFiles();

			// listFiles returns null for folders that cannot be read; those are skipped quietly.
			if(ficheros == null) {
				return;
			}
			for(File file: ficheros) {
				// In recursive mode folders are only descended into, never matched themselves. In
				// flat mode a folder is tested against the mask like a file.
				if(file.isDirectory() && busquedaRecursiva) {
					dameFicheros(file, mascara, listaFicheros, busquedaRecursiva);
				} else if(Pattern.matches(mascara, file.getName().toLowerCase())) {
					listaFicheros.add(file);
				}	
			}
		}
	}
	
	/**
	 * Converts a file mask ('*' any characters, '?' one character, any
	 * other character itself) to a regular expression.
	 */
	public static String dameRegex(String mask){
		String regexMask = mask;
		regexMask = Pattern.quote(regexMask);
		// Pattern.quote wraps the mask in \Q...\E, and each wildcard closes the quote, inserts its
		// regex and reopens it. For example, "*abc*" becomes \Q\E.*\Qabc\E.*\Q\E, which matches
		// any name containing abc.
		regexMask = regexMask.replace ("*", "\\E.*\\Q");
		regexMask = regexMask.replace ("?", "\\E.\\Q");
		return regexMask;
	}

	public void vibrate() {
		if (vibrate) {
			// Fixed 50 ms pulse, skipped when the vibrate preference is off.
			vibrator.vibrate(50);
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean result;
	    // Only the first down event of the back key is tracked, so the action happens on release
	    // and a held key does not repeat it.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	        event.startTracking();
	        result = true;
	    } else {
	        result =  super.onKeyDown(keyCode, event);
	    }
	    return result;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    boolean result;
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {

	        // up() returning -1 means the provider cannot go higher. The activity then finishes
	        // and the process exits, which also resets the static state and the active flag.
	        if (provider.up() == -1) {
	        		finish(); // ends the program
	        		System.exit(0);
	        } else {
	        		refreshPanel();
	        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						mInvalidateMenuHandler.sendEmptyMessage(0);
					}
	        }
	        result = true;
	    } else {
	        result =  super.onKeyUp(keyCode, event);
	    }
	    return result;
	}

	
	//Options menu
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.main_activity, menu);
	    
	    
	    
	    // SearchView exists only from Honeycomb on, so older devices skip this setup and use
	    // launchShearchDialog instead.
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {	    	    
	    //init Searchview
	    MenuItem searchItem = menu.findItem(R.id.menu_search);
	    
	    // Get the SearchView and set the searchable configuration
	    mSearchView = (SearchView) searchItem.getActionView();
	    
	    mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	    	@Override
	        public boolean onQueryTextSubmit(String query) {
	        	// Close SearchView
	            closeSearchView();
	        	//Launch search task
	        	new SearchTask().execute(query);
	            return true;
	        }

	        @Override
	        public boolean onQueryTextChange(String newText) {
	            return true;
	        }

	    });
	    mSearchView.setSubmitButtonEnabled(true);
	   
	    setupSearchView(searchItem);
	    }
	    return super.onCreateOptionsMenu(menu);
	}
	

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// clean
		menu.clear();
		
		//Inflate
		getMenuInflater().inflate(R.menu.main_activity, menu);
		
		// The menu is rebuilt from scratch on every prepare, so items removed earlier come back.
		// Only the switch to the other mode is left: SMB shows menu_local, local shows menu_smb.
		if (modeSMB) {
			menu.removeItem(R.id.menu_smb);
		} else {
			menu.removeItem(R.id.menu_local);
		}
		
	
		//init Searchview
		if (currentDirectory.file.toString().equals("/") || modeSMB) {
			// Search is hidden at the file system root and in SMB mode, since the search task
			// walks only local folders under currentDirectory.
			menu.removeItem(R.id.menu_search);
		} else {
			//init Searchview
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {	    	    
		    MenuItem searchItem = menu.findItem(R.id.menu_search);
		    
		    // Get the SearchView and set the searchable configuration
		    mSearchView = (SearchView) searchItem.getActionView();
		    
		    mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
		    	@Override
		        public boolean onQueryTextSubmit(String query) {
		        	// Close SearchView
		            closeSearchView();
		        	//Launch search task
		        	new SearchTask().execute(query);
		            return true;
		        }

		        @Override
		        public boolean onQueryTextChange(String newText) {
		            return true;
		        }

		    });
		    mSearchView.setSubmitButtonEnabled(true);
		   
		    setupSearchView(searchItem);
		    }
		}
	    
		
	    
	    return super.onPrepareOptionsMenu(menu);
	}

	private void setupSearchView(MenuItem searchItem) {

	    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
	    if (searchManager != null) {
	        List<SearchableInfo> searchables = searchManager.getSearchablesInGlobalSearch();

	        // Try to use the "applications" global search provider
	        SearchableInfo info = searchManager.getSearchableInfo(this.getComponentName());
	        // There is no break, so the last global searchable whose suggest authority starts with
	        // "applications" wins. If none does, this activity's own searchable info stays.
	        for (SearchableInfo inf : searchables) {
	            if (inf.getSuggestAuthority() != null
	                    && inf.getSuggestAuthority().startsWith("applications")) {
	                info = inf;
	            }
	        }
	        mSearchView.setSearchableInfo(info);
	    }
	    
    //init Searchview
    mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
    	@Override
        public boolean onQueryTextSubmit(String query) {
        	// Close SearchView
            closeSearchView();
        	//Launch search task
        	new SearchTask().execute(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return true;
        }

    });

	}
	
	public void closeSearchView() {
        // Close the ActionBar SearchView
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	// Only acts when the view is on screen: it collapses the action view and clears the
        	// text so the next search starts empty.
        	if (mSearchView.isShown()) {
        		mSearchView.onActionViewCollapsed();
        		mSearchView.setQuery("", false);
        	}
		}
    }
	
	

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
	    boolean retValue = false;
	    switch(menuItem.getItemId()) {
	        case R.id.menu_settings:
	        	// Settings use the older preference activity before Honeycomb and the newer one
	        	// from Honeycomb on.
	        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {	        
	        		startActivity(new Intent(FileExplorer.this, SettingsPreferenceOld.class));
	        	} else {
					startActivity(new Intent(FileExplorer.this, SettingsPreference.class));
	        	}
	            retValue = true;
	            break;
	        case R.id.menu_search:
	        	// On Honeycomb and later the search item expands its SearchView, so nothing more
	        	// is done here.
	        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {	        
	        		launchShearchDialog();	
	        	}
	            retValue = true;
	            break;
	        case R.id.menu_smb:
	        	// After the provider switches to the SMB listing, the panel and menu are refreshed
	        	// to match.
	        	provider.searchSMB();
	        	refreshPanel();
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mInvalidateMenuHandler.sendEmptyMessage(0);
				}
	        	retValue = true;
	            break;
	        case R.id.menu_smb_connect_to:
	        	//SMB
        		provider.launchAuthenticationHostDialog();
	        	refreshPanel();
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mInvalidateMenuHandler.sendEmptyMessage(0);
				}
	        	retValue = true;
	        	break;
	        case R.id.menu_local:
	        	// Leaves SMB mode and reopens the last local folder, which stayed in the static
	        	// currentDirectory while browsing shares.
	        	modeSMB = false;
	        	provider.navigateTo(currentDirectory);
	        	refreshPanel();
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mInvalidateMenuHandler.sendEmptyMessage(0);
				}
	        	retValue = true;
	        	break;
	        case R.id.menu_select_all:
	        	selectAll();
	        	refreshPanel();
	        	retValue = true;
	        	break;
        	case R.id.menu_select_none:
        		selectNone();
        		refreshPanel();
        		retValue = true;
        		break;	
	            
	        default:
	            retValue = super.onOptionsItemSelected(menuItem);
	            break;
	    }
	    return retValue;
	}
	
	public void launchShearchDialog() {
		LayoutInflater inflater = this.getLayoutInflater();
		final View view = inflater.inflate(R.layout.main_fileexplorer_search, (ViewGroup) findViewById(R.id.search_view));
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
		.setTitle(getString(R.string.menu_search))
		.setView(view)
		.setIcon(android.R.drawable.ic_menu_search)
		.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.setPositiveButton(getString(R.string.menu_search), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				EditText queryText = (EditText)view.findViewById(R.id.query_search);
				// The text is passed as is to SearchTask, so a '*' or '?' typed by the user acts
				// as a wildcard.
				String query = queryText.getText().toString();
				//Launch search task
	        	new SearchTask().execute(query);
			}
		});
		dialog.show();
		
}
	
	/**
	 * Class that does the search in an async task
	 * @see AsyncTask
	 */
	private class SearchTask extends AsyncTask<String, Void, String> {

		private LinkedList<File> ficherosJava;

		@Override
		protected String doInBackground(String... params) {
			

			// Empezamos el algoritmo

			ficherosJava = new LinkedList<File>();

			// Stored in the static query so the result title can be rebuilt after the activity
			// restarts.
			query = params[0];
			
			// The query is lowercased and wrapped in '*', so it matches anywhere in a lowercased
			// file name. For example, "a?c" becomes the mask "*a?c*", which matches "xabc.txt".
			dameFicheros(currentDirectory.file, dameRegex("*"+params[0].toLowerCase()+"*"), ficherosJava, true);

			String files = "";

			for(int i=0; i<ficherosJava.size(); i++) {
				files += '\n' + ficherosJava.get(i).toString();
			}
			return "Encontrados " + ficherosJava.size() + " ficheros" + files;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(null);
			
			// Runs on the UI thread after the walk. The matches are copied into the static array
			// that initComponents reuses.
			files = new File[ficherosJava.size()];
			for(int i=0; i<ficherosJava.size(); i++) {
				files[i] = ficherosJava.get(i);
			}
			
			provider.search(files, getString(R.string.search) + query);
			
		}
		
		
	}
	
	/**
	 * Detects whether the current device is a tablet, by checking that the
	 * screen diagonal is at least 6 inches.
	 * 
	 * @param context
	 *            Context of the application.
	 * @return returns true if the device is a tablet, otherwise returns
	 *         false.
	 */
	public boolean isTablet(Context context) {
		boolean tablet = false;
		try {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// Pixels divided by dpi gives inches per side. For example, 1200 by 1920 at 213 dpi
			// gives 5.63 and 9.01, a diagonal of about 10.6, so it counts as a tablet. 1080 by
			// 1920 at 440 dpi gives 2.45 and 4.36, about 5.0, so it does not.
			float screenWidth = dm.widthPixels / dm.xdpi;
			float screenHeight = dm.heightPixels / dm.ydpi;
			if (Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2)) >= 6.0) {
				tablet = true;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return tablet;
	}
	
	/**
	 * Menu rebuilds are queued as messages, so invalidateOptionsMenu runs after the current click
	 * or key handler returns. Callers post only on Honeycomb or later, where that method exists.
	 */
	public Handler mInvalidateMenuHandler = new Handler() {
	    public void handleMessage(Message m) {
	    	super.handleMessage(m);
	    	invalidateOptionsMenu();
	    }
	};
	


}
