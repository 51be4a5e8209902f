/*
 * Cuts a time range out of an MP4 file with mp4parser and writes it to a new file, returning its
 * path. trim loads the movie, drops hint tracks and moves the start time back to a sync sample of
 * the one track that has them. For each kept track it then walks the decoding time table to turn
 * seconds into a sample range and adds a cropped copy of the track. It builds the container and
 * writes it to a temp file chosen by saveIn, which the constructor sets to CACHE. A summary of the
 * computed ranges goes to the Crashlytics log.
 */
package com.telnelio.ijump.camera;

import android.content.Context;

import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.TimeToSampleBox;
import com.crashlytics.android.Crashlytics;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.telnelio.ijump.Util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Trim a mp4 file (audio/video) using cut points in seconds
 * 
 */
public class Mp4Trimmer {
	private static final int CACHE = 0;
	private static final int SDCARD = 1;

	private Context mContext;
	private String mFilename;
	public static final String TRIMMED_FILES_PREFIX = "trimmedvideo-";
	
	private int saveIn;

	public Mp4Trimmer(Context ctx, String filename) {
		mContext = ctx;
		mFilename = filename;
		saveIn = CACHE;
	}

	/**
	 * Times are in seconds from the start of the movie; the returned path names the newly written
	 * file.
	 */
	public String trim(double startTime, double endTime) throws IOException {

		Movie movie = MovieCreator.build(mFilename);

		List<Track> tracks = movie.getTracks();
		List<Track> toadds = new ArrayList<Track>();

		// The movie is emptied so only the cropped tracks added below end up in the output.
		movie.setTracks(new LinkedList<Track>());
		boolean timeCorrected = false;
		StringBuilder sb = new StringBuilder("Trim " + startTime + " to " + endTime);

		for (Track track : tracks) {
			if (!track.getHandler().equals("hint")) {
				toadds.add(track);
				
			    // Only one track may carry sync samples; a second one throws, so the corrected
			    // start comes from a single track.
			    if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
					if (timeCorrected) {
						// This exception here could be a false positive in case we have multiple tracks
						// with sync samples at exactly the same positions. E.g. a single movie containing
						// multiple qualities of the same video (Microsoft Smooth Streaming file)

						throw new RuntimeException(
								"The startTime has already been corrected by another track with SyncSample. Not Supported.");
					}
					// Moves the start back to the sync sample at or before it so the output begins
					// decodable, e.g. sync samples at 0, 2 and 4 s with start 3.1 gives 2.0; the
					// end time is left as is.
					startTime = correctTimeToSyncSample(track, startTime, false);
					timeCorrected = true;
				}
			}
		}

        // Crop the video/audio tracks to the sample range between start and end time.
		
		if (timeCorrected) {
			sb.append(", corr " + startTime + " to " + endTime);
		} else {
			sb.append(", not corr");
		}
		for (Track track : toadds) {
			long currentSample = 0;
			double currentTime = 0;
			double lastTime = 0;
			long startSample = 0;
			long endSample = -1;

			for (int i = 0; i < track.getDecodingTimeEntries().size(); i++) {
				TimeToSampleBox.Entry entry = track
						.getDecodingTimeEntries().get(i);
				for (int j = 0; j < entry.getCount(); j++) {
					// current sample is still before the new start time
					if (currentTime > lastTime && startTime > 0.0 && currentTime <= startTime) {
						startSample = currentSample;
					}
					// current sample is still before the new end time
					if (currentTime <= endTime || endSample == -1) {
						endSample = currentSample;
					}
					// current sample is after the new end time and past the start sample
					if (currentTime > endTime && endSample > startSample) {
						break;
					}
					lastTime = currentTime;
					currentTime += (double) entry.getDelta()
							/ (double) track.getTrackMetaData().getTimescale();
					currentSample++;
				}
			}			
			sb.append(", " + track.getHandler() + " " + currentSample + " " + currentTime + " " + lastTime
					+ " " + startSample + " " + endSample);
			movie.addTrack(new AppendTrack(new CroppedTrack(track,
					startSample, endSample)));
		}
		Crashlytics.log(sb.toString());
		Container out = new DefaultMp4Builder().build(movie);
		String mTrimmedFilePath = "";
		// Picks the output location from saveIn, either the app's temp files or the SD card.
		if (saveIn == CACHE) {
			mTrimmedFilePath = Util.createTempFile(mContext, TRIMMED_FILES_PREFIX,".mp4");
		} else if (saveIn == SDCARD) {
			mTrimmedFilePath = Util.getTempFilenameInSDCard(TRIMMED_FILES_PREFIX,".mp4");
		}
		FileOutputStream fos = new FileOutputStream(mTrimmedFilePath);
		FileChannel fc = fos.getChannel();
		out.writeContainer(fc);
		fc.close();
		fos.close();
		
		// Mode 666 makes the file readable and writable by all users, so other processes can open
		// it.
		Runtime.getRuntime().exec("chmod 666 " + mTrimmedFilePath);
		return mTrimmedFilePath;
	}

	/**
	 * Sums count times delta in timescale units, e.g. 300 samples of delta 1000 give 300000, which
	 * is 10 s at a timescale of 30000.
	 */
	protected static long getDuration(Track track) {
		long duration = 0;
		for (TimeToSampleBox.Entry entry : track.getDecodingTimeEntries()) {
			duration += entry.getCount() * entry.getDelta();
		}
		return duration;
	}
	
	

	/**
	 * Records the time of each sync sample, then returns the sync time just before the first one
	 * past cutHere, or that later one when next is true. If none lies past cutHere, it returns the
	 * last sync time.
	 */
	private static double correctTimeToSyncSample(Track track, double cutHere,
			boolean next) {
		double[] timeOfSyncSamples = new double[track.getSyncSamples().length];
		long currentSample = 0;
		double currentTime = 0;
		for (int i = 0; i < track.getDecodingTimeEntries().size(); i++) {
			TimeToSampleBox.Entry entry = track.getDecodingTimeEntries()
					.get(i);
			for (int j = 0; j < entry.getCount(); j++) {
				// Sync sample numbers are 1-based and binarySearch needs them in ascending order;
				// the index found is reused to place the time.
				if (Arrays.binarySearch(track.getSyncSamples(), currentSample + 1) >= 0) {
					// Samples always start with 1 but we start with zero therefore +1
					timeOfSyncSamples[Arrays.binarySearch(
							track.getSyncSamples(), currentSample + 1)] = currentTime;
				}
				currentTime += (double) entry.getDelta()
						/ (double) track.getTrackMetaData().getTimescale();
				currentSample++;

			}
		}
		// Starting at 0 means a cut before the first sync sample maps to time 0.
		double previous = 0;
		for (double timeOfSyncSample : timeOfSyncSamples) {
			if (timeOfSyncSample > cutHere) {
				if (next) {
					return timeOfSyncSample;
				} else {
					return previous;
				}
			}
			previous = timeOfSyncSample;
		}
		return timeOfSyncSamples[timeOfSyncSamples.length - 1];
	}


}
