/*
 * Lets the user pick a soundtrack from a bundled list or from their own audio library, previews
 * bundled tracks with one MediaPlayer, and returns the choice to the host activity as a result
 * Intent with id, name, mode and level. Starting values come from the launching Intent, and the
 * list is built from three parallel resource arrays. TrackAdapter tracks which row is highlighted
 * and which is playing. Picking a library file stores its Uri; Save then uploads it through
 * UploadMusicService and finishes only when onReceiveResult gets code 200, otherwise Save finishes
 * at once. selectedId, alreadyUploaded and the upload button's tag together drive the
 * change/reactivate state of the user's stored track.
 */
package com.telnelio.ijump.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.api.client.util.Strings;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.telnelio.ijump.TelneLioApplication;
import com.telnelio.ijump.R;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.exception.ErrorHandler;
import com.telnelio.ijump.service.ServiceResultReceiver;
import com.telnelio.ijump.service.UploadMusicService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MusicSelectorFragment extends ListFragment implements View.OnClickListener,
		ServiceResultReceiver.IReceiver, SeekBar.OnSeekBarChangeListener {

	/**
	 * List entry last chosen; null after a library pick or when the user's own music is chosen.
	 * Save reads its id and title when selectedId is NONE.
	 */
	private Music selected = null; 
	/**
	 * Library file the user picked; while non-null, Save uploads it instead of returning at once.
	 * Choosing a bundled row clears it, because setSelected(Music) passes null.
	 */
	private Uri musicUri = null;
	private Context mContext;

	/**
	 * NOMUSIC, SOUNDTRACK and FULLVOLUME are music_mode values; NOMUSIC is also the id meaning no
	 * music.
	 */
	public static final int NOMUSIC = 0;
	public static final int SOUNDTRACK = 1;
	public static final int NO_VOLUME = 0;
	public static final int FULLVOLUME = 2;
	/**
	 * Top of the volume slider; setMode gives FULLVOLUME only at exactly this value.
	 */
	public static final int MAX_VOLUME = 10;
	private static final int REQUEST_SELECT_MUSIC = 1;
	private int mPrevMusicMode = -1;
	/**
	 * Starts at -1, later NONE or REACTIVATE. On Save any value other than NONE is sent as the
	 * music id, and REACTIVATE is 1, the same as CUSTOM_MUSIC_ID.
	 */
	private int selectedMusicId = -1;
	/**
	 * Id for the user's uploaded music, both in the launching Intent and in the upload result.
	 */
	private static final int CUSTOM_MUSIC_ID = 1;
	private static final int NONE = 0;
	private static final int REACTIVATE = 1;

	/** User's text for refering to their uploaded music */
	private String selectedTitle;
	private int selectedId;
	/**
	 * True when the Intent named the user's uploaded music; while true, choosing a bundled row
	 * leaves selectedId and the upload button alone.
	 */
	private boolean alreadyUploaded;
	/**
	 * True when the starting id or the adapter selection is anything but the no-music entry.
	 */
	private boolean someMusic;
	private int mSoundtrackVolume;
	private String[] musicTitles;
	private int[] musicIds;
	private TypedArray musicResIds;
	private TextView uploadMusicBtn;
	private TextView uploadMusicText;
	private ServiceResultReceiver mResultReceiver;
	private ImageView saveButton;
	private ImageView cancelButton;
	private SeekBar volume;
	private ErrorHandler mErrorHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reports any upload result other than 200 in onReceiveResult.
		mErrorHandler = TelneLioApplication.getApplication().getNewErrorHandler();
	} 

    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );
        // Used for the Util string and color lookups.
        this.mContext = activity;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_music_selector, container, false);

        saveButton = (ImageView)view.findViewById( R.id.save );
        cancelButton = (ImageView)view.findViewById( R.id.cancel );

        volume = (SeekBar)view.findViewById( R.id.volume );
        
        uploadMusicBtn = (TextView)view.findViewById(R.id.upload_music);
        uploadMusicText = (TextView)view.findViewById( R.id.upload_music_text );

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mResultReceiver = new ServiceResultReceiver(this);
		
		// Not cancelable, so the user waits until onReceiveResult dismisses it.
		mProgressBar = new ProgressDialog(getActivity());
		mProgressBar.setCancelable(false);
		mProgressBar.setMessage(getString(R.string.uploading));

		Intent i = getActivity().getIntent();
		// A missing id means no music.
		int id = i.getIntExtra("music_id", NOMUSIC);
		selectedTitle = i.getStringExtra("music_title");

		if(!Strings.isNullOrEmpty( selectedTitle )) {
			uploadMusicText.setText(selectedTitle);

			if(id == CUSTOM_MUSIC_ID) {
				alreadyUploaded = true;
				uploadMusicBtn.setText( Util.getStringFromRId( mContext, R.string.change ));
			}
			else {
				// alreadyUploaded is still false here, so setReactivate falls to resetUploadButton
				// and hides the title just set.
				setReactivate();
			}
		}
		else {
			uploadMusicText.setVisibility( View.GONE );
		}

		// FULLVOLUME if already has a music
		int mode = i.getIntExtra("music_mode", FULLVOLUME);
		// No music forces NOMUSIC mode whatever music_mode says.
		if(id == NOMUSIC) {
			mode = NOMUSIC;
		}
        else {
            someMusic = true;
        }

		int initialVolume = i.getIntExtra("music_level", MAX_VOLUME / 2);
		volume.setProgress(initialVolume);
		volume.setOnSeekBarChangeListener(this);

		// keep the passed volume only in full volume mode, otherwise use half volume
		if (mode == FULLVOLUME && initialVolume > 0) {
			mSoundtrackVolume = initialVolume;
		} else {
			mSoundtrackVolume = MAX_VOLUME / 2;
		}

		musicIds = getResources().getIntArray(R.array.music_ids);
		musicTitles = getResources().getStringArray(R.array.musics);
		musicResIds = getResources().obtainTypedArray(R.array.music_resource_ids);

		final int len = musicIds.length;
		// The three arrays are matched by index; differing lengths throw IllegalStateException.
		Preconditions.checkState(len == musicResIds.length() && len == musicTitles.length);

		List<Music> l = new ArrayList<Music>(len);
		for (int x = 0; x < len; x++) {
			Music obj = new Music(
					musicIds[x],
					musicResIds.getResourceId(x, R.raw.music_0),
					musicTitles[x]);
			l.add(obj);

			// The first entry is taken by default and replaced by any entry whose id matches the
			// Intent's; e.g. an id missing from the list leaves the first entry selected.
			if (obj.id == id || selected == null) {
				selected = obj;
			}
		}

		// Creates the player now; its null check makes the onResume that follows a no-op.
		initMediaPlayer();

		TrackAdapter adapter = new TrackAdapter(getActivity(), l);
		// The user's own music has no row, so no row is highlighted; TrackAdapter.setSelected then
		// adjusts selectedId.
		if (id == CUSTOM_MUSIC_ID) {
			adapter.setSelected(null);
		} else if (selected != null) {
			adapter.setSelected(selected);
		}

		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		getActivity().getLayoutInflater();
		uploadMusicBtn.setOnClickListener(this);

		setListAdapter(adapter);
	}

	/**
	 * With a title and alreadyUploaded, offers to reactivate the stored upload: selectedId NONE,
	 * tag 1 so the next tap calls reactivate(), title in brown. With a title but no upload it
	 * resets the button; without a title it does nothing.
	 */
	private void setReactivate() {
		if(!Strings.isNullOrEmpty( selectedTitle )) {
			if (alreadyUploaded) {
				selectedId = NONE;
				uploadMusicBtn.setText( Util.getStringFromRId( mContext, R.string.reactivate ));
				uploadMusicBtn.setTag( R.string.tag_options, 1 );
				uploadMusicText.setTextColor( Util.getColor( mContext, R.color.jc_medium_brown ));
			}
			else {
				resetUploadButton();
			}
		}
	}
	
	private void resetUploadButton() {
		uploadMusicBtn.setText( Util.getStringFromRId( mContext, R.string.upload_your_music ));
		// A null tag makes the next tap open the library picker.
		uploadMusicBtn.setTag( R.string.tag_options, null );
		uploadMusicText.setVisibility( View.GONE );
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unhooks the fragment so an upload finishing after destruction is not delivered to it.
		if (mResultReceiver != null) {
			mResultReceiver.setReceiver(null);
			mResultReceiver = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		initMediaPlayer();
	}

	private void initMediaPlayer() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnErrorListener(audioOnErrorListener);
			mediaPlayer.setOnPreparedListener(audioOnPreparedListener);
			mediaPlayer.setOnCompletionListener(audioOnCompletionListener);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_SELECT_MUSIC:
			onPickMusicResult(resultCode, data);
			break;

		default:
			// Only the library pick is started from here; any other request code throws.
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Nulling lets onResume build a fresh player; any preview stops whenever the fragment
		// pauses.
		mediaPlayer.release();
		mediaPlayer = null;
	}

	/**
	 * Example: id 0 with no url gives NOMUSIC (0); id 3 at volume 10 gives FULLVOLUME (2); id 3 at
	 * 7 gives SOUNDTRACK (1). A non-empty url never yields NOMUSIC.
	 */
	private int setMode(int selectedId, int volume, String url) {
		return selectedId == NOMUSIC && Strings.isNullOrEmpty(url) 
				? NOMUSIC 
						: volume == MAX_VOLUME ? FULLVOLUME : SOUNDTRACK;
	}

	private ProgressDialog mProgressBar;

	@Override
	public void onReceiveResult(int requestCode, int resultCode, Bundle resultData) {
		// Closes the dialog shown by uploadMusic, whatever the outcome.
		mProgressBar.cancel();
		switch (resultCode) {
		case 200:

			String url = resultData.getString("music_url");
			String bucket = resultData.getString("music_bucket");
			String musicName = resultData.getString("music_title");
			
			// fill in the selected music info
			Intent intent = new Intent();
			// With CUSTOM_MUSIC_ID, setMode cannot give NOMUSIC, so mode depends only on the
			// volume.
			int id = CUSTOM_MUSIC_ID;
			intent.putExtra("music_id", id);
			intent.putExtra("music_url", url);
			intent.putExtra("music_bucket", bucket);
			intent.putExtra("music_name", musicName);
			int mode = setMode(id, volume.getProgress(), url);
			intent.putExtra("music_mode", mode);
			intent.putExtra("music_level", volume.getProgress());
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
			break;

		default:
			// The screen stays open, so the user can press Save again.
			mErrorHandler.reset()
				.setContext(getActivity())
				.handle(resultCode, resultData);
			break;
		}
	}

	private void onPickMusicResult(int resultCode, Intent data) {
		switch (resultCode) {
		// Cancel or any other result code leaves the current choice as it was.
		case Activity.RESULT_OK:
			Uri musicUri = data.getData();
			// Stores the Uri so Save uploads it. Must come before the label updates, since
			// clearing the adapter selection can run resetUploadButton, which hides
			// uploadMusicText.
			setSelected((Music) null, musicUri);

			// Fallback when the provider gives no cursor or no rows.
			String title = "User Track";
			Cursor c = mContext.getContentResolver().query(
					musicUri,
					new String[]{ MediaStore.MediaColumns.TITLE },
					null, null, null);
			if( c != null ) {
				if( c.moveToFirst() ) {
					title = c.getString(0);
				}
				c.close();
			}
			uploadMusicText.setText( title );
			uploadMusicBtn.setText( Util.getStringFromRId( mContext, R.string.change ));
			uploadMusicText.setVisibility( View.VISIBLE );
			break;
		}
	}

	private void uploadMusic(Uri musicUri) {
		mProgressBar.show();
		UploadMusicService.startService(getActivity().getApplicationContext(), musicUri, mResultReceiver);
	}

	@Override
	public void onClick(View v) {
		switch( v.getId() ) {
			case R.id.save:
				// A pending library file wins over any list or reactivate choice.
				if( this.musicUri != null ) {
					uploadMusic(musicUri);
				}
				else {

					Intent intent = new Intent();
					int id;

					// Example: after reactivate(), selectedId is REACTIVATE (1), equal to
					// CUSTOM_MUSIC_ID, so the result names the stored music with selectedTitle.
					if (selectedId != NONE) {
						id = selectedId;
					} else {
						id = selected.id;
					}

					int mode = setMode(id, volume.getProgress(), null);
					intent.putExtra("music_mode", mode);
					// NOMUSIC mode always sends NO_VOLUME (0) as the level.
					intent.putExtra("music_level", mode > NOMUSIC ? volume.getProgress() : NO_VOLUME);
					intent.putExtra("music_id", id);
					intent.putExtra("music_name", selectedId != NONE ? selectedTitle : selected.title);
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
					break;
				case R.id.cancel:
					getActivity().finish();
					break;
				case R.id.upload_music:
					// Tag 1 comes from setReactivate; 0 or null opens the picker.
					if( Util.getTagInt( v, R.string.tag_options ) == 1 ) {
						reactivate();
					}
					else {
						selectFromUserLibrary();
					}
					break;
				case R.id.select:
				case R.id.play_or_pause:
					Music m = (Music)v.getTag();
					playOrPause(m.resId);
					// Also clears musicUri, so choosing a bundled row drops a picked library file.
					setSelected(m);
					break;
				default:
					throw new UnsupportedOperationException();
			}
	}

	/**
	 * Switches back to the stored music: replaying the playing id through playOrPause stops the
	 * preview, the row highlight is cleared, and tag 0 makes the next tap open the picker.
	 */
	private void reactivate() {
		selectedId = REACTIVATE;
		TrackAdapter adapter = (TrackAdapter) getListAdapter();
		if(mediaPlayer.isPlaying()) {
			playOrPause(adapter.getPlayingResId());
		}
		adapter.setSelected(null);

		uploadMusicBtn.setText( Util.getStringFromRId( mContext, R.string.change ));
		uploadMusicBtn.setTag( R.string.tag_options, 0 );
		uploadMusicText.setTextColor( Util.getColor( mContext, R.color.black ));
	}
	
	private void playOrPause(int resId) {
		// Read before setPlaying resets it, to tell a second tap on the playing track (stop only)
		// from a tap on another.
		final int playingResId = ((TrackAdapter) getListAdapter()).getPlayingResId();

		// stop any audio of there is any
		try {
			// Fails when the player is idle or unprepared, which only means nothing was playing.
			mediaPlayer.stop();
		} catch (Exception ex) {
			// stop state
		}
		((TrackAdapter) getListAdapter()).setPlaying(resId, false);

		// the second condition determines if the user just wanted to stop the audio;
		if (resId != R.raw.music_0 && resId != playingResId) {
			// prepare the selected audio
			Uri uri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + resId);

			// Example: A playing, tap B: A stops and B is prepared; tap A again: A stops and
			// nothing restarts. The no-music entry is never played; playback starts in
			// audioOnPreparedListener.
			try {
				// Returns the player to idle so a new data source can be set after stop or error.
				mediaPlayer.reset();
				mediaPlayer.setDataSource(getActivity(), uri);
				mediaPlayer.prepareAsync();
				((TrackAdapter) getListAdapter()).setPlaying(resId, true);
			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				// ignore errors swallow
			}
		}

	}

	private void setSelected(Music m) {
		setSelected(m, null);
	}

	/**
	 * Keeps fragment and adapter selections in step and replaces musicUri; a null Music means no
	 * row is chosen.
	 */
	private void setSelected(Music m, Uri musicUri) {
		TrackAdapter adapter = (TrackAdapter) getListAdapter();
		adapter.setSelected(m);
		this.selected = m;
		this.musicUri = musicUri;
	}

	/** Keeps track of the currently selected and the currently playing 
	 * audio resource ids */
	private class TrackAdapter extends ArrayAdapter<Music> {

		/**
		 * First list entry, the no-music choice; setSelected and onError compare it by reference.
		 */
		public Music none;
		private Music selected;
		/**
		 * A framework string id, so it cannot equal any of the app's raw audio ids; it marks that
		 * nothing is playing.
		 */
		private final int defaultResId = android.R.string.untitled;
		private int playingResId = android.R.string.untitled;
		private final LayoutInflater inflater;
		public Music lastOne;

		public TrackAdapter(Context context, List<Music> l) {
			super(context, R.layout.row_music_selector, l);
			inflater = LayoutInflater.from(context);
			// An empty list throws IndexOutOfBoundsException here.
			none = l.get(0);
			selected = l.get(0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Music music = getItem(position);
			// Each call inflates a fresh row and routes its title and play button to the
			// fragment's onClick.
			View row = inflater.inflate(R.layout.row_music_selector, null);
			LinearLayout playOrPause = (LinearLayout)Util.findView(row, R.id.play_or_pause);
			playOrPause.setOnClickListener(MusicSelectorFragment.this);
			TextView title = (TextView)Util.findView(row, R.id.select);
			title.setOnClickListener(MusicSelectorFragment.this);
			title.setText(music.title);
			row.setTag(music);

			ImageView playView = (ImageView)Util.findView(row, R.id.control_toggle_image);
			playOrPause.setTag(music);

			if (music.resId == playingResId) {
				playView.setImageResource(R.drawable.btn_over_pause);
			} else {
				playView.setImageResource(R.drawable.btn_over_play2);
			}

			// the no-music row has nothing to play
			playOrPause.setVisibility(music.resId == R.raw.music_0 ? View.INVISIBLE : View.VISIBLE); 

			title.setTag(music);
			// Compares ids, so a null selection highlights no row.
			title.setSelected(selected != null && music.id == selected.id);
			return row;
		}

		public void setSelected(Music obj) {
			// Music.equals compares ids, so picking an entry with the same id does nothing.
			if (!Objects.equal(selected, obj)) {
				this.selected = obj;
				notifyDataSetChanged();

				// if the user selected reactived before a new upload
				if(selectedId == REACTIVATE ) {
					// Runs before the null check below, so for a null selection any NONE set here
					// becomes REACTIVATE again.
					setReactivate();
				}

				// a null selection stands for the user's own music
				if (obj == null) {
					selectedId = REACTIVATE;
				}

				// if the selection is the no-music entry
				if (obj == none) {
					someMusic = false;
				} 
				// any other selection
				else {
					// A null selection also lands here; with alreadyUploaded false it ends with
					// selectedId NONE and the upload button reset.
					lastOne = obj;
					someMusic = true;
					if(!alreadyUploaded) {
						resetUploadButton();
						selectedId = NONE;
					}
				}
			}
		}

		private void setPlaying(int resId, boolean playing) {
			final int prevPlayingResId = playingResId;
			// Example: setPlaying(5, true) then setPlaying(9, false) leaves defaultResId; the list
			// refreshes only when the value changes.
			playingResId = !playing ? defaultResId : resId;
			if (playingResId != prevPlayingResId) {
				notifyDataSetChanged();
			}
		}

		public int getPlayingResId() {
			return playingResId;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	/** For dynamically loaded music resources */
	private static class Music {

		public final int resId;
		public final String title;
		public final int id;

		public Music(int id, int resId, String title) {
			this.id = id;
			this.resId = resId;
			this.title = title;
		}

		@Override
		public boolean equals(Object obj) {
			// Equality rests on id alone.
			return obj != null
					&& obj instanceof Music
					&& this.id == ((Music) obj).id;
		}
	}

	/** Prepared audio is ready to play */
	private MediaPlayer.OnPreparedListener audioOnPreparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mediaPlayer) {
			// Runs once prepareAsync from playOrPause completes.
			mediaPlayer.start();
		}
	};

	/** Playback failed */
	private MediaPlayer.OnErrorListener audioOnErrorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
			TrackAdapter adapter = (TrackAdapter) getListAdapter();
			// -1 is ignored since playing is false; the pause icon is cleared.
			adapter.setPlaying(-1, false);
			// No toast while the no-music entry is selected.
			if( adapter.selected != adapter.none ) {
				Util.toast( MusicSelectorFragment.this.getActivity(), R.string.error_playing_audio );
			}
			// Returning false makes MediaPlayer also call the completion listener.
			return false;
		}
	};
	private MediaPlayer mediaPlayer;

	/** Playback finished */
	private MediaPlayer.OnCompletionListener audioOnCompletionListener = new MediaPlayer.OnCompletionListener() {

		// Puts the row's icon back to play when a preview ends.
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			((TrackAdapter) getListAdapter()).setPlaying(-1, false);
		}
	};

	private void selectFromUserLibrary() {
		Intent intent = new Intent();
		intent.setAction( Intent.ACTION_PICK );
		intent.setData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		try {
			// The pick comes back through onActivityResult with REQUEST_SELECT_MUSIC.
			startActivityForResult( intent, REQUEST_SELECT_MUSIC );
		} catch (ActivityNotFoundException ex) {
			// No app can pick audio, so the user is told and the current choice stays.
			Util.toast(getActivity(), R.string.unable_to_select_music);
		}
	}
}
