/*
 * Exposes the relay as an SmqApi whose four calls all go through call(). Each call serializes its
 * request with Gson, POSTs it to the meta-data base URL plus the call name, and parses the reply
 * into the given type. Nothing is sent until the Observable is subscribed. The blocking HTTP call
 * then runs on the subscribing thread unless a scheduler is applied. Every call from one SmqClient
 * shares its Gson and OkHttpClient.
 */
package com.evrenia.smq;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.evrenia.cdreco.MyApplication;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The relay that shares what a player plays with others in a room (lyrics sharing): each call
 * POSTs its request as JSON to <relay>/<call> and reads the JSON reply. The relay's address is
 * the app's meta-data com.evrenia.smq.BaseUrl.
 */
public class SmqClient {
	static final String META_BASE_URL = "com.evrenia.smq.BaseUrl";
	/**
	 * Content type of every request body, which is UTF-8 JSON.
	 */
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	/** The relay's calls; each reply comes when the Observable is subscribed. */
	public interface SmqApi {
		Observable<RegisterResponce> register(RegisterRequest request);

		Observable<UpdateResponce> update(UpdateRequest request);

		Observable<GetinfoResponce> getinfo(GetinfoRequest request);

		Observable<SmqResponce> delinfo(DelinfoRequest request);
	}

	private final Gson mGson = new Gson();
	/**
	 * A connect or read longer than 10 s throws an IOException, which reaches the subscriber as an
	 * error.
	 */
	private final OkHttpClient mHttp = new OkHttpClient.Builder()
			.connectTimeout(10, TimeUnit.SECONDS)
			.readTimeout(10, TimeUnit.SECONDS)
			.build();

	public SmqApi getSmqApiInstance() {
		// Each call returns a new stateless wrapper around this client.
		return new SmqApi() {
			@Override
			public Observable<RegisterResponce> register(RegisterRequest request) {
				return call("register", request, RegisterResponce.class);
			}

			@Override
			public Observable<UpdateResponce> update(UpdateRequest request) {
				return call("update", request, UpdateResponce.class);
			}

			@Override
			public Observable<GetinfoResponce> getinfo(GetinfoRequest request) {
				return call("getinfo", request, GetinfoResponce.class);
			}

			@Override
			public Observable<SmqResponce> delinfo(DelinfoRequest request) {
				// Parsed into the base type, so only errcode and RoomNumber are read.
				return call("delinfo", request, SmqResponce.class);
			}
		};
	}

	private <T> Observable<T> call(final String path, final Object request, final Class<T> replyType) {
		// Each subscription sends the request again, and any thrown exception becomes onError.
		return Observable.fromCallable(new Callable<T>() {
			@Override
			public T call() throws IOException {
				String base = baseUrl();
				// Without the meta-data there is no URL, so the call fails here.
				if (base == null) {
					throw new IOException("the relay's address is not set");
				}
				Request http = new Request.Builder()
						.url(base + "/" + path)
						.post(RequestBody.create(JSON, mGson.toJson(request)))
						.build();
				Response response = mHttp.newCall(http).execute();
				try {
					// A non-2xx status is an error even if its body holds an errcode.
					if (!response.isSuccessful() || response.body() == null) {
						throw new IOException("relay answered " + response.code());
					}
					T reply = mGson.fromJson(response.body().string(), replyType);
					// Gson gives null for an empty body; this keeps null from reaching
					// subscribers.
					if (reply == null) {
						throw new IOException("empty reply");
					}
					return reply;
				} catch (com.google.gson.JsonParseException e) {
					throw new IOException(e);
				} finally {
					// Releases the connection on every path, including after the body was read.
					response.close();
				}
			}
		});
	}

	/**
	 * Read again on every call, so the URL is never cached.
	 */
	private static String baseUrl() {
		Context context = MyApplication.getAppContext();
		try {
			Bundle meta = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// A missing key also gives null, which call() turns into an error.
			return meta == null ? null : meta.getString(META_BASE_URL);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
