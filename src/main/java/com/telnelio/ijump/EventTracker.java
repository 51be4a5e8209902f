/*
 * Collects analytics events as string maps in a static in-memory list guarded by syncObj. onStop
 * swaps that list out, merges it with events already serialized in a private log file, rewrites
 * the file and starts LogService. Every event carries its name, the process-wide random session id
 * and a seconds timestamp, and is echoed to Crashlytics and Logger. get_url builds an upload
 * address signed with the SHA-1 hex of the timestamp followed by the secret, and compress gzips a
 * payload string.
 */
package com.telnelio.ijump;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.telnelio.ijump.logger.Logger;
import com.telnelio.ijump.service.LogService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.digest.DigestUtils;

public class EventTracker {
    public static final String LOG_FILE_NAME = "telnelio.log";
    private static final String secret = "YOUR_TRACKING_SECRET";
    private static final String prefixSecret = "&bin=";
    private static String post_url = "/trackie.json?rtime=";
    private static final Object syncObj = new Object();
    private static final String session_id = UUID.randomUUID().toString();
    /**
     * Holds pending events not yet written to disk; onStop replaces it rather than clearing it, so
     * callers adding events never touch the list being written.
     */
    private static ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

    /**
     * Returns an empty list when the file is missing or cannot be read or cast, so callers can
     * merge the result without checks.
     */
    public static ArrayList<HashMap<String, String>> getLogsFromFile(Context context) {
        ArrayList<HashMap<String, String>> listOfLogs = new ArrayList<HashMap<String, String>>();
        File f = new File(context.getFilesDir(), LOG_FILE_NAME);
        if (f.exists()) {
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try {
                fis = context.openFileInput(LOG_FILE_NAME);
                ois = new ObjectInputStream(fis);
                listOfLogs = (ArrayList<HashMap<String, String>>) ois.readObject();
            } catch (Exception e) {
                Log.v("SettingsService", "Error with reading file:" + e.getMessage());

            } finally {
                try {
                    if (ois != null) ois.close();
                    if (fis != null) fis.close();
                } catch (IOException ex) {
                }
            }
        }
        return listOfLogs;
    }
    public static void onStop(Context context) {
        ArrayList<HashMap<String, String>> toLog;
        // Swapping under the lock lets addEventWithProperties keep appending to a fresh list while
        // the old one is persisted outside the lock.
        synchronized (syncObj) {
            if (list.isEmpty()) {
              return;
            }
            toLog = list;
            list = new ArrayList<HashMap<String, String>>();
        }
        if (toLog == null) {
            return;
        } else {
            if (logFileExist(context)) {
                // New events come first and older file events after; the file is deleted because
                // writeToLog rewrites it with the merged list.
                toLog.addAll(getLogsFromFile(context));
                deleteLog(context);
            }
            writeToLog(context, toLog);
        }
        Intent intent = new Intent(context, LogService.class);
        // The service is started only when the in-memory list had events; an empty list returns
        // early before this point.
        intent.putExtra("action", 2007);
        context.startService(intent);

    }
    private static void writeToLog(Context context, ArrayList<HashMap<String ,String>> newContent){
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            // Mode 0 is Context.MODE_PRIVATE, which replaces any existing file rather than
            // appending to it.
            fos = context.openFileOutput(LOG_FILE_NAME, 0);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(newContent);
            Log.v("Event Tracker Log file", "finish writing to log file");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (oos != null) oos.close();
                if (fos != null) fos.close();
            } catch (IOException ex) {
                Log.v("Event Tracker Log file", "failed to close");
            }
        }
    }



    public static String get_url() {
        String time = String.valueOf(getTimestamp());
        String binValue = time + secret;
        // The digest covers the same seconds value sent as rtime, giving a URL of the form
        // base/trackie.json?rtime=T&bin=sha1hex(T followed by secret).
        binValue = DigestUtils.shaHex(binValue);
        String url = System.getProperty("ijump.tracking_url", "http://tracking.example") + post_url + time + prefixSecret + binValue;
        return url;
    }

    public static byte[] compress(String str) {
        ByteArrayOutputStream aBout = new ByteArrayOutputStream();
        try {
            GZIPOutputStream out = new GZIPOutputStream(aBout);
            // Uses the platform default charset; if an IOException occurs, the bytes written so
            // far are returned, which may be an incomplete gzip stream.
            out.write(str.getBytes());
            out.close();
        } catch (IOException e) {
            Crashlytics.logException(e);
        }
        return aBout.toByteArray();
    }
    public static void addEvent(String nameOfEvent){
        addEventWithProperties(nameOfEvent, null);
    }

    public static void addEvent(String nameOfEvent, String... params) {
        HashMap<String, String> properties = new HashMap<String, String>();
        // Params are read as key, value pairs and an odd trailing item is dropped: (a, b, c) gives
        // ttl 2, a single pass at i 0, and only {a=b}.
        int ttl = params.length - 1;
        for (int i = 0; i < ttl; i += 2) {
            properties.put(params[i].toString(), params[i + 1]);
        }
        addEventWithProperties(nameOfEvent, properties);
    }

    public static void addEventWithProperties(String nameOfEvent, HashMap<String, String> params) {
        HashMap<String, String> event = new HashMap<String, String>();
        event.put("event_name", nameOfEvent);
        event.put("session_id", EventTracker.get_session_id());
        event.put("timestamp", EventTracker.getTimestamp());
        if (params != null) {
            // Caller properties are added last, so keys named event_name, session_id or timestamp
            // override the defaults.
            event.putAll(params);
        }
        synchronized (syncObj){
            list.add(event);
        }
        Crashlytics.log(nameOfEvent);
        Logger.i(nameOfEvent);
    }

    public static String getTimestamp() {
        // Seconds since the epoch, truncated by integer division.
        return new StringBuilder(Long.toString(System.currentTimeMillis() / 1000)).toString();
    }

    public static String get_session_id() {
        return session_id;
    }
    public static void deleteLog(Context context){
        File f = new File(context.getFilesDir(), LOG_FILE_NAME);
        f.delete();
    }
    public static boolean logFileExist(Context context){
        File f = new File(context.getFilesDir(), LOG_FILE_NAME);
        return f.exists();
    }
}
