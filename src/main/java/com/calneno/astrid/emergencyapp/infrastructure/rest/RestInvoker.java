/*
 * Sends one JSON-body request to the backend through Ion and turns the reply into the requested
 * class. The service name is appended to SERVER. The request and the response are logged. get()
 * blocks the calling thread until the reply arrives or the timeout expires.
 */
package com.calneno.astrid.emergencyapp.infrastructure.rest;

import android.content.Context;

import com.calneno.astrid.emergencyapp.infrastructure.Utilities;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.concurrent.ExecutionException;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class RestInvoker<T> {
    public static final String SERVER = "https://backend.example/index.php/smartcall/";
	private static final String TAG = "Restinvoker";
	/**
	 * Timeout in milliseconds used by the three-argument invoke.
	 */
	private static final int STANDARD_TIMEOUT = 10000;
    private Context context;

    public RestInvoker(Context context) {
        this.context = context;
    }

    public T invoke(String serviceName, JsonObject params, Class<T> answerClass, int timeOut) throws ExecutionException, InterruptedException {
		Utilities.LogInfo(TAG, String.format("Sending request for operation [%s] with body[%s]", serviceName, params.toString()));
		try {
			Response<T> result =
					Ion.with(context)
                            .load(SERVER + serviceName)
                            .setTimeout(timeOut)
							.setJsonObjectBody(params)
							.as(answerClass)
							.withResponse()
							.get();

			Utilities.LogInfo(TAG,"Got response " + new Gson().toJson(result.getResult()));

			// Parsing to answerClass is done by Ion, and that parsed object is returned as it is.
			return result.getResult();
		} catch (Exception e) {
			Utilities.LogError(TAG,String.format("Failed Sending request for operation [%s] with body[%s] and error[%s]", serviceName, params.toString(), e.toString()));
		}
		return null;
	}

	/**
	 * Convenience form that uses the 10000 ms standard timeout.
	 */
	public T invoke(String serviceName, JsonObject params, Class<T> answerClass) throws ExecutionException, InterruptedException {
		return this.invoke(serviceName, params, answerClass, STANDARD_TIMEOUT);
	}
	
	private String getFormattedTime(){
		DateTimeFormatter fmt = DateTimeFormat.forPattern("HH:mm:ss:SSS");
		return fmt.print(LocalDateTime.now());
	}
}
