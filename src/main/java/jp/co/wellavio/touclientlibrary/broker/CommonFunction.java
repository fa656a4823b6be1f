/*
 * Provides string checks for the parser's validation: integer parsing and blank testing.
 */
package jp.co.wellavio.touclientlibrary.broker;

public class CommonFunction {

	public static final String CONST_VALUE_BLANK = "";

	/**
	 * Accepts exactly what Integer.parseInt accepts. For example, "-5" passes, while "1.5" and
	 * values outside the int range fail.
	 */
	public static boolean isNumber( String str ){
		try {
			Integer.parseInt(str);
	      }
	      catch(Exception e){
	          return false;
	      }

		  return true;
	}

	public static boolean isNullOrBlank( String str ) throws Exception {
		try {
			// Trims before comparing, so whitespace-only text such as "  " counts as blank.
			return (str == null || CONST_VALUE_BLANK.equals( str.trim() )) ? true : false;
		}catch( Exception ex ) { throw ex; }
	}
}
