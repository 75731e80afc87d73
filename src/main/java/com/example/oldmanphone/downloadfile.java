/*
 * Downloads one URL on a background thread into a file under the folder passed in. It keeps the
 * URL's last path segment as the file name and advances the given ProgressBar by bytes copied.
 * While copying, it posts a status notification built from globalClass.myactivity. onPostExecute
 * then passes the local path to taskSuccessful, or calls taskFailed when an IOException made the
 * result null. setTaskHandler must be called before execute, because onPostExecute calls the
 * handler without a null check.
 */
package com.example.oldmanphone;

import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class downloadfile extends AsyncTask<String, Void, String>{
	HttpTaskHandlerdownfile htttaskHandler;
	private String localpath;
	private ProgressBar jindutiao;
	private boolean append;
    private NotificationManager mNotificationManager = null;
    private NotificationCompat.Builder mBuilder = null;
    
	public downloadfile(String savetopath,ProgressBar progressbar){
		localpath=savetopath;
		jindutiao=progressbar;
	}
	@Override
	protected String doInBackground(String... params) {
		return loadFromNetwork(params[0]);
	}

	@Override
	protected void onPostExecute(String pathfile) {
		if(pathfile!=null){
			htttaskHandler.taskSuccessful(pathfile);
		}else{
			htttaskHandler.taskFailed();
		}
	}
	
    private String loadFromNetwork(String Url) {  
    	String localfile = null;  
    	try {  
    		localfile=localpath+Url.substring(Url.lastIndexOf("/"));
    		// Cuts back to the parent folder, "/sdcard/app" in that example, so it can be created
    		// if absent.
    		String filepath=localfile.substring(0, localfile.lastIndexOf("/"));
    		File dir = new File(filepath); 
			if (!dir.exists()) {
				dir.mkdirs(); // create folders where write files
			}
			File file = new File(localfile);
			if (file.exists()) {
				// Removes an earlier copy so the new download starts from an empty file.
				file.delete();
			}
			
    		URL fileUrl = new URL(Url);
            HttpURLConnection conn = (HttpURLConnection) fileUrl.openConnection();
            // The length is used only to size the bar; getContentLength returns -1 when the server
            // sends no length.
            int lenghtOfFile = conn.getContentLength();
            jindutiao.setProgress(1);
            jindutiao.setMax(lenghtOfFile);
            // openStream opens its own connection instead of reading from conn, so the server is
            // contacted twice.
            InputStream in = fileUrl.openStream();
            FileOutputStream fout = new FileOutputStream(localfile,append );
            byte[] buffer = new byte[1024];
            boolean cancelled=false;
            int length = 0;
            bannershow();
            int total = 0;
            try {
                while ( (length = in.read(buffer)) > 0 ) {
                    // The bar shows bytes written before the current chunk, so after a 3000-byte
                    // file it stands at 2048, not 3000.
                    if (jindutiao.getVisibility() == ProgressBar.VISIBLE) {
                        jindutiao.setProgress(total);
                    }
                    fout.write(buffer, 0, length);
                    total += length;
                }    
            } finally {
                in.close();
                fout.close();
            }
            // Clears the notification after a full copy, and the nulled fields make the next
            // bannershow build a fresh manager and builder.
            if (mNotificationManager != null) {
                mNotificationManager.cancelAll();
                mNotificationManager = null;
                mBuilder = null;
            }
            localfile = cancelled?"":localfile;
    	}catch(IOException e) {  
    		e.printStackTrace();  
    		localfile=null;  
    		// Clears the notification on failure, and the null result makes onPostExecute call
    		// taskFailed.
    		if (mNotificationManager != null) mNotificationManager.cancelAll();  //下载失败，收起进度通知
    	}   
  
    	return localfile;  
    }  
    
    //设置任务执行状态监听  
    public void setTaskHandler(HttpTaskHandlerdownfile httpTaskHandler){  
        this.htttaskHandler = httpTaskHandler;  
    } 
    
	public interface HttpTaskHandlerdownfile 
	{  
	    public void taskSuccessful(String filepath);  
	    public void taskFailed();
	}
	
    @SuppressWarnings("static-access")
    private void bannershow(){
    	try {
            if (mNotificationManager == null) {
                mNotificationManager = (NotificationManager) globalClass.myactivity.getSystemService(globalClass.myactivity.NOTIFICATION_SERVICE);
                mBuilder = new NotificationCompat.Builder(globalClass.myactivity);
            }
            Bitmap btm = BitmapFactory.decodeResource(globalClass.myactivity.getResources(), R.drawable.ic_launcher);
            mBuilder.setSmallIcon(R.drawable.ic_launchersmall).setLargeIcon(btm)
                    .setContentTitle(globalClass.myactivity.getString(R.string.app_name))
                    .setContentText(globalClass.myactivity.getString(R.string.updating))
                    .setAutoCancel(false)
                    .setWhen(System.currentTimeMillis());

            mNotificationManager.notify(this.getClass().hashCode()+1, mBuilder.build());
        }catch (Exception e){

        }
    }
}
