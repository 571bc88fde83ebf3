/*
 * Wraps the Apache HttpClient: two static helpers send a GET or a form POST and return the body as
 * text, and the instance method download streams a response to a file. Every call builds its own
 * DefaultHttpClient and shuts its connection manager down in finally, so no connection is reused.
 * download records size, bytes written and completion in instance fields, which another thread can
 * poll through the getters while it runs.
 */
package com.e3.update.pubsub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpClientService {
	private static final Log log = LogFactory.getLog(HttpClientService.class);
	
	private long downProgress = 0; //文件下载进度
	private long fileSize = 0; //文件总大小
	private boolean isDownloadEnd = false; 
	
	/**
	 * No timeouts are set and the status code is not checked, so any response body is returned;
	 * the result is null only when the response has no entity.
	 */
	public static String httpGetRequest(String url) throws ClientProtocolException, IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity();
			String responseString = null;
			if (entity != null) {
				responseString = EntityUtils.toString(response.getEntity());
			}
			return responseString;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	public static String httpPostRequest(String url, Map<String, String> params)
			throws ClientProtocolException, IOException {
		HttpClient httpClient = new DefaultHttpClient();     
		// Timeouts are in milliseconds; each map entry becomes a UTF-8 form field, and a null map
		// sends an empty form.
		httpClient.getParams().setParameter("http.connection.timeout", 3000);//连接超时设置3秒
		httpClient.getParams().setParameter("http.socket.timeout", 10000);//响应超时时间设置10秒
		HttpResponse response = null;
		HttpEntity entity = null; 
		HttpPost httpPost = new HttpPost(StringUtils.trim(url));
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		if (params != null) {
			Set set = params.entrySet();
			Map.Entry[] entries = (Map.Entry[]) set
					.toArray(new Map.Entry[set.size()]);
			for (int i = 0; i < entries.length; i++) {
				nvps.add(new BasicNameValuePair(entries[i].getKey().toString(),
						entries[i].getValue().toString()));
			}
		}

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			response = httpClient.execute(httpPost);
			
			entity = response.getEntity();
			String responseString = null;
			if (entity != null) {
				responseString = EntityUtils.toString(response.getEntity());
			}
			return responseString;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Writes the file only for status 200 with an entity; any other status returns normally with
	 * no file and isDownloadEnd unchanged. These fields are never reset here, so a reused instance
	 * keeps the previous run's values until new data arrives.
	 */
	public void download(String url, String path) throws ClientProtocolException, IOException {
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(StringUtils.trim(url));
		log.debug("\u8865\u4e01\u5305\u4e0b\u8f7d\u5730\u5740\uff1a"+StringUtils.trim(url));
		log.debug("\u5199\u5165\u6587\u4ef6\u5730\u5740\uff1a"+path);
		
		FileOutputStream output = null;
		InputStream input = null;
		HttpEntity entity = null;
		try {
			HttpResponse response = httpClient.execute(httpGet);
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				entity = response.getEntity();
				if(entity != null){
					// getContentLength is negative when the server sends no length, so callers
					// computing a percentage must check it.
					fileSize = entity.getContentLength();
					log.debug("\u6587\u4ef6\u603b\u5927\u5c0f\uff1a"+fileSize);
					File storeFile = new File(path);
					output = new FileOutputStream(storeFile);
					input = entity.getContent();
					byte b[] = new byte[1024];
					int j = 0;
					long currProgress = 0;
					while ((j = input.read(b)) != -1) {
						output.write(b, 0, j);
						// Updated after each read of up to 1024 bytes, so a 2500-byte body may
						// report 1024, 2048, then 2500.
						currProgress += j; //记录当前下载进度
						this.downProgress = currProgress;
					}
					isDownloadEnd = true;
					output.flush();
					output.close();
				}
			}
		} finally {
			// Runs on failure too, leaving any partly written file in place; consume releases the
			// entity before the streams and client are closed.
			if(entity != null)
				EntityUtils.consume(entity);//释放连接资源
			if(output!=null)
				output.close();
			if(input != null)
				input.close();
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	public long getDownProgress() {
		return downProgress;
	}
	public long getFileSize() {
		return fileSize;
	}
	public boolean isDownloadEnd() {
		return isDownloadEnd;
	}
}
