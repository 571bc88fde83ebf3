/*
 * Compares dotted versions segment by segment as integers, non-numeric segments counting as 0:
 * 1.10 beats 1.9, 1.2.1 beats 1.2 because the shared segments tie, and an empty or null side gives
 * false.
 */
package com.e3.update.pubsub;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class Compare {
	public static boolean greaterThan(String versionA, String versionB) {
		if(StringUtils.isNotEmpty(versionA) && StringUtils.isNotEmpty(versionB)){
			// 按数字逐段比较版本号，前面各段相同时段数多的版本大
			String[] partsA = StringUtils.split(versionA, ".");
			String[] partsB = StringUtils.split(versionB, ".");
			for (int i = 0; i < partsA.length && i < partsB.length; i++) {
				int partA = NumberUtils.toInt(partsA[i]);
				int partB = NumberUtils.toInt(partsB[i]);
				if (partA != partB) {
					return partA > partB;
				}
			}
			return partsA.length > partsB.length;
		}
		return false;
	}
}
