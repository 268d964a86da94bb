/*
 * Builds log tags as PREFIX, then ": ", then the class's simple name.
 */
package br.com.renrabex.taxifonecliente.remote.util;

public class LogUtil {
	
	public static String PREFIX = "TaxifoneApp";
	
	public static String getTag(Class clazz) {
		return PREFIX + ": " + clazz.getSimpleName();
	}

}
