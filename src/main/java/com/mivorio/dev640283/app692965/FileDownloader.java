/*
 * Downloads one URI per queued intent to a file or directory path on the IntentService worker
 * thread, and reports each stage by broadcast: downloading, progress, error, cancelled or
 * downloaded. onHandleIntent reads the extras and hands them to downloadFile, which picks the
 * target file, holds a Wi-Fi lock, opens the connection through HttpDownloader, rejects listed
 * content types and streams the body through a ProgressListener. Cancel requests arrive on the
 * main thread in onStartCommand, or through onDestroy. Both set the service flag and the current
 * listener's flag, so fromUri, cancelled and listener are shared across threads.
 */
package com.mivorio.dev640283.app692965;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Written by the worker in onHandleIntent and read on the main thread in onStartCommand to
	 * match a CANCEL request to the running download.
	 */
	private volatile String fromUri;
	/**
	 * Checked by onHandleIntent after downloadFile returns, so a cancel sends the cancelled
	 * broadcast instead of the downloaded one, even when a file came back.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced with a new instance at the start of each download; cancel paths flag whichever
	 * instance is current.
	 */
	volatile ProgressListener listener;
	
	/**
	 * Bridges HttpDownloader callbacks to progress broadcasts and carries the per-download cancel
	 * flag back to HttpDownloader.
	 */
	private final class ProgressListener implements HttpDownloader.TransferCallback{
		
		ProgressListener (String spec){
			url = spec;
		}
		
		private String url;
		private long totalBytes;
		volatile boolean cancelled;

		/**
		 * Sends no broadcast once cancelled, and returns the flag on every call so HttpDownloader
		 * learns of a cancel at its next progress report.
		 */
		@Override
		public final boolean onProgress(long bytesTransferred) {
			if(!cancelled)
				broadcastProgress(url, bytesTransferred, totalBytes);
			return cancelled;
		}

		/**
		 * Running sum of all written chunks, sent as the TOTAL_BYTES extra; writes of 4096 and
		 * then 1024 bytes give 5120.
		 */
		@Override
		public final void onBytesWritten(long nBytes) {
			totalBytes += nBytes;
		}
		
	}
	
	
	private void broadcastProgress(String uri,long progress,long total){
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.PROGRESS");
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
		// or it will not match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI",uri);
		intent.putExtra("com.mivorio.dev640283.app692965.extra.PROGRESS_BYTES", progress);
		intent.putExtra("com.mivorio.dev640283.app692965.extra.TOTAL_BYTES", total);
		sendBroadcast(intent);
	}
	
	private void broadcastDownloading(String uri,String to){
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI",uri);
		intent.putExtra("com.mivorio.dev640283.app692965.extra.TO_PATH", to);
		sendBroadcast(intent);
	}

	private void broadcastError(String uri,String error){
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI",uri);
		intent.putExtra("com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE",error);
		sendBroadcast(intent);
	}
	
	
	private void broadcastDownloaded(String uri,String path,boolean autoPlay){
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI",uri);
		intent.putExtra("com.mivorio.dev640283.app692965.extra.TO_PATH", path);
		intent.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", autoPlay);
		sendBroadcast(intent);
	}
	
	private void broadcastCancelled(String uri){
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.CANCELLED");
		intent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI",uri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	public FileDownloader(){
		super("FileDownloader");
	}

	@Override
	public void onDestroy(){
		cancelled = true;
		if(listener != null)
			listener.cancelled = true;
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			String action = intent.getAction();
			if((action != null) && action.equals("com.mivorio.dev640283.app692965.FileDownloader.action.CANCEL")){
				String uri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if((uri == null) || ((uri.length() > 0) && uri.equals(fromUri))){
					cancelled = true;
					if(listener != null)
						listener.cancelled = true;
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null for a null uri or path, a null connection or any IOException (after an error
	 * broadcast). It returns an existing file untouched when overwrite is false, and throws
	 * IllegalArgumentException if no file name can be guessed.
	 */
	private File downloadFile(String uri,String to,String accept,Collection<String> unAcceptable,boolean overwrite){
		File result = null;
		if((uri == null) || (to ==null)) return result;
		WifiManager.WifiLock wifiLock = null;
		
		// get a download target file
		File f = new File(to);
		if(f.isDirectory()){
			String fileName = URLUtil.guessFileName(uri, null, null);
			if (fileName == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
	        f = new File(f,fileName);
		}
	
		// file exists, not overwriting - all done. 
		if(!overwrite && f.exists()) return f;
			
        // hold a wifi lock while downloading
        WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        
        try{
			if(wifiLock != null){
		    	// Not reference-counted, so the single release in finally frees it however many
		    	// times acquire ran.
		    	wifiLock.setReferenceCounted(false);
		    	try{
		        	wifiLock.acquire();
		    	}catch(UnsupportedOperationException e){
		    		// can't do much
		    		e.printStackTrace();		    		
		    	}
		   	}
            
	        // announce the download
	        String t = f.getAbsolutePath();
	        broadcastDownloading(uri,t);
	        
	        // tracks progress and cancellation
	       	listener = new ProgressListener(uri);
	        
	        // open the connection
	        if (uri == null) throw new IllegalArgumentException("spec cannot be null");
	        HttpURLConnection connection = HttpDownloader.openConnection(uri, accept, null,30*1000,60*1000);
	        if (connection != null){
	        	// Check mime-type	            
	        	if((unAcceptable == null) || !HttpDownloader.isUnacceptableContentType(connection, unAcceptable)){
	        		// OK, download it
		        	HttpDownloader.download(connection, f, listener);
	        	}else{
	            	connection.disconnect();
	            	// FileNotFoundException is an IOException, so the catch below turns this into
	            	// an error broadcast and a null result.
	            	throw new FileNotFoundException("Unacceptable content-type.");
	            }
	            // Set only when download returns without throwing; a cancelled transfer still
	            // reaches here, and onHandleIntent sorts that case out by checking cancelled
	            // first.
	            result = f;
	        }
	        
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(uri,e.getMessage());
        }finally{
        	// make sure to release lock
        	if((wifiLock != null) && wifiLock.isHeld())
        		wifiLock.release();
	    }
		return result;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// OVERWRITE defaults to true and AUTOPLAY to false; a missing FROM_URI or TO_PATH gives an
		// error broadcast instead of a download.
		fromUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.TO_PATH");
		String accept = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev640283.app692965.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overWrite = intent.getBooleanExtra("com.mivorio.dev640283.app692965.extra.OVERWRITE", true);
		if((fromUri != null) && (toPath != null)){
			File f = downloadFile(fromUri,toPath,accept,unacceptableMimeTypes,overWrite);
			if(cancelled){
				broadcastCancelled(fromUri);
			}else if(f != null){
				boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);
				broadcastDownloaded(fromUri, f.getAbsolutePath(), autoPlay);
			}
		}else
			broadcastError(fromUri,getString(R.string.error_invalid_parameters));
	}
}
