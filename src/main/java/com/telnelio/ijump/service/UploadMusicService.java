/*
 * Uploads one audio file picked through a MediaStore URI and reports where it was stored.
 * onHandleIntentImpl reads the file path and title from the URI, fetches temporary S3 credentials
 * from the server, uploads the file with uploadMusicToS3, and sends the S3 key, bucket and title
 * to the result receiver with code 200. Any failure is thrown instead of being reported to the
 * receiver.
 */
package com.telnelio.ijump.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.MediaStore;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.common.base.Preconditions;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.model.response.S3UploadTokenResponse;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Uploads music.
 */
public class UploadMusicService extends NetworkIntentService {

    public UploadMusicService() {
        super(UploadMusicService.class.getName());
    }

    /**
     * The music URI travels as the intent data, and the receiver is attached only when one is
     * given.
     */
    public static final void startService(final Context context,
                                          final Uri musicUri,
                                          final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context.getApplicationContext(),
                UploadMusicService.class);
        intent.setData(musicUri);
        if (resultReceiver != null) {
            intent.putExtra("result_receiver", resultReceiver);
        }
        context.startService(intent);
    }

    @Override
    protected void onHandleIntentImpl(final Intent intent, final ResultReceiver resultReceiver) throws HttpResponseException, IOException {

        final Uri musicUri = intent.getData();
        // A missing URI throws a NullPointerException and ends the request before any query runs.
        Preconditions.checkNotNull(musicUri);
        Util.log("UploadMusicService.onHandleIntentImpl(" + musicUri + ")");

        final String[] musicMetaProjection = {MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE};
        final Cursor musicMetaCursor = this.getContentResolver().query(musicUri, musicMetaProjection, null, null,
                null);
        // An IllegalStateException is thrown when the query returns no cursor or no rows. Column 0
        // is the file path and column 1 is the title, in the order of the projection.
        Preconditions.checkState(musicMetaCursor != null && musicMetaCursor.moveToFirst());

        final String musicPath = musicMetaCursor.getString(0);
        final String musicTitle = musicMetaCursor.getString(1);

        musicMetaCursor.close();

        // Token and upload errors are thrown out of this method, so the receiver is called only
        // after the upload has finished.
        S3UploadTokenResponse.Data s3UploadTokenData = fetchS3UploadToken();
        String s3Path = uploadMusicToS3(s3UploadTokenData, musicPath);

        if (resultReceiver != null) {
            Bundle resultData = new Bundle();
            resultData.putString("music_url", s3Path);
            resultData.putString("music_bucket", s3UploadTokenData.bucket);
            resultData.putString("music_title", musicTitle);
            resultReceiver.send(200, resultData);
        }

    }

    /**
     * Same request as in the clip service, but sent to the music token endpoint.
     */
    private S3UploadTokenResponse.Data fetchS3UploadToken() throws IOException {
        String s3UploadTokenUrl = mBaseUrl + "/videos/music_token?global=1";
        HttpRequest req = mHttpRequestFactory.buildGetRequest(new GenericUrl(s3UploadTokenUrl));
        Util.sign(req, mSecret, mAccessToken);
        HttpResponse resp = req.execute();
        S3UploadTokenResponse s3UploadTokenResponse = resp.parseAs(S3UploadTokenResponse.class);

        return s3UploadTokenResponse.data;
    }

    private String uploadMusicToS3(S3UploadTokenResponse.Data data, String musicPath) {
        String ext = Util.fileExtensionOfPath(musicPath);
        // The key keeps the extension that Util.fileExtensionOfPath returns for the file path,
        // after the token's prefix and a random UUID.
        String s3path = data.keyPrefix + UUID.randomUUID().toString() + "." + ext;
        PutObjectRequest req = new PutObjectRequest(data.bucket, s3path, new File(musicPath));
        S3UploadTokenResponse.Credentials credentials = data.credentials;
        BasicSessionCredentials basicSessionCredentials = new BasicSessionCredentials(
                credentials.accessKeyId, credentials.secretAccessKey, credentials.sessionToken);
        AmazonS3Client s3Client = new AmazonS3Client(basicSessionCredentials);
        s3Client.setEndpoint(data.endpoint);
        s3Client.putObject(req);

        return s3path;
    }
}
