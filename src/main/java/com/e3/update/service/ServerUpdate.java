package com.e3.update.service;

import com.e3.update.UpdateConfigure;
import com.e3.update.pubsub.HttpClientService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

/**
 * 升级包下载类
 * 
 */
public class ServerUpdate {
	/**
	 * 下载服务器下载路径
	 * 
	 * @param currentversion
	 * @param copyright
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static String getNewVersionDown(String currentversion, String copyright) throws ClientProtocolException,
			IOException {
		// 放到集合中
		Map map = new HashMap();
		map.put("currentversion", currentversion);
		map.put("copyright", copyright);
		return HttpClientService.httpPostRequest(UpdateConfigure.downAddr, map);
	}

	/**
	 * 获取服务器上的最新版本
	 * 
	 * @param currentversion
	 * @param copyright
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static String getNewVersion(String currentversion, String copyright) throws ClientProtocolException,
			IOException {
		// 放到集合中
		Map map = new HashMap();
		map.put("currentversion", currentversion);
		map.put("copyright", copyright);
		return HttpClientService.httpPostRequest(UpdateConfigure.updateAddr, map);
	}

	/**
	 * Returns an empty string for any input and makes no request.
	 */
	public static String getNewVersionInfo(String currentversion, String copyright) {
		return "";
	}
}
