package com.telnelio.ijump.service;

import android.content.Intent;
import android.os.ResultReceiver;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponseException;
import com.google.gson.Gson;
import com.telnelio.ijump.EventTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sends the events that EventTracker stored (action 2007): the list as gzipped JSON, posted to
 * EventTracker's signed tracking URL. The stored log is deleted once the server took it; on a
 * failure it stays for the next run. Tracking is best effort, so the request is not retried.
 */
public class LogService extends NetworkIntentService {

    public static final int ACTION_SEND_LOG = 2007;

    public LogService() {
        super(LogService.class.getName());
    }

    @Override
    protected void onHandleIntentImpl(Intent intent, ResultReceiver resultReceiver)
            throws HttpResponseException, IOException {
        // Any other action, or none, does nothing and keeps the stored log.
        if (intent.getIntExtra("action", 0) != ACTION_SEND_LOG) {
            return;
        }
        ArrayList<HashMap<String, String>> logs = EventTracker.getLogsFromFile(this);
        // An empty log skips the request but still reaches the delete below.
        if (!logs.isEmpty()) {
            byte[] body = EventTracker.compress(new Gson().toJson(logs));
            HttpRequest req = mHttpRequestFactory.buildPostRequest(
                    new GenericUrl(EventTracker.get_url()), new ByteArrayContent("application/json", body));
            // Tells the server the body is gzipped. The content type still names the JSON inside.
            req.getHeaders().setContentEncoding("gzip");
            // Without handlers, an error status or an I/O failure throws at once. deleteLog is
            // then skipped and the log stays.
            req.setUnsuccessfulResponseHandler(null);
            req.setIOExceptionHandler(null);
            req.execute();
        }
        // Reached only after a successful send, or when there was nothing to send.
        EventTracker.deleteLog(this);
    }
}
