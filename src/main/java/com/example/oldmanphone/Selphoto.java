package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//选择头像：用系统的图片选择器选图，交给Imagecut裁剪，裁剪成功(1)后把结果返回给BookAdd
public class Selphoto extends Activity {
	final int _selimage=1,_imagecut=2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState==null){
			Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent,_selimage);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==_selimage&&resultCode==RESULT_OK&&data!=null&&data.getData()!=null){
			//把选中的图片复制到缓存目录，Imagecut按文件名读取
			String file=getCacheDir().getPath()+"/selphototmp.jpg";
			try{
				InputStream in=getContentResolver().openInputStream(data.getData());
				OutputStream out=new FileOutputStream(file);
				byte[] buf=new byte[8192];
				for(int n;(n=in.read(buf))>0;)out.write(buf,0,n);
				in.close();
				out.close();
				Intent intent=new Intent(this,Imagecut.class);
				intent.putExtra("file",file);
				intent.putExtra("imagewidth",200);
				intent.putExtra("imageheight",200);
				startActivityForResult(intent,_imagecut);
				return;
			}catch(IOException e){
			}
		}else if(requestCode==_imagecut&&resultCode==1){
			setResult(1,new Intent());
		}
		finish();
	}
}
