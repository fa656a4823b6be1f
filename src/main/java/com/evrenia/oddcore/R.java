package com.evrenia.oddcore;

/**
 * 
 * ข้อมูลต่าง ๆ ของไลบราลี
 */
public final class R {

	/**
	 * constructor of R
	 */
	private R() {

	}

	/**
	 * 
	 * ข้อมูล String
	 */
	public static final class string {

		private string() {

		}

		public static final int app_name = 0x7f0f0014;
	}

}
