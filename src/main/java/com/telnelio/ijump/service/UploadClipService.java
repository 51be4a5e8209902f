/*
 * Queues video clips in the upload content provider and then uploads them one scene key at a time.
 * Each clip goes to S3 with temporary credentials fetched from the server, and the server is then
 * told about it through /scenes/upload_completed. readDb rebuilds the queue as one ClipUpload per
 * hkey, onHandleIntentImpl walks it, and uploadAndMarkAsComplete handles a single clip. A queue
 * row is deleted only once the server accepts the clip, so failed clips are retried on a later
 * run. Positions whose rows could not be deleted are kept as a sorted JSON int array in mDatastore
 * and dropped on the next read.
 */
package com.telnelio.ijump.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.crashlytics.android.Crashlytics;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.util.Strings;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.VideoPollManager;
import com.telnelio.ijump.model.response.S3UploadTokenResponse;
import com.telnelio.ijump.model.response.VideoResponse;
import com.telnelio.ijump.provider.UploadClipProvider;
import com.telnelio.ijump.widget.LogCat;
import com.mobileapptracker.MobileAppTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Helper service that uploads queued clips and calls back /scenes/upload_completed
 */
public class UploadClipService extends NetworkIntentService {

    private MobileAppTracker mobileAppTracker;
    private LogCat logcat = new LogCat().t(this.getClass().getSimpleName());

    /**
     * 1000 * 60 * 5 = 300,000 milliseconds, i.e. five minutes.
     */
    public static final int TIME = 1000 * 60 * 5;
    private static final String EXTRA_VIDEO_EVENT_MANAGER_INCREMENTED = "vem_incremented";

    public UploadClipService() {
        super(UploadClipService.class.getName());
    }

    /**
     * The clips are inserted into the provider on the caller's thread before the service starts,
     * so readDb in the service already sees them. clipSources and clipOrientations are indexed in
     * parallel with clipPaths and need at least as many entries.
     */
    public static void startService(Context ctx, String[] clipPaths, int[] clipSources, int clipOrientations[], int actionSource, String hkey, long sceneId, ResultReceiver resultReceiver) {
        Intent intent = new Intent(ctx.getApplicationContext(), UploadClipService.class);
        intent.putExtra("hkey", hkey);
        intent.putExtra("result_receiver", resultReceiver);
        if (clipPaths != null && clipPaths.length > 0) {
            setQueue(ctx, hkey, sceneId, clipPaths, clipSources, clipOrientations, actionSource);
        }
        ctx.startService(intent);
    }

    /**
     * Starts the intent without specifying new clips to upload
     */
    public static void startService(Context ctx) {
        Intent intent = new Intent(ctx.getApplicationContext(), UploadClipService.class);
        ctx.startService(intent);
    }

    private static void cleanDb(Context ctx) {
        ctx.getContentResolver().delete(UploadClipProvider.URI_UPLOADS, null, null);
    }

    /**
     * Returns true when the uploads table has at least one row, and false when it is empty or the
     * query returns a null cursor.
     */
    public static boolean hasPendingUploads(Context ctx) {
        boolean uploadsPending = false;
        ContentResolver cr = ctx.getContentResolver();
        final Cursor c = cr.query(UploadClipProvider.URI_UPLOADS, null, null, null, null);
        if (c != null) {
            uploadsPending = c.moveToFirst();
            c.close();
        }

        return uploadsPending;
    }

    /**
     * Groups queue rows by hkey, keeping the order in which each hkey is first seen; cuMap maps an
     * hkey to its index in cuList. sceneId and actionSource come from the first row of each group.
     * Columns are read by index: 0 position, 1 hkey, 2 scene id, 3 clip path, 5 clip source, 6
     * action source, 7 orientation, 8 s3 path, 9 s3 bucket, 10 duration, 11 width, 12 height.
     */
    private List<ClipUpload> readDb() {
        ContentResolver cr = this.getApplicationContext().getContentResolver();
        final Cursor c = cr.query(UploadClipProvider.URI_UPLOADS, null, null, null, null);

        Map<String, Integer> cuMap = new HashMap();
        List<ClipUpload> cuList = new ArrayList<ClipUpload>();
        int cuListSize = 0;
        // binarySearch below only works because saveClipNotToBeUploaded keeps this array sorted.
        int[] clipsNotToBeUploadedAgain = readClipsNotToBeUploadedAgain();
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    int position = c.getInt(0);

                    if (Arrays.binarySearch(clipsNotToBeUploadedAgain, position) >= 0) {
                        // An anomaly interrupted the upload process previously. This clip was inserted in the queue when it shouldn't have.
                        // Remove this clip from the queue
                        int rowsDeleted = this.getApplicationContext().getContentResolver().delete(UploadClipProvider.buildUri(position), null, null);
                        if (rowsDeleted > 0) {
                            // if the clip was deleted, then remove the position from clipsNotToBeUploadedAgain
                            removeClipFromClipsNotToBeUploaded(position);
                        }
                        continue;
                    }

                    String hkey = c.getString(1);
                    long sceneId = c.getLong(2);
                    int actionSource = c.getInt(6);
                    ClipUpload cu;

                    // A later row with a known hkey is appended to the existing group instead of
                    // starting a new one.
                    if (cuMap.containsKey(hkey)) {
                        cu = cuList.get(cuMap.get(hkey));
                    } else {
                        cu = new ClipUpload();
                        cu.hkey = hkey;
                        cu.sceneId = sceneId;
                        cu.actionSource = actionSource;
                        cuList.add(cu);
                        cuMap.put(hkey, cuListSize);
                        cuListSize += 1;
                    }

                    String clip = c.getString(3);
                    cu.clips.add(clip);
                    int clipSource = c.getInt(5);
                    cu.clipSource.add(clipSource);
                    int clipOrientation = c.getInt(7);
                    cu.clipOrientation.add(clipOrientation);
                    String s3Path = c.getString(8);
                    cu.s3Paths.add(s3Path);
                    String s3Bucket = c.getString(9);
                    cu.s3Buckets.add(s3Bucket);
                    // Each add keeps the per-clip lists parallel, so index i in every list
                    // describes the same row.
                    cu.positions.add(position);

                    float duration = c.getFloat(10);
                    cu.durations.add(duration);
                    int width = c.getInt(11);
                    cu.widths.add(width);
                    int height = c.getInt(12);
                    cu.heights.add(height);

                } while (c.moveToNext());
            }
            c.close();
        }

        return cuList;
    }

    /**
     * Per-scene batch: every list has one entry per queued clip, all in row order, and
     * uploadAndMarkAsComplete reads index i from each of them.
     */
    private static class ClipUpload {
        String hkey;
        long sceneId;
        List<String> clips = new ArrayList<String>();
        List<Integer> clipSource = new ArrayList<Integer>();
        List<Integer> clipOrientation = new ArrayList<Integer>();
        List<Integer> positions = new ArrayList<Integer>();
        List<String> s3Paths = new ArrayList<String>();
        List<String> s3Buckets = new ArrayList<String>();
        List<Float> durations = new ArrayList<Float>();
        List<Integer> widths = new ArrayList<Integer>();
        List<Integer> heights = new ArrayList<Integer>();
        int actionSource;
    }

    private static int setQueue(Context ctx, String hkey, long sceneId, String[] clipPaths, int[] clipSources, int clipOrientations[], int actionSource) {
        long ts = (new Date()).getTime();
        int k = 0;
        List<ContentValues> values = new ArrayList<ContentValues>();
        // The fourth value is ts concatenated with a two-digit counter: with ts 1000, clip 3 gives
        // "100003" and clip 12 gives "100012". Both s3 fields start empty and the three numbers
        // start at 0, which makes the service upload the file and read its metadata later.
        for (int i = 0; i < clipPaths.length; i++) {
            values.add(
                UploadClipProvider.toContentValues(hkey, sceneId, clipPaths[i], ts + ((k > 9) ? k + "" : ("0" + k)),
                    clipSources[i],
                    actionSource,
                    clipOrientations[i],
                    "",
                    "",
                    0,0,0));
            ++k;
        }

        return saveDb(ctx, values);
    }

    /**
     * Returns the number of rows the provider reports as inserted.
     */
    private static int saveDb(Context ctx, List<ContentValues> values) {
        new LogCat(values).t("uploadClip").x();
        return ctx.getContentResolver().bulkInsert(UploadClipProvider.URI_UPLOADS,
                values.toArray(new ContentValues[values.size()]));
    }

    @Override
    protected void onHandleIntentImpl(final Intent intent, final ResultReceiver resultReceiver) throws HttpResponseException, IOException {

        final String extra_hkey = intent.getStringExtra("hkey");

        // MobileApptracking account
        mobileAppTracker = new MobileAppTracker(this, "YOUR_MAT_ADVERTISER_ID", "YOUR_MAT_CONVERSION_KEY");
        // Use the package name as event referrer
        mobileAppTracker.setEventReferrer(this.getPackageName());

        // Every row that is still queued is read, including ones left over from earlier runs, not
        // only the clips passed in the intent.
        List<ClipUpload> cuList = readDb();
        ClipUpload cu;
        for (int k=0; k<cuList.size(); k++) {

            cu = cuList.get(k);

            int len = cu.clips.size();
            // The pending counter for this hkey is raised by the clip count first. Each call below
            // then lowers it, by 1 on success or by all remaining clips on a stop, so it returns
            // to its previous value either way.
            VideoPollManager.getInstance().addUploads(cu.hkey, len);
            for (int i = 0; i < len; i++) {
                Util.log(VideoPollManager.getInstance().totalPendingUploads(), "before totalPendingUploads()");
                // true means this scene's remaining clips are skipped; the loop moves on to the
                // next hkey.
                boolean maxAttemptsReached = uploadAndMarkAsComplete(cu, i);
                if (maxAttemptsReached) {
                    break;
                }
                Util.log(VideoPollManager.getInstance().totalPendingUploads(), "after totalPendingUploads()");
                mobileAppTracker.trackAction("Add Clip");
            }
        }


        // The receiver gets 200 and the intent's hkey even when some clips failed or were skipped.
        if (resultReceiver != null) {
            Bundle resultData = new Bundle();
            resultData.putString("hkey", extra_hkey);
            resultReceiver.send(200, resultData);
        }
    }

    /**
     * Uploads clip i of cu if it has no S3 path yet, then reports it to the server. Returns true
     * when the rest of the scene should be skipped, after lowering the pending count by every clip
     * not yet handled.
     */
    private boolean uploadAndMarkAsComplete(ClipUpload cu, int i) {

        String hkey = cu.hkey;
        long sceneId = cu.sceneId;
        int actionSource = cu.actionSource;
        String clipPath = cu.clips.get(i);
        int clipSource = cu.clipSource.get(i);
        int clipOrientation = cu.clipOrientation.get(i);
        int position = cu.positions.get(i);
        int width = cu.widths.get(i);
        int height = cu.heights.get(i);
        String s3Path = cu.s3Paths.get(i);
        String s3Bucket = cu.s3Buckets.get(i);

        float duration = cu.durations.get(i);
        width = cu.widths.get(i);
        height = cu.heights.get(i);

        // Clips from i to the end that still count as pending: with 4 clips and i = 1 this is 3.
        final int notStillUploaded = cu.clips.size() - i;
        // A stored S3 path means an earlier run already uploaded the file, so only the server
        // callback is repeated.
        if (Strings.isNullOrEmpty(s3Path)) {

            File file = new File(clipPath);

            // Make sure the file exists
            if (!file.exists() || !file.isFile()) {
                // A missing file can never upload, so its row is removed rather than retried.
                removeClipFromUploadQueue(position, clipPath);
                Crashlytics.logException(new Exception("File does not exist: " + clipPath));
                VideoPollManager.getInstance().removeUploads(hkey, notStillUploaded);
                return true;
            }

            // Make sure the file is not empty
            if (file.length() == 0l) {
                removeClipFromUploadQueue(position, clipPath);
                Crashlytics.logException(new Exception("File size 0: " + clipPath));
                VideoPollManager.getInstance().removeUploads(hkey, notStillUploaded);
                return true;
            }

            // Read missing metadata from the video file
            boolean needsUpdateOfVideoMetaData = false;
            // Metadata is read from the file only when any of the three stored values is missing
            // or not positive.
            if (duration <= 0 || width <= 0 || height <= 0) {
                try {
                    //Open video metadata
                    FileInputStream inputStream = new FileInputStream(file);
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(inputStream.getFD());
                    String metaDuration, metaWidth, metaHeight;

                    // Duration in seconds, converted from milliseconds
                    metaDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (metaDuration != null) {
                        try {
                            // The retriever reports milliseconds: "2500" becomes 2.5 seconds.
                            duration = Long.parseLong(metaDuration) / 1000F;
                            needsUpdateOfVideoMetaData = true;
                        } catch (NumberFormatException e) {}
                    }

                    metaWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    if (metaWidth != null) {
                        try {
                            width = Integer.parseInt(metaWidth);
                            needsUpdateOfVideoMetaData = true;
                        } catch (NumberFormatException e) {}
                    }

                    metaHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    if (metaHeight != null) {
                        try {
                            height = Integer.parseInt(metaHeight);
                            needsUpdateOfVideoMetaData = true;
                        } catch (NumberFormatException e) {}
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The values read from the file are written back so a later retry does not read the
            // file again.
            if (needsUpdateOfVideoMetaData) {
                ContentValues cvs = new ContentValues();
                // Put duration as a float
                cvs.put("duration", duration);
                //Put the video resolution
                cvs.put("width", width);
                cvs.put("height", height);


                this.getApplicationContext().getContentResolver().update(
                    UploadClipProvider.buildUri(position), cvs, "position = ?", new String[]{position + ""});
            }

            // Any failure while fetching the token or uploading stops the scene but keeps the row,
            // so the next run tries again.
            try {
                S3UploadTokenResponse.Data s3UploadTokenData = fetchS3UploadToken();
                s3Path = uploadVideoToS3(s3UploadTokenData, clipPath);
                s3Bucket = s3UploadTokenData.bucket;
                // save s3Path in the database so if this app is terminated in the middle of the processing, we will skip the uploading when we resume
                ContentValues cvs = new ContentValues();
                cvs.put("s3_path", s3Path);
                cvs.put("s3_bucket", s3Bucket);

                // Saving the path before the callback means a run that stops between the upload
                // and the callback resumes at the callback, without uploading the file a second
                // time.
                this.getApplicationContext().getContentResolver().update(
                        UploadClipProvider.buildUri(position), cvs, "position = ?", new String[]{position + ""});

            } catch (Exception e) {
                e.printStackTrace();
                VideoPollManager.getInstance().removeUploads(hkey, notStillUploaded);
                return true;
            }

            // Only files under a /cache/ directory are deleted after the upload; other source
            // files stay.
            if (clipPath.contains("/cache/")) {
                Util.deleteFile(clipPath);
            }
        }

        // Now that the clip is uploaded to s3
        // Call back the server with complete build request
        GenericUrl url = new GenericUrl(mBaseUrl + "/scenes/upload_completed");
        url.put("scene_id", sceneId);
        url.put("file_path", s3Path);
        url.put("clip_source", clipSource + "");
        // An orientation of -1 leaves device_orientation out of the request.
        if (clipOrientation != -1) {
            url.put("device_orientation", clipOrientation);
        }
        url.put("action_source", actionSource + "");
        url.put("bucket", s3Bucket);
        // Wi-Fi sends priority "normal"; any other connection type sends "lowq".
        if (Util.currentNetConnectionType(this) == Util.NetConnectionType.WIFI) {
            url.put("priority", "normal");
        } else {
            url.put("priority", "lowq");
        }
        // A fixed locale, so the decimal separator is a dot on every device.
        url.put("duration", String.format(Locale.US, "%.3f", duration));
        // Duration is sent with three decimals, e.g. 2.5 becomes "2.500".
        url.put("width", width + "");
        url.put("height", height + "");
        url.put("ipr", "1");
        url.put("append", "1");


        HttpRequest req;
        try {
            req = mHttpRequestFactory.buildGetRequest(url);
        } catch (IOException e) {
            e.printStackTrace();
            VideoPollManager.getInstance().removeUploads(hkey, notStillUploaded);
            return true;
        }
        Util.sign(req, mSecret, mAccessToken);
        VideoResponse videoResponse = null;
        try {
            // A network or parse failure keeps the row and stops the scene, so the callback is
            // retried on the next run.
            HttpResponse vresp  = req.execute();
            videoResponse = vresp.parseAs(VideoResponse.class);
        } catch (IOException e) {
            e.printStackTrace();
            VideoPollManager.getInstance().removeUploads(hkey, notStillUploaded);
            // Not removing the clip from the queue because it must try again
            return true;
        }

        // A missing response or a server error also keeps the row, so this clip is sent again on
        // the next run.
        boolean skipRemainingClips = false;

        if (videoResponse == null) {
            Crashlytics.logException(new Exception("Error saving video. No videoResponse."));
            // skip the remaining clips of this scene
            VideoPollManager.getInstance().removeUploads(hkey, notStillUploaded);
            skipRemainingClips = true;
        } else {
            if (videoResponse.error != null) {
                Crashlytics.logException(new Exception("Error saving video returned by the server: " + videoResponse.error.message));
                // skip the remaining clips of this scene
                VideoPollManager.getInstance().removeUploads(hkey, notStillUploaded);
                skipRemainingClips = true;
            } else {
                // Only this branch deletes the row, which makes server acceptance the point at
                // which a clip leaves the queue.
                removeClipFromUploadQueue(position, clipPath);
                Util.log("Clip successfully uploaded");
                VideoPollManager.getInstance().removeUploads(hkey, 1);
            }
        }
        return skipRemainingClips;
    }

    /**
     * If the delete removes no row, the position is recorded so readDb deletes the row and skips
     * it on a later read.
     */
    private void removeClipFromUploadQueue(int position, String clipPath) {
        int rowsDeleted = this.getApplicationContext().getContentResolver().delete(UploadClipProvider.buildUri(position), null, null);
        if (rowsDeleted == 0) {
            Util.log("UploadClipProvider failed deleting the clip " + clipPath);
            Crashlytics.logException(new Exception("UploadClipProvider failed deleting the clip " + clipPath));
            // Remember the clip so it is dropped from the queue on the next read
            saveClipNotToBeUploaded(position);
        }
    }

    /**
     * Fetches the bucket, key prefix, endpoint and temporary credentials used by uploadVideoToS3.
     * HTTP and parse errors are thrown to the caller.
     */
    private S3UploadTokenResponse.Data fetchS3UploadToken() throws IOException {
        String s3UploadTokenUrl = mBaseUrl + "/clips/upload_token?global=1";
        HttpRequest req = mHttpRequestFactory.buildGetRequest(new GenericUrl(s3UploadTokenUrl));
        Util.sign(req, mSecret, mAccessToken);
        HttpResponse resp = req.execute();
        S3UploadTokenResponse s3UploadTokenResponse = resp.parseAs(S3UploadTokenResponse.class);

        return s3UploadTokenResponse.data;
    }

    private String uploadVideoToS3(S3UploadTokenResponse.Data data, String videoPath) {
        // The key is the token's prefix, a random UUID and ".mp4", so every upload gets a new
        // object key even when the same clip is sent again.
        String s3path = data.keyPrefix + UUID.randomUUID().toString() + ".mp4";
        PutObjectRequest req = new PutObjectRequest(data.bucket, s3path, new File(videoPath));
        // Objects are stored with the PublicRead canned ACL.
        req.setCannedAcl(CannedAccessControlList.PublicRead);
        S3UploadTokenResponse.Credentials credentials = data.credentials;
        BasicSessionCredentials basicSessionCredentials = new BasicSessionCredentials(
                credentials.accessKeyId, credentials.secretAccessKey, credentials.sessionToken);
        AmazonS3Client s3Client = new AmazonS3Client(basicSessionCredentials);
        s3Client.setEndpoint(data.endpoint);
        s3Client.putObject(req);

        return s3path;
    }


    /**
     * Appends the position and sorts the array again, which keeps the binarySearch in readDb
     * valid.
     */
    private void saveClipNotToBeUploaded(int position) {
        int[] clipsNotToBeUploadedAgain = Util.concatenateIntArray(readClipsNotToBeUploadedAgain(), new int[]{position});
        Arrays.sort(clipsNotToBeUploadedAgain);
        mDatastore.put("clips_not_to_be_uploaded_again", Util.gson.toJson(clipsNotToBeUploadedAgain));
    }

    /**
     * The result is one entry shorter than the stored array. readDb calls this only for a position
     * that binarySearch found in the array.
     */
    private void removeClipFromClipsNotToBeUploaded(int position) {
        int[] src = readClipsNotToBeUploadedAgain();
        int[] dest = new int[src.length - 1];
        int idx = 0;
        for (int val : src) {
            if (val != position) {
                dest[idx++] = val;
            }
        }
        mDatastore.put("clips_not_to_be_uploaded_again", Util.gson.toJson(dest));
    }

    /**
     * Returns an empty array when nothing is stored, so the callers can search and copy it without
     * a null check.
     */
    private int[] readClipsNotToBeUploadedAgain() {

        int[] emptyIntegerArray = new int[0];
        String clipsNotToBeUploadedAgainStr = mDatastore.getString("clips_not_to_be_uploaded_again");
        if (clipsNotToBeUploadedAgainStr != null && !Strings.isNullOrEmpty(clipsNotToBeUploadedAgainStr)) {
            return Util.gson.fromJson(clipsNotToBeUploadedAgainStr, int[].class);
        } else {
            return emptyIntegerArray;
        }
    }

}
