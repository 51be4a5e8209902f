/*
 * Posts a signed view-count increment for one video hkey, and skips the call when the hkey matches
 * the one sent just before.
 */
package com.telnelio.ijump.service;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponseException;
import com.telnelio.ijump.Util;

import java.io.IOException;

/**
 * Increments views counters. Debounces successive calls with same video hkey.
 */
public class ViewCounterService extends NetworkIntentService {
  /**
   * This is shared across the process and is set before the request runs, so a failed post still
   * blocks a retry with the same hkey until another hkey is sent. Only back-to-back repeats are
   * skipped: A, B, A starts three services.
   */
  public static String sLastHkeyPosted = null;

  public static void startService(Context context, String hkey) {
    if (sLastHkeyPosted == null || !sLastHkeyPosted.equals(hkey)) {
      sLastHkeyPosted = hkey;

      Intent intent = new Intent(context.getApplicationContext(), ViewCounterService.class);
      intent.putExtra("hkey", hkey);
      context.startService(intent);
    }
  }

  public ViewCounterService() {
    super(ViewCounterService.class.getName());
  }

  @Override protected void onHandleIntentImpl(Intent intent, ResultReceiver result)
      throws HttpResponseException, IOException {
    String hkey = intent.getStringExtra("hkey");
    // A missing hkey means no request is made.
    if (hkey != null) {
      // Build request params
      GenericUrl url = new GenericUrl(mBaseUrl + "/videos/" + hkey + "/view_counter");
      HttpRequest req = mHttpRequestFactory.buildPostRequest(url, null);
      Util.sign(req, mSecret, mAccessToken);
      req.execute();
    }
  }
}
