package com.telnelio.ijump.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;

import com.facebook.Session;
import com.facebook.SessionState;
import com.telnelio.ijump.TelneLioApplication;
import com.telnelio.ijump.storage.Datastore;

/**
 * Headless fragment that asks the Facebook session for the publish permission and reports the
 * answer to its callback. The request is started from the parent fragment when there is one: a
 * nested fragment gets no activity results from the support library, so the parent forwards them
 * to onActivityResult here.
 */
public class FacebookPermissionNoUIFragment extends Fragment {
    private static final String PUBLISH_PERMISSION = "publish_actions";

    public interface PublishPermissionCallback {
        void onGranted();

        void onCancelled();
    }

    private PublishPermissionCallback mCallback;
    /**
     * True only between a request and its answer. The status callback ignores every state change
     * outside that window.
     */
    private boolean mRequestPending;

    private final Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Opening a session passes through OPENING before the login's answer arrives.
            if (!mRequestPending || state == SessionState.OPENING) {
                return;
            }
            mRequestPending = false;
            // Unregistered after the first answer, so later changes of the same session don't call
            // back again.
            session.removeCallback(this);
            if (state.isOpened() && session.isPermissionGranted(PUBLISH_PERMISSION)) {
                if (mCallback != null) mCallback.onGranted();
            } else {
                // Any other outcome, including a closed session or a refusal, is stored as a
                // decline for this version code.
                rememberDeclined();
                if (mCallback != null) mCallback.onCancelled();
            }
        }
    };

    public void setPermissionCallback(PublishPermissionCallback callback) {
        mCallback = callback;
    }

    public boolean hasPublishPermissions() {
        Session session = getSession();
        return session != null && session.isOpened()
                && session.isPermissionGranted(PUBLISH_PERMISSION);
    }

    /**
     * @param unlessDeclined true to answer onCancelled without asking when the user declined in
     *        this app version; false (a tap on the share button) always asks.
     */
    public void requestPublishPermission(boolean unlessDeclined) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (hasPublishPermissions()) {
            if (mCallback != null) mCallback.onGranted();
            return;
        }
        // The default of -1 means never declined, and a new version code asks again.
        if (unlessDeclined && TelneLioApplication.getApplication().getDatastore()
                .getLong(Datastore.KEY_FB_PUBPERM_DECLINED_VERSION, -1) == getVersionCode()) {
            if (mCallback != null) mCallback.onCancelled();
            return;
        }
        // The parent starts the request so the login's result reaches its onActivityResult, which
        // forwards it here.
        Fragment requester = getParentFragment() != null ? getParentFragment() : this;
        Session session = getSession();
        // Set before the request, so the callback accepts the answer whenever it arrives.
        mRequestPending = true;
        if (session != null && session.isOpened()) {
            session.requestNewPublishPermissions(
                    new Session.NewPermissionsRequest(requester, PUBLISH_PERMISSION)
                            .setCallback(mStatusCallback));
        } else {
            session = TelneLioApplication.getApplication().getNewFacebookSession();
            // Made active because onActivityResult hands results to the active session.
            Session.setActiveSession(session);
            session.openForPublish(new Session.OpenRequest(requester)
                    .setPermissions(PUBLISH_PERMISSION)
                    .setCallback(mStatusCallback));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session session = Session.getActiveSession();
        // The session ignores request codes that are not its own.
        if (session != null && getActivity() != null) {
            session.onActivityResult(getActivity(), requestCode, resultCode, data);
        }
    }

    /**
     * The active session if it is open or opening; otherwise one opened from the SDK's token
     * cache (after a restart), or null when nothing is cached.
     */
    private Session getSession() {
        Session session = Session.getActiveSession();
        if (session != null && (session.isOpened() || session.getState() == SessionState.OPENING)) {
            return session;
        }
        if (getActivity() == null) {
            return null;
        }
        return Session.openActiveSessionFromCache(getActivity());
    }

    private void rememberDeclined() {
        TelneLioApplication.getApplication().getDatastore()
                .put(Datastore.KEY_FB_PUBPERM_DECLINED_VERSION, getVersionCode());
    }

    private long getVersionCode() {
        TelneLioApplication app = TelneLioApplication.getApplication();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown version counts as 0, so a decline is then remembered under 0.
            return 0;
        }
    }
}
