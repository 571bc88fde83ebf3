package com.e3.update.processor;

import com.e3.update.UpdateConfigure;
import com.e3.update.pubsub.HttpClientService;
import com.e3.update.service.ServerUpdate;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class DownloadProcessor {
	private static long downProgress = 0; //文件下载进度
	private static long fileSize = 0; //文件总大小
	private static boolean isDownloadEnd = false; 
	
	static HttpClientService hcs = new HttpClientService();
	/**
	 * init
	 */
	public static void initParam(){
		downProgress    = 0;
		fileSize        = 0;
		isDownloadEnd   = false;
		// A fresh service starts with zero progress and an unfinished flag, so call this before
		// each new download to drop the previous run's state.
		hcs = new HttpClientService();
	}
	/**
	 * 获取新版本的安装包下载地址
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static String getDownURL() throws ClientProtocolException, IOException{
		return ServerUpdate.getNewVersionDown(UpdateConfigure.version,UpdateConfigure.copyright);
	}
	/**
	 * 下载补丁包到本地
	 * @throws IOException 
	 * @throws ClientProtocolException 
	 */
	public static void download(String url, String path) throws ClientProtocolException, IOException{
		hcs.download(url, path);
	}
	public static long getDownProgress(){
		return hcs.getDownProgress();
	}
	public static long getFileSize(){
		return hcs.getFileSize();
	}
	public static boolean isDownloadEnd(){
		return hcs.isDownloadEnd();
	}

}
