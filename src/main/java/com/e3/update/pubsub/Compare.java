package com.e3.update.pubsub;

import org.apache.commons.lang.StringUtils;

public class Compare {
	public static boolean greaterThan(String versionA, String versionB) {
		if(StringUtils.isNotEmpty(versionA) && StringUtils.isNotEmpty(versionB)){
			// 按字符串字典序比较版本号
			int result = versionA.compareTo(versionB);
			if (result > 0) {
				return true;
			}
		}
		return false;
	}
}
