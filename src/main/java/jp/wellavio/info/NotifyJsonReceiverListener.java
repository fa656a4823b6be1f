/*
 * Receives the outcome of a NotifyJsonReceiver fetch: the parsed object or a failure.
 */
package jp.wellavio.info;

import org.json.JSONObject;

public interface NotifyJsonReceiverListener {
	public void onReceiveJson(JSONObject obj);
	public void onFailReceiveJson();
}
