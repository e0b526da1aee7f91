package com.fendavel.fileexplorer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fendavel.decompressors.DecompressRAR;
import com.fendavel.decompressors.DecompressTAR;
import com.fendavel.decompressors.DecompressXZ;
import com.fendavel.decompressors.DecompressZIP;

import java.io.File;

public class UnzipActivity extends Activity{
	
	private static final int ZIP = 0;
	private static final int TAR = 1;
	private static final int XZ = 2;
	private static final int RAR = 3;
	private static final String KEY_FILE = "file_unzip";
	private static final String KEY_FILE_TYPE = "file_unzip_type";
	private Button aceptar, cancel,end;
	private EditText text_unzip;
	private TextView text_zip, tv_zip, tv_unzip;
	private String fileName, fileNameOut;
	private int type;
	private ProgressBar bar;

	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	    setContentView(R.layout.main_fileexplorer_unzip);
	    
	    fileName = getIntent().getStringExtra(KEY_FILE);
	    // A missing type extra treats the file as ZIP.
	    type = getIntent().getIntExtra(KEY_FILE_TYPE, ZIP);
	    
	    tv_zip = (TextView)findViewById(R.id.tv_zipfilename);
	    tv_zip.setText(getString(R.string.filename_zip));
	    text_zip = (TextView)findViewById(R.id.zipfilename);
	    text_zip.setText(fileName);
	    
	    tv_unzip = (TextView)findViewById(R.id.tv_edittext_zipfilename);
	    tv_unzip.setText(getString(R.string.extract_in));
	    text_unzip = (EditText)findViewById(R.id.edittext_zipfilename);
	    File file = new File(fileName);
	    fileNameOut = file.getParent();
	    
	    // Strip the archive extension to suggest the output folder name
	    int resta = 0;
	    if(file.getName().endsWith("tar.bzip2")){         		
	    	resta = 10;
		 }else if(file.getName().endsWith("tar.gzip")){
			 resta = 9;
		 }else if(file.getName().endsWith("tar.bz2")){
			 resta = 8;
		 }else if(file.getName().endsWith("tar.gz")){
			 resta = 7;
		 }else if(file.getName().endsWith("tar") || file.getName().endsWith("zip") || file.getName().endsWith("rar")){
			 resta = 4;
		 }else if(file.getName().endsWith("xz")){
			 resta = 3;
		 }
	    text_unzip.setText(file.getName().substring(0, file.getName().length()-resta));
	    
	    aceptar = (Button)findViewById(R.id.button_zipfilename_ok); 
	    aceptar.setText("UnZip");
	    aceptar.setOnClickListener(new View.OnClickListener() {			
			
			@Override
			public void onClick(View v) {
				
				 // Extraction runs off the UI thread. The handler was created with the activity on
				 // the main thread, so the views it changes are touched only there. The button is
				 // disabled at once, so a second tap starts no second extraction.
				 aceptar.setEnabled(false);
				 new Thread(){
					 public void run(){
						 handler.sendEmptyMessage(0);
						 
						 switch (type) {
						 
						    case ZIP:
						    	zip();
						    	break;	
						    
						    case TAR:						        	
						    	tar();
						    	break;
						    	
						    case XZ:						    							    	
						    	xz();
						    	break;
						    	
						    case RAR:						    							    	
						    	rar();
						    	break;
							 
						 } 
						
					 }
				 }.start();
				 		
				
			}
		});
	    
	    cancel = (Button)findViewById(R.id.button_zipfilename_cancel); 
	    cancel.setText("Cancel");
	    cancel.setOnClickListener(new View.OnClickListener() {			
			
			@Override
			public void onClick(View v) {
				finish();		
				
			}
		});
	    
	    end = (Button)findViewById(R.id.button_zipfilename_finish); 
	    end.setText("ok");
	    end.setOnClickListener(new View.OnClickListener() {			
			
			@Override
			public void onClick(View v) {
				// Refresh the shared listing so the extracted files show once this screen closes.
				FileExplorer.provider.refresh();
				finish();		
				
			}
		});
	    end.setVisibility(View.GONE);
	    
	    bar = (ProgressBar)findViewById(R.id.progressBar);
	    bar.setVisibility(View.GONE);	    
	    
	}
	
	/**
	 * Each extractor appends the chosen folder name to fileNameOut in place. Each sends message 1
	 * in finally, so the finish button appears even after a failure, which message 2 reports first.
	 */
	private void zip(){
		
		fileNameOut = fileNameOut+"/"+text_unzip.getText().toString();
		try{					
			
			DecompressZIP.unZipIt(fileName, fileNameOut);
			
			
}		catch(Exception e){
			
			// The fallback runs before finally, so message 1 also waits for the retry.
			secundario();
	
			}finally{
			    	handler.sendEmptyMessage(1);
			  	}
		
	}
	
	
	private void tar(){
		
		fileNameOut = fileNameOut +"/"+text_unzip.getText().toString();
		
		
		DecompressTAR untar = new DecompressTAR(fileName, new File(fileNameOut));
		try{
			untar.untar();
			
		} catch ( Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(2);
		}finally{
		    	handler.sendEmptyMessage(1);
		  	}
	    	
	}
	
	private void xz(){
		
		fileNameOut = fileNameOut +"/"+text_unzip.getText().toString();
		
		
		try {
			DecompressXZ.descompressXZ(fileName, fileNameOut);
		} catch (Exception e) {
			
			e.printStackTrace();
			handler.sendEmptyMessage(2);
		}finally{
	    	handler.sendEmptyMessage(1);
	  	}
	
		
	}
	
	public void rar() {
		
		fileNameOut = fileNameOut +"/"+text_unzip.getText().toString();
		
		// mkdir creates only the last level. The parent is the archive's own folder.
		File f = new File(fileNameOut);
		f.mkdir();
		
		try {
			DecompressRAR.extractArchive(fileName, fileNameOut);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(2);
		}finally{
	    	handler.sendEmptyMessage(1);
	    }

	}
	
	// Fallback when the ZIP decompressor fails: clear the output and retry with FileUtil
	private void secundario(){

		try{
		
			// Remove whatever the failed attempt wrote before retrying into the same path.
			File filedelete = new File(fileNameOut);
			deleteDir(filedelete);
			FileUtil.getZipFiles(fileName, fileNameOut);
			
		}catch(Exception ex){
			ex.printStackTrace();
			handler.sendEmptyMessage(2);
		}
	}
	
	/**
	 * Depth-first delete. It stops at the first entry that cannot be removed, returns false and
	 * leaves the rest. A path that does not exist also returns false.
	 */
	public static boolean deleteDir(File dir) {
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }

	    // The directory is now empty so delete it
	    return dir.delete();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {			
			// 0 means work started, so the choices are hidden and the bar shown. 1 means work
			// ended, so the bar is swapped for the finish button. 2 means it failed, which a toast tells.
			switch(msg.what){
			
			case 0:
				aceptar.setVisibility(View.GONE);
				cancel.setVisibility(View.GONE);
				bar.setVisibility(View.VISIBLE);
				break;
			case 1:
				bar.setVisibility(View.GONE);
				end.setVisibility(View.VISIBLE);
				break;
			case 2:
				Toast toast = Toast.makeText(UnzipActivity.this, getString(R.string.error), Toast.LENGTH_SHORT);
				toast.show();
				break;
			}
			
		}
	};
	

}
