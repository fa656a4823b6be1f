/*
 * Crash reporter that chains to the handler that was the default when it was constructed. On an
 * uncaught exception it records the stack-trace text under key "log" as an "err_occur" event and
 * submits it through the application's analyticsManager. The finally block always passes the
 * exception on, so the usual crash handling still runs even if reporting throws.
 */
package com.evrenia.util;

import com.evrenia.cdreco.MyApplication;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private MyApplication mApplication;
	private Thread.UncaughtExceptionHandler mDefaultUEH;

	public MyUncaughtExceptionHandler(MyApplication application) {
		this.mApplication = application;
		this.mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	public void uncaughtException(Thread t, Throwable e) {
		try {
			StringWriter stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			recordAnalytics(stackTrace.toString());

		} finally {
			mDefaultUEH.uncaughtException(t, e);
		}
	}


	private void recordAnalytics(String errInfo) {

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("log", errInfo );
			mApplication.analyticsManager.recordLog("err_occur", map, null);
			mApplication.analyticsManager.submitLog();

	}

}
