/*
 * Keeps one status record per hkey with its count of pending clip uploads, and polls a background
 * service for the keys that have none pending. Adding uploads or marking a key outdated calls
 * startOrContinuePolling, which posts a delayed task on the handler. That task collects the keys
 * whose pendingUploads is zero and starts VideoPollService with them. The service result returns
 * through onReceiveResult, which clears the task and decides whether to schedule the next round.
 * The status map is guarded by this object's lock.
 */
package com.telnelio.ijump;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.telnelio.ijump.model.VideoPollStatus;
import com.telnelio.ijump.service.ServiceResultReceiver;
import com.telnelio.ijump.service.VideoPollService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VideoPollManager implements ServiceResultReceiver.IReceiver {
	
	private static VideoPollManager sVideoPollManager;

	public static synchronized VideoPollManager getInstance() {
	if(sVideoPollManager == null) {
		sVideoPollManager = new VideoPollManager();
	}
	return sVideoPollManager;
	}

	private Map<String, VideoPollStatus> mStatusMap = new HashMap<String, VideoPollStatus>();
	public VideoPollStatus get(String hkey) {
		return mStatusMap.get(hkey);
	}
	private VideoPollStatus create(String hkey) {
		VideoPollStatus ve = new VideoPollStatus();
		mStatusMap.put(hkey, ve);
		return ve;
	}

	public static final int POLL_MAX_COUNT = 120;
	public static final long POLL_INTERVAL_MS = 5000;
	private int mPollCount = 0;
	private Runnable mRunnable = null;
	/**
	 * new Handler() binds to the looper of the thread that first builds the singleton, so the
	 * delayed tasks run on that thread.
	 */
	private Handler mHandler = new Handler();
	private ServiceResultReceiver mResultReceiver = new ServiceResultReceiver(mHandler, VideoPollManager.this);

	public void startOrContinuePolling() {
		synchronized(this) {
		// A non-null task means a round is already scheduled or a service call is in flight, so a
		// second call does not start a parallel loop.
		if(mRunnable != null)
			return;
		// Polling stops when no keys are tracked or the count passes 120. With five-second waits
		// that is about 121 service starts, roughly ten minutes, before the count resets for a
		// later start.
		if(mStatusMap.isEmpty() || mPollCount > POLL_MAX_COUNT) {
			mPollCount = 0;
			return;
		}
		mRunnable = new Runnable() {
		@Override
		public void run() {
			ArrayList<String> hkeysToSend = new ArrayList<String>();
			synchronized(VideoPollManager.this) {
			for(String hkey : mStatusMap.keySet()) {
				VideoPollStatus ve = mStatusMap.get(hkey);
				if(ve != null) {
					// Keys with uploads still pending are skipped. If every key has pending
					// uploads, no service starts, and the else branch reschedules without counting
					// a poll.
					if(ve.pendingUploads == 0) {
						hkeysToSend.add(hkey);
					}
				}
			}
			}
			final int size = hkeysToSend.size();
			if(size > 0) {
				mPollCount ++;
				Context context = TelneLioApplication.getApplication().getApplicationContext();
				VideoPollService.startService(
					context,
					hkeysToSend.toArray(new String[size]),
					mResultReceiver); // callback in onReceiveResult()
			}
			else {
                // no more to poll
				mRunnable = null; // nothing to do, so set to null
                // this will either stop or continue polling based on the new mStatusMap
                startOrContinuePolling();
			}
		}};
		}
		mHandler.postDelayed(mRunnable, POLL_INTERVAL_MS);
	}
	@Override
	public void onReceiveResult(int requestCode, int resultCode, Bundle resultData) {
		mRunnable = null; // nothing left to do, so set to null
		// this will either stop or continue polling based on the new mStatusMap
		startOrContinuePolling();
	}
	
	// update VideoPollStatus
	public void addUploads(String hkey, int numClips) {
		Util.log(hkey + " " + numClips, "addUploads");
		synchronized(this) {
			VideoPollStatus ve = get(hkey);
			if(ve == null) {
				ve = create(hkey);
			}
			ve.pendingUploads += numClips;
		}
		startOrContinuePolling();
	}
	public void removeUploads(String hkey, int numClips) {
		synchronized(this) {
			VideoPollStatus ve = get(hkey);
			if(ve != null) {
				ve.pendingUploads -= numClips;
			}
		}
	}
	public int totalPendingUploads() {
        int total = 0;
        synchronized(this) {
    	for(String hkey : mStatusMap.keySet()) {
    		// Reads the map under the lock, so other threads cannot change it meanwhile.
    		total += mStatusMap.get(hkey).pendingUploads;
    	}
        }
        return total;
	}
	public void updateOutdated(String hkey, boolean outdated) {
		synchronized(this) {
			VideoPollStatus ve = get(hkey);
			if(ve == null) {
				if(!outdated) {
					// nothing to do
					return;
				}
				ve = create(hkey);
			}
			// Clearing the outdated flag drops the key only when no uploads are pending, and it
			// returns before polling is restarted.
			if(!outdated && ve.pendingUploads <= 0)
				mStatusMap.remove(hkey);
			if(!outdated)
				return;
		}
		startOrContinuePolling();
	}
}
