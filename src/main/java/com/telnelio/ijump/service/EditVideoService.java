/*
 * Forwards video get, edit and delete requests to the server from a background intent service, and
 * mirrors the results in the local video provider. Callers fill an Intent through Builder, whose
 * start methods set one of three service URIs. onHandleIntentImpl matches that URI and dispatches
 * to get, edit or delete. Edit sends only the fields whose extras were set; when a scene id extra
 * is present, it instead uploads clip lists through editClips. Each request is signed with the
 * inherited secret and access token before it runs, and results go back through the optional
 * ResultReceiver.
 */
package com.telnelio.ijump.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.http.UrlEncodedContentWithDuplicateKeys;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gson.reflect.TypeToken;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.VideoPollManager;
import com.telnelio.ijump.camera.VideoGridFragment;
import com.telnelio.ijump.model.Video;
import com.telnelio.ijump.model.response.BasicVideoResponse;
import com.telnelio.ijump.model.response.VideoEditResponse;
import com.telnelio.ijump.provider.UserProvider;
import com.telnelio.ijump.provider.VideoProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class EditVideoService extends NetworkIntentService {
	private static final int CODE_GET = 1;
	private static final int CODE_EDIT = 2;
	private static final int CODE_DELETE = 3;
	private static final Uri BASE = new Uri.Builder().scheme("service").authority(EditVideoService.class.getName()).build();
	public static final Uri URI_GET = Uri.withAppendedPath(BASE, "get");
	public static final Uri URI_EDIT = Uri.withAppendedPath(BASE, "edit");
	public static final Uri URI_DELTE = Uri.withAppendedPath(BASE, "delete");
	/**
	 * Built with -1 as the no-match code, so a URI outside the three registered paths yields -1
	 * and falls to the default branch.
	 */
	private final static UriMatcher URI_MATCHER = new UriMatcher(-1);
	
	public EditVideoService() {
		super(EditVideoService.class.getName());
	}

	static {
		URI_MATCHER.addURI(URI_GET.getAuthority(), "get", CODE_GET);
		URI_MATCHER.addURI(URI_EDIT.getAuthority(), "edit", CODE_EDIT);
		// Registered under URI_EDIT's authority, which is the same BASE authority that URI_DELTE
		// carries, so "delete" still matches.
		URI_MATCHER.addURI(URI_EDIT.getAuthority(), "delete", CODE_DELETE);
	}

	@Override
	protected void onHandleIntentImpl(Intent intent, ResultReceiver resultReceiver) throws IOException {
		Uri uri = intent.getData();
		// Dispatch depends on the intent data URI that Builder's start methods set. An intent
		// carrying any other URI throws UnsupportedOperationException.
		switch (URI_MATCHER.match(uri)) {
		case CODE_GET:
			get(intent, resultReceiver);
			break;
		case CODE_EDIT:
			edit(intent, resultReceiver);
			break;
		case CODE_DELETE:
			delete(intent, resultReceiver);
			break;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Fetches the edit view of one video and returns the parsed VideoEditResponse, serialized
	 * under "video". Unlike edit, it writes nothing to the content provider. For hkey "abc" the
	 * request goes to mBaseUrl + "/videos/abc/edit.json".
	 */
	private void get(Intent intent, ResultReceiver resultReceiver) throws IOException {
		String hkey = intent.getStringExtra("hkey");
		// A null hkey fails here with NullPointerException before any request is built.
		Preconditions.checkNotNull(hkey);

		GenericUrl url = new GenericUrl(mBaseUrl+"/videos/"+hkey+"/edit.json");
		HttpRequest req = mHttpRequestFactory.buildGetRequest(url);
		Util.sign(req, mSecret, mAccessToken);
		HttpResponse resp = req.execute();
		VideoEditResponse videoResponse = resp.parseAs(VideoEditResponse.class);
		if (resultReceiver != null) {
			Bundle resultData = new Bundle();
			resultData.putSerializable("video", videoResponse);
			resultReceiver.send(200, resultData);
		}
	}

	private void edit(Intent intent, ResultReceiver resultReceiver) throws IOException {
		Log.i("TelneLio_Dev", EditVideoService.class.getSimpleName()+" onEdit");
		// Only the presence of scene_id matters here. Its value is never read, and none of the
		// title, music or permission extras are sent on the clip path.
		if(intent.hasExtra("scene_id")){
			editClips(intent, resultReceiver);
			return;
		}
		String hkey = intent.getStringExtra("hkey");
		Preconditions.checkArgument(!Strings.isNullOrEmpty(hkey));

		GenericUrl url = new GenericUrl(mBaseUrl+"/videos/"+hkey);
		// Each key appears at most once here, so a plain map with UrlEncodedContent is enough. An
		// extra that was never set adds no key, and that field stays unsent.
		Map<String, String> putParams = new HashMap<String, String>();
		if (intent.hasExtra("title")) {
			putParams.put("video[title]", intent.getStringExtra("title"));
		}
		if (intent.hasExtra("description")) {
			putParams.put("video[description]", intent.getStringExtra("description"));
		}
		if (intent.hasExtra("theme_id")) {
			// The theme id goes out as the server's filter_id field. Int extras become decimal
			// strings; the default 0 is never used, because hasExtra was checked first.
			putParams.put("video[filter_id]", intent.getIntExtra("theme_id", 0)+"");
		}
		if (intent.hasExtra("music_id")) {
			putParams.put("video[music_id]", intent.getIntExtra("music_id", 0)+"");
		}
		if (intent.hasExtra("music_mode")) {
			putParams.put("video[music_mode]", intent.getIntExtra("music_mode", 0)+"");
		}
		if (intent.hasExtra("music_level")) {
			putParams.put("video[music_level]", intent.getIntExtra("music_level", 0)+"");
		}
		// Sent only when requireApproval was set, so other edits leave the server's value as it
		// is.
		if (intent.hasExtra("require_approval")) {
			putParams.put("video[owner_approval_required]", intent.getBooleanExtra("require_approval", false)+"");
		}
		if (intent.hasExtra("permission_type")) {
			putParams.put("video[permission_type]", intent.getIntExtra("permission_type", 0)+"");
		}
		if (intent.hasExtra("viewability_type")) {
			putParams.put("video[viewability_type]", intent.getIntExtra("viewability_type", 0)+"");
		}
		if (intent.hasExtra("status")) {
			putParams.put("video[status]", intent.getIntExtra("status", 0)+"");
		}
		if (intent.hasExtra("music_url")) {
			putParams.put("video[music_url]", intent.getStringExtra("music_url"));
		}
		if (intent.hasExtra("music_bucket")) {
			putParams.put("video[music_bucket]", intent.getStringExtra("music_bucket"));
		}
		if (intent.hasExtra("music_title")) {
			putParams.put("video[music_title]", intent.getStringExtra("music_title"));
		}
		HttpRequest req = mHttpRequestFactory.buildPutRequest(url, new UrlEncodedContent(putParams));
		Util.sign(req, mSecret, mAccessToken);
		HttpResponse resp = req.execute();

		// The server's updated video is handled the same way in editClips. It is flagged in
		// VideoPollManager when it counts as outdated for the current network connection type,
		// then stored through VideoProvider, and its hkey is reported to the caller.
		BasicVideoResponse basicVideoResponse = resp.parseAs(BasicVideoResponse.class);
		Video video = basicVideoResponse.data.video;
		Util.NetConnectionType ctype = Util.currentNetConnectionType(this);
		boolean isOutdated = video.isOutdatedByConnection(ctype);
		if (isOutdated) {
			VideoPollManager.getInstance().updateOutdated(video.hkey, true);
		}
		ContentValues values = VideoProvider.toContentValues(getApplicationContext(), video);
		getContentResolver().insert(VideoProvider.URI_VIDEOS, values);
		if (resultReceiver != null) {
			Bundle resultData = new Bundle();
			resultData.putString("hkey", hkey);
			resultReceiver.send(200, resultData);
		}
	}
	
	/**
	 * Parses a JSON array of VideoGridFragment.VideoClip and appends six pairs per clip, under
	 * names built from key plus "[]", in a fixed order. For key "active_scene_clips" and one clip
	 * with clipId 7, begin 0 and end 3000, it adds active_scene_clips[][class_type],
	 * [][clip_id]=7, [][end_time]=3000, [][id], [][rotate]=0 and [][start_time]=0. The same list
	 * is appended to and returned.
	 */
	private List<NameValuePair> setClipsInParams(List<NameValuePair> putParams, String key, String clips){
		try{

			ArrayList<VideoGridFragment.VideoClip> videoClips = Util.gson.fromJson(clips, new TypeToken<ArrayList<VideoGridFragment.VideoClip>>() {}.getType());
			for(VideoGridFragment.VideoClip clip : videoClips){
				putParams.add(new BasicNameValuePair(key+"[][class_type]", clip.classType));
				putParams.add(new BasicNameValuePair(key+"[][clip_id]", clip.clipId+""));
				putParams.add(new BasicNameValuePair(key+"[][end_time]", clip.end+""));
				putParams.add(new BasicNameValuePair(key+"[][id]", clip.mId+""));
				// No clip field is read for rotate; "0" is sent for every clip.
				putParams.add(new BasicNameValuePair(key+"[][rotate]", "0"));
				putParams.add(new BasicNameValuePair(key+"[][start_time]", clip.begin+""));
				
			}
			return putParams;
		}catch(Exception e){
			e.printStackTrace();
		}
		return putParams;
	}
	
	/**
	 * Sends clip lists for a video as one form-encoded PUT to mBaseUrl + "/videos/" + hkey. Three
	 * optional JSON extras become the active, inactive and removed clip groups. Empty or absent
	 * ones are skipped, so a request may carry only the hkey pair.
	 */
	private void editClips(Intent intent, ResultReceiver resultReceiver) throws IOException{
		String hkey = intent.getStringExtra("hkey");
		Preconditions.checkArgument(!Strings.isNullOrEmpty(hkey));
		GenericUrl url = new GenericUrl(mBaseUrl+"/videos/"+hkey);
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("hkey", hkey));
		String value;
		value = intent.getStringExtra("scenes");
		if(!Strings.isNullOrEmpty(value)){
			data = setClipsInParams(data, "active_scene_clips", value);
		}
		
		value = intent.getStringExtra("unused_scenes");
		if(!Strings.isNullOrEmpty(value)){
			data = setClipsInParams(data, "inactive_scene_clips", value);
		}
		
		value = intent.getStringExtra("deleted_scenes");
		if(!Strings.isNullOrEmpty(value)){
			data = setClipsInParams(data, "removed_scene_clips", value);
		}

		// The repeated "[]" keys need a list of pairs, so the body is built as a UTF-8
		// UrlEncodedFormEntity and wrapped for the request. This replaces the map-based
		// UrlEncodedContent that edit uses.
		UrlEncodedContentWithDuplicateKeys content = new UrlEncodedContentWithDuplicateKeys(new UrlEncodedFormEntity(data, "utf-8"));		
		HttpRequest req = mHttpRequestFactory.buildPutRequest(url, content);
		Util.sign(req, mSecret, mAccessToken);
		HttpResponse resp = req.execute();

		BasicVideoResponse basicVideoResponse = resp.parseAs(BasicVideoResponse.class);
		Video video = basicVideoResponse.data.video;
		Util.NetConnectionType ctype = Util.currentNetConnectionType(this);
		boolean isOutdated = video.isOutdatedByConnection(ctype);
		if (isOutdated) {
			VideoPollManager.getInstance().updateOutdated(video.hkey, true);
		}
		ContentValues values = VideoProvider.toContentValues(getApplicationContext(), video);
		getContentResolver().insert(VideoProvider.URI_VIDEOS, values);
		if (resultReceiver != null) {
			Bundle resultData = new Bundle();
			resultData.putString("hkey", hkey);
			resultReceiver.send(200, resultData);
		}
	}

	/**
	 * Sends DELETE for the video, then removes its local row and lowers the app user's
	 * total_videos_owned count by one. Once execute returns, those local changes happen whatever
	 * the status code; only the receiver result depends on it. A non-success response is reported
	 * as 500, carrying the HTTP status code and message.
	 */
	private void delete(Intent intent, ResultReceiver resultReceiver) throws IOException {
		String hkey = intent.getStringExtra("hkey");
		Preconditions.checkArgument(!Strings.isNullOrEmpty(hkey));

		GenericUrl url = new GenericUrl(mBaseUrl+"/videos/"+hkey);
		HttpRequest req = mHttpRequestFactory.buildDeleteRequest(url);
		Util.sign(req, mSecret, mAccessToken);
		HttpResponse resp = req.execute();
		Uri uri = VideoProvider.buildVideoUri(hkey);
		getContentResolver().delete(uri, null, null);
		UserProvider.incrementCountColumn(this, "total_videos_owned", -1, mAppUserId);
		if (resultReceiver != null) {
			Bundle resultData = new Bundle();
			if (resp.isSuccessStatusCode()) {
				resultReceiver.send(200, resultData);
			} else {
				resultData.putInt("error_code", resp.getStatusCode());
				resultData.putString("error_message", resp.getStatusMessage());
				resultReceiver.send(500, resultData);
			}
		}
	}
	
	/**
	 * Collects extras on an Intent aimed at this service, starting from the required hkey. Setters
	 * return the builder for chaining. A start method then picks the operation by setting the
	 * intent's data URI and starts the service.
	 */
	public static class Builder {
		private final Context mContext;
		private final Intent mIntent;
		
		public Builder(Context ctx, String hkey) {
			mContext = ctx;
			// The intent targets the service through the application context, while the caller's
			// context is kept for calling startService.
			mIntent = new Intent(ctx.getApplicationContext(), EditVideoService.class);
			mIntent.putExtra("hkey", hkey);
		}
		
		public Builder title(String title) {
			mIntent.putExtra("title", title);
			return this;
		}
		
		public Builder description(String description) {
			mIntent.putExtra("description", description);
			return this;
		}
		
		public Builder themeId(int id) {
			mIntent.putExtra("theme_id", id);
			return this;
		}
		
		public Builder musicId(int id) {
			mIntent.putExtra("music_id", id);
			return this;
		}
		
		public Builder musicMode(int mode) {
			mIntent.putExtra("music_mode", mode);
			return this;
		}
		
		public Builder musicLevel(int level) {
			mIntent.putExtra("music_level", level);
			return this;
		}
		
		public Builder permissionType(int type) {
			mIntent.putExtra("permission_type", type);
			return this;
		}
		
		public Builder viewabilityType(int type) {
			mIntent.putExtra("viewability_type", type);
			return this;
		}
		
		public Builder status(int status) {
			mIntent.putExtra("status", status);
			return this;
		}
		
		public Builder musicTitle(String title) {
			mIntent.putExtra("music_title", title);
			return this;
		}
		
		public Builder musicUrl(String url) {
			mIntent.putExtra("music_url", url);
			return this;
		}
		
		public Builder musicBucket(String bucket) {
			mIntent.putExtra("music_bucket", bucket);
			return this;
		}
		
		public Builder requireApproval(boolean requireApproval) {
			mIntent.putExtra("require_approval", requireApproval);
			return this;
		}
		
		/**
		 * The presence of this extra routes startEdit to editClips. There the clip setters below
		 * are read and the field setters above are not.
		 */
		public Builder scene(long sceneId) {
			mIntent.putExtra("scene_id", sceneId);
			return this;
		}
		public Builder used_clips(String clipsJson) {
			mIntent.putExtra("scenes", clipsJson);
			return this;
		}
		public Builder unused_clips(String clipsJson) {
			mIntent.putExtra("unused_scenes", clipsJson);
			return this;
		}
		public Builder deleted_clips(String clipsJson) {
			mIntent.putExtra("deleted_scenes", clipsJson);
			return this;
		}
		
		/**
		 * Stored under "result_receiver"; the handlers report back only when they receive a
		 * non-null receiver.
		 */
		public Builder resultReceiver(ResultReceiver receiver) {
			mIntent.putExtra("result_receiver", receiver);
			return this;
		}
		
		/**
		 * Sends to edit, or to editClips when scene() was called.
		 */
		public void startEdit() {
			mIntent.setData(URI_EDIT);
			mContext.startService(mIntent);

		}
		
		public void startGet() {
			mIntent.setData(URI_GET);
			mContext.startService(mIntent);
		}
		
		public void startDelete() {
			// Uses URI_DELTE, which matches the "delete" path registered in the static block.
			mIntent.setData(URI_DELTE);
			mContext.startService(mIntent);
		}
	}
	
}
