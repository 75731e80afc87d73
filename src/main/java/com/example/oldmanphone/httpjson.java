package com.example.oldmanphone;

import android.os.AsyncTask;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

//向服务器提交参数，返回的JSON按行读成字符串数组
public class httpjson extends AsyncTask<String, Void, ArrayList<String[]>>{
	HttpTaskHandler taskHandler;
	private String baseUrl;
	private Map<String, String> params = new LinkedHashMap<String, String>();
	private String action = "";
	private String error = "";

	public httpjson(String url){
		baseUrl = url;
	}

	//参数名的前缀"0-"表示普通文本字段，提交时去掉
	public void setparam(Map<String, String> pairs){
		params = pairs;
	}

	@Override
	protected ArrayList<String[]> doInBackground(String... actions) {
		action = actions[0];
		HttpURLConnection conn = null;
		try
		{
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				String name = entry.getKey();
				if (name.startsWith("0-")) name = name.substring(2);
				if (body.length() > 0) body.append("&");
				body.append(URLEncoder.encode(name, "UTF-8")).append("=")
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			conn = (HttpURLConnection) new URL(baseUrl + action).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				error = "HTTP " + conn.getResponseCode();
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0 && !isCancelled()) {
				reply.write(buffer, 0, n);
			}
			in.close();
			//每行是一个数组，单个值作一列
			JSONArray rows = new JSONArray(reply.toString("UTF-8"));
			ArrayList<String[]> data = new ArrayList<String[]>();
			for (int i = 0; i < rows.length(); i++) {
				JSONArray row = rows.optJSONArray(i);
				if (row == null) {
					data.add(new String[]{rows.optString(i)});
					continue;
				}
				String[] cells = new String[row.length()];
				for (int j = 0; j < row.length(); j++) cells[j] = row.optString(j);
				data.add(cells);
			}
			return data;
		}
		catch (Exception e)
		{
			error = e.toString();
			return null;
		}
		finally
		{
			if (conn != null) conn.disconnect();
		}
	}

	@Override
	protected void onPostExecute(ArrayList<String[]> result) {
		if (taskHandler == null) return;
		if (result != null)
			taskHandler.taskSuccessful(result, action);
		else
			taskHandler.taskFailed(error);
	}

	//设置任务执行状态监听
	public void setTaskHandler(HttpTaskHandler httpTaskHandler){
		this.taskHandler = httpTaskHandler;
	}

	//自定义任务执行消息反馈处理
	public interface HttpTaskHandler
	{
		public void taskSuccessful(ArrayList<String[]> jsondata, String othervalue);
		public void taskFailed(String othervalue);
	}
}
