/*
 * Loads an image for an ImageView on a background thread, using a file cache whose paths mirror
 * the URL path under CachePath. The cached file is reused unless it is missing or fromUrlOnly
 * forces a new download. onPostExecute sets the drawable and calls loadimageSuccessful, or calls
 * loadimageFailed when nothing loaded. setTaskHandlerimage must be called before execute, because
 * both outcomes call the handler.
 */
package com.example.oldmanphone;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class downloadimage extends AsyncTask<String, Void, Drawable>{
	HttpTaskHandlerimage taskHandler;
	private ImageView currimagesview;
	private String localimagePath;
	private boolean fromUrlOnly=false;
	private boolean append;
	
	public downloadimage(ImageView imagesview,String CachePath,boolean UrlOnly){
		currimagesview=imagesview;
		localimagePath=CachePath;
		fromUrlOnly=UrlOnly;
	}

	@Override
	protected Drawable doInBackground(String... params) {
		return loadImageFromNetwork(params[0]);
	}

	@Override
	protected void onPostExecute(Drawable result) {
		if(result!=null){
			currimagesview.setImageDrawable(result);
			taskHandler.loadimageSuccessful();
		}else{
			taskHandler.loadimageFailed();
		}
	}
	
	private Drawable loadImageFromNetwork(String imageUrl)
	{
		Drawable bitmap = null;
		try
		{
			String filepath = localimagePath+ new URL(imageUrl).getFile();
			File file = new File(filepath);
			if(!file.exists()||fromUrlOnly){
				String dirpath=filepath.substring(0, filepath.lastIndexOf("/"));
				File dir = new File(dirpath); 
				if (!dir.exists()) {
					dir.mkdirs(); // create folders where write files
				}
				InputStream in = new URL(imageUrl).openStream();
				FileOutputStream fout = new FileOutputStream(filepath,append );
                byte[] byteArr = new byte[8192];
                int i;
                try {
                    while ((i = in.read(byteArr)) > 0) {
                    	fout.write(byteArr, 0, i);
                    }
                } catch (IOException e) {
                    // Deletes the partial file so a later call won't read it as a cached image,
                    // then rethrows so the outer catch returns null.
                    file.delete();
                    throw e;
                } finally {
                    in.close();
                    fout.close();
                }
                // If the saved bytes can't be decoded, createFromPath returns null, which also
                // ends in loadimageFailed.
                bitmap = Drawable.createFromPath(filepath);
			}else{
				bitmap = Drawable.createFromPath(filepath);
			}
		}
		catch (IOException e){
			bitmap =null;
		}
		return bitmap;
	}

	//设置任务执行状态监听  
	public void setTaskHandlerimage(HttpTaskHandlerimage httpTaskHandler){  
		this.taskHandler = httpTaskHandler;  
	} 
	    
	//自定义任务执行消息反馈处理  
	public interface HttpTaskHandlerimage 
	{  
		public void loadimageSuccessful();  
		public void loadimageFailed();
	}
}
