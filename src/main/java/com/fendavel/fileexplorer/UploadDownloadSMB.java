/*
 * Copies one file between an SMB share and local storage in either direction, using jcifs with
 * NTLM credentials. Both copy methods stream through one static buffer, holding its lock for each
 * read-and-write pair, so copies on different threads take turns chunk by chunk. copyFromServer
 * downloads and logs timing; copyFromHost uploads the local file to the server path.
 */
package com.fendavel.fileexplorer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

public class UploadDownloadSMB {

	/**
	 * Static, so every instance and thread shares these 65536 bytes, which is why each use is
	 * synchronized.
	 */
	private static final byte[] buffer = new byte[65536]; 

	public UploadDownloadSMB(){
		// System properties are JVM-wide, so this affects every jcifs client in the process.
		System.setProperty("jcifs.smb.client.rcv_buf_size", "65536");  //incrementar lectura 
		System.setProperty("jcifs.smb.client.snd_buf_size", "65536"); //incrementar escritura
	}

	public void copyFromServer(NtlmPasswordAuthentication auth, String serverPath, String localPath) throws Exception {
		
		SmbFile serverFile = new SmbFile(serverPath, auth);
		
		File localFile = new File(localPath);
		// Asked before the transfer, so the log in finally needs the server no more
		long length = serverFile.length();
		InputStream in = new SmbFileInputStream(serverFile);
		OutputStream out = null;
		
		long time_init = System.currentTimeMillis();
		try {
			out = new FileOutputStream(localFile);
			
			
			int amountRead = -1;
			// Ends when read returns -1 at end of stream; the lock is released between chunks.
			while (true) {
				synchronized (buffer) {
					amountRead = in.read(buffer);
					if (amountRead == -1) {
						break;
					}
					out.write(buffer, 0, amountRead);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {// Whatever happens, log the transfer and close the streams
			long time_end = System.currentTimeMillis();
			
				System.out.println(localPath);				
				// Whole seconds, truncated: 5,000,000 bytes in 2.7 s gives time_s 2 and speed
				// 2,500,000; under one second no speed is printed, avoiding division by zero.
				long time_s = (time_end -time_init)/1000;
				System.out.println("Time: "+time_s+"s");
				System.out.println("Bytes: "+length+"B");
				if (time_s > 0) {
					long speed = length/time_s;
					System.out.println("Speed: "+speed+"KB/s");
				}
					
			
			
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	public void copyFromHost(NtlmPasswordAuthentication auth, String serverPath, String localPath) throws Exception {
		SmbFile serverFile = new SmbFile(serverPath, auth);
		
		File localFile = new File(localPath);
		// Opened before the try, so a missing local file throws before any server stream is
		// created.
		InputStream in = new FileInputStream(localFile);
		OutputStream out = null;
		try {
			out = new SmbFileOutputStream(serverFile);

			int amountRead = -1;
			while (true) {
				synchronized (buffer) {
					amountRead = in.read(buffer);
					if (amountRead == -1) {
						break;
					}
					out.write(buffer, 0, amountRead);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {// Whatever happens, close the streams
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}
	
	
	

}
