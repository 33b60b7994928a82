/*
 * Orders File objects by lastModified, ascending, so a sort puts the oldest first. It returns -1,
 * 0 or 1 directly because casting the difference of two longs to int could overflow.
 */
package com.tencent.street;

import java.io.File;
import java.util.Comparator;

/**
 * 修改时间比较器
 */
final class ModifiedTimeComparator implements Comparator {

	 /**
	  * 比较
	  * 
	  * @param  objl 左值
	  * @param  objr 右值
	  */
	 public final int compare(Object objl, Object objr) {
		 File l = (File) objl;
		 File r = (File) objr;
		 long lt = l.lastModified();
		 long rt = r.lastModified();
		 if (lt < rt) {
			 return -1;
		 } else if (lt == rt) {
			 return 0;
		 } else {
			 return 1;
		 }
	 }
}
