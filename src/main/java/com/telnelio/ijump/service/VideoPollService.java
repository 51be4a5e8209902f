/*
 * Polls the server for a batch of video hkeys and writes the returned videos into the local video
 * provider. startService packs the hkeys and an optional ResultReceiver into an intent, and the
 * base service hands it to onHandleIntentImpl, which runs pollAndSyncVideo and then reports back.
 * The poll is a signed POST. Its parsed response drives two updates: each returned video is
 * inserted through the content resolver, and outdated flags in the shared VideoPollManager
 * singleton are cleared.
 */
package com.telnelio.ijump.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.UrlEncodedContent;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.VideoPollManager;
import com.telnelio.ijump.model.Video;
import com.telnelio.ijump.model.response.VideoPollResponse;
import com.telnelio.ijump.provider.VideoProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class VideoPollService extends NetworkIntentService {

  /**
   * The receiver is optional; without it the caller gets no completion signal.
   */
  public static void startService(Context context, String[] hkeysToPoll, ResultReceiver result) {
    Intent intent = new Intent(context.getApplicationContext(), VideoPollService.class);
    intent.putExtra("hkeys", hkeysToPoll);
    if (result != null) {
      intent.putExtra("result_receiver", result);
    }
    context.startService(intent);
  }

  public VideoPollService() {
    super(VideoPollService.class.getName());
  }

  @Override protected void onHandleIntentImpl(Intent intent, ResultReceiver result)
      throws HttpResponseException, IOException {
    // Failures are not passed on. IOExceptions are printed and other exceptions are dropped, yet
    // the receiver still gets code 200 with an empty bundle, so callers learn only that the
    // attempt finished.
    try {
      pollAndSyncVideo(intent);
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
    }
    if (result != null) {
      result.send(200, new Bundle());
    }
  }

  private void pollAndSyncVideo(Intent intent) throws IOException {
    String[] hkeys = intent.getStringArrayExtra("hkeys");
    // The hkeys go out as one comma-joined form field, e.g. {"a1","b2"} becomes "a1,b2".
    String hkeysStr = TextUtils.join(",", hkeys);
    // Build request params
    GenericUrl url = new GenericUrl(mBaseUrl + "/videos/poll.json");
    Map<String, String> params = new HashMap<String, String>();
    params.put("hkeys", hkeysStr);
    UrlEncodedContent content = new UrlEncodedContent(params);

    HttpRequest req = mHttpRequestFactory.buildPostRequest(url, content);
    Util.sign(req, mSecret, mAccessToken);
    HttpResponse resp = req.execute();
    VideoPollResponse videoPollResponse = resp.parseAs(VideoPollResponse.class);

    // An error field in an otherwise parsed body becomes an HttpResponseException, so nothing is
    // written locally.
    if (videoPollResponse.error != null) throw new HttpResponseException(resp);

    VideoPollManager videoPollManager = VideoPollManager.getInstance();
    Util.NetConnectionType ctype = Util.currentNetConnectionType(this);
    if (videoPollResponse.data != null) {
      // Videos
      if (videoPollResponse.data.videos != null) {
        for (Video video : videoPollResponse.data.videos) {
          // A video is marked not outdated only when it is current for the present connection
          // type, but it is inserted into the provider either way.
          if (!video.isOutdatedByConnection(ctype)) {
            videoPollManager.updateOutdated(video.hkey, false);
          }
          Uri videoUri = VideoProvider.URI_VIDEOS;
          ContentValues values = VideoProvider.toContentValues(getApplicationContext(), video);
          getContentResolver().insert(videoUri, values);
        }
      }
      // Disabled hkeys
      if (videoPollResponse.data.disabled != null) {
        // Disabled hkeys get the same not-outdated mark but no provider insert.
        for (String hkey : videoPollResponse.data.disabled) {
          videoPollManager.updateOutdated(hkey, false);
        }
      }
    }
  }
}
