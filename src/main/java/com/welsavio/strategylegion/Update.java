/*
 * Downloads an update APK and hands it to the system installer. downLoadFile stores the URL in
 * g_download_url, posts to dialog_handler so create_dialog shows a progress dialog, and starts a
 * thread that runs runnable, which calls do_downLoadFile. That method writes the body to
 * strategylegion_updata.apk in external storage and reports through sendMsg to bar_handler: code 0
 * sets the maximum and 1 the progress, both in KB, and 2 dismisses the dialog. Only an error-free
 * download whose package name and signatures match the installed app is opened; a mismatched file
 * is deleted and null returned.
 */
package com.welsavio.strategylegion;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public class Update {
	/**
     * Activity实例
     */
	public static strategylegion g_game = null;
	
	/**
	 * 下载地址
	 */
	public static String g_download_url = null;	
	
	/**
	 * 下载对话框句柄
	 */
	public static ProgressDialog dialog = null;	

	/**
	 * Reached through dialog_handler so the dialog is built on the handler's thread. The dialog
	 * cannot be cancelled, so only message code 2 closes it.
	 */
	public static void create_dialog() {
		dialog = new ProgressDialog(g_game);
		dialog.setMessage("Downloading…");
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(false);
		dialog.show();
	}
	
	/** 
	 * 下载进度的句柄
	 */
	public static Handler bar_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				// arg1 carries KB counts, for example a 5,242,880-byte file gives a maximum of
				// 5120. The dialog_handler message is posted before the download thread starts, so
				// when both handlers share a looper, dialog is already set here.
				switch (msg.what) {
					case 0:
						dialog.setMax(msg.arg1);
						break;
					case 1:
						dialog.setProgress(msg.arg1);
						break;
					case 2:
						dialog.dismiss();
						break;
					default:
						break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
	/** 
	 * 显示下载对话框的句柄
	 */
	public static Handler dialog_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The message content is ignored; the what and arg1 set by downLoadFile play no role
			// here.
			create_dialog();
			super.handleMessage(msg);
		}
	};
	
	public static Runnable runnable=new Runnable() {
		@Override
		public void run() {
			// The URL is read from the static field because a Runnable takes no arguments; if none
			// is set, nothing is downloaded.
			if(g_download_url == null)
				return;				
			System.out.printf("runable do _downLoadFile %s\n", g_download_url);
			do_downLoadFile(g_download_url);
		}
	};
	
	/**
	 * 初始化
	 * @param arg	活动类句柄
	 */
	public static void Init(strategylegion arg) {
		g_game = arg;
	}
	
	 /** 
	 * 打开APK程序代码 
	 * @param file 
	 */  
	public static void openFile(File file) {
		System.out.printf("try to open file.\n");  
		Intent intent = new Intent();  
		// NEW_TASK lets the installer start from this context, and the APK MIME type routes the
		// file to the package installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
		intent.setAction(Intent.ACTION_VIEW);   
		intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
		g_game.startActivity(intent);  
	}  
	
	/**
	 * 检查APK的包名和签名是否与当前程序一致
	 * @param file 
	 */
	private static boolean hasSameSignature(File file) {
		try {
			PackageManager pm = g_game.getPackageManager();
			// Signatures are read from the archive on disk and from the running app; a missing or
			// empty list on either side counts as a mismatch.
			PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(g_game.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			if (!g_game.getPackageName().equals(archive.packageName)) {
				return false;
			}
			// Arrays.equals compares element by element in order, so the two signature lists must
			// match position for position.
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
		
    /** 
     * 开启下载进程
     * @param httpUrl 下载地址
     */  
    public static void downLoadFile(String httpUrl) {
	   	 g_download_url = httpUrl;
		//首先显示等待对话框
		System.out.printf("before downLoadFile showDialog\n");

		// The dialog is requested through a handler and the download runs on a new thread, so
		// downLoadFile returns at once without blocking its caller on network I/O.
		Message m = new Message();
		m.what = 1;
		m.arg1 = 0;
		dialog_handler.sendMessage(m);	

		System.out.printf("after downLoadFile showDialog\n");
		//然后启动线程进行下载
		System.out.printf("downLoadFile start runnable\n");
		Thread t = new Thread(runnable);
		t.start();
	}
    
	/**
	 * 消息转发
	 * @param flag 状态标识
	 * @param size 当前下载结果和结果类型
	 */
	public static void sendMsg(int flag,int size) {
		// flag selects the bar_handler case, and size travels in arg1.
		Message message = new Message();
		message.what = flag;
		message.arg1 = size;
		bar_handler.sendMessage(message);
	}
    
	/** 
	* 下载更新文件
	* @param httpUrl 下载地址
	*/  
    public static File do_downLoadFile(String httpUrl) {
		// Progress is counted in bytes in an int and reported in KB.
		int has_download_size = 0;	
		int download_ok = 1;
		File file;		
		String filepath = Environment.getExternalStorageDirectory().getPath();
		System.out.printf("#####downLoadFile is called,filepath=%s\n", filepath);		
		System.out.printf("#####downLoadFile is called,httpUrl=%s\n", httpUrl);
		   
	    //创建当前目录
		File tmpFile = new File( filepath );
	    if ( !tmpFile.exists() ) {
	    	tmpFile.mkdir();
	    }
	    
	    //设置文件名
	    String filename_with_dir = filepath + "/" + "strategylegion_updata.apk";	    
	    // The name is fixed, so each download overwrites the previous update file once
	    // FileOutputStream opens it.
	    file = new File(filename_with_dir);
	    
	    //连接并下载
		URL url;
		try {
			url = new URL(httpUrl);
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				conn = (HttpURLConnection) url.openConnection();
				is = conn.getInputStream();
				fos = new FileOutputStream(file);
				byte buf[] = new byte[4096];
				conn.connect();
				double count = 0;					
				// A status of 400 or above counts as failure: no body is read and download_ok
				// becomes 0.
				if (conn.getResponseCode() >= 400) {
					//出错了
					System.out.printf("Error.download connection timeout.\n");					
					Toast.makeText(g_game, "连接超时", Toast.LENGTH_SHORT).show();
					download_ok = 0;
				} else {	
					// getContentLength returns -1 when no length is sent, which integer division
					// turns into a maximum of 0. For example, 3,000,000 bytes gives 2929 KB.
					int total_size = conn.getContentLength();
					total_size = total_size / 1024;
					sendMsg(0, total_size);
					
					//不出意外就开始下载
					while (count <= 100)
						if (is != null) {
							// Reads up to 4096 bytes at a time; a result of 0 or -1 (end of
							// stream) ends the loop.
							int numRead = is.read(buf);
							if (numRead <= 0) {
								break;
							} else {
								fos.write(buf, 0, numRead);
								has_download_size += numRead;
								// The value sent is the cumulative total divided by 1024, so after
								// three full buffers 12288 bytes report 12.
								sendMsg(1, has_download_size / 1024);
							}
						} else {
							break;
						}
				}				
			} catch (IOException e) {
				e.printStackTrace();
				download_ok = 0;
			} finally {
				//出错时也关闭连接和文件
				if (conn != null) conn.disconnect();
				// An error while closing also marks the download failed, because the written file
				// may then be incomplete.
				try {
					if (fos != null) fos.close();
					if (is != null) is.close();
				} catch (IOException e) {
					e.printStackTrace();
					download_ok = 0;
				}
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			download_ok = 0;
		}	   
		//无论下载成功与否都关闭对话框
		sendMsg(2, 0);
		
		//如果下载成功则调用安装
		if (download_ok == 1)
		{			
			// The path is checked again before the signature test. A file that fails the test is
			// deleted and null returned, while a missing file still returns the File object.
			if (new File(filename_with_dir).exists()) {
				if (hasSameSignature(file)) {
					System.out.printf("%s exist.try to install\n", filename_with_dir); 
					openFile(file);
				} else {
					System.out.printf("Error,%s signature does not match.\n", filename_with_dir);
					file.delete();
					file = null;
				}
			} else {
				System.out.printf("Error,%s do not exist.\n", filename_with_dir);
			}
		} else {
			// A failed download returns null but leaves any partial file on disk.
			file = null;
		}
		return file;
	}
}
