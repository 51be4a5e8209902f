// Stand-in for the image-chooser library (com.kbeanie.imagechooser), which no registry serves:
// a small working replacement. choose() starts the system image picker; submit() copies the
// picked image into the app's cache folder and hands that file to the listener.
package com.kbeanie.imagechooser.api;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageChooserManager {

    /** Folder under the cache dir that holds the copies; callers may empty it once done. */
    private static final String FOLDER_NAME = "imagechooser";

    private final Fragment mFragment;
    private final int mType;
    private ImageChooserListener mListener;

    public ImageChooserManager(Fragment fragment, int type) {
        mFragment = fragment;
        mType = type;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        mListener = listener;
    }

    /** Opens the picker; its result comes back to the fragment with the type as request code. */
    public void choose() {
        if (mListener == null) {
            throw new IllegalArgumentException("ImageChooserListener cannot be null");
        }
        if (mType != ChooserType.REQUEST_PICK_PICTURE) {
            throw new IllegalArgumentException("Unsupported chooser type " + mType);
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        mFragment.startActivityForResult(intent, mType);
    }

    /**
     * Takes the picker's result. The image is copied, on the calling thread, into a file of the
     * chooser's own cache folder (file:// picks too, so emptying that folder never touches the
     * original), then onImageChosen gets that file; any failure goes to onError.
     */
    public void submit(int requestCode, Intent data) {
        if (mListener == null) {
            return;
        }
        if (requestCode != mType) {
            mListener.onError("Request code " + requestCode + " differs from the chooser type " + mType);
            return;
        }
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            mListener.onError("No image was picked");
            return;
        }
        Context context = mFragment.getActivity();
        if (context == null) {
            mListener.onError("The fragment is not attached to an activity");
            return;
        }
        File copy;
        try {
            copy = copyToCache(context, uri);
        } catch (IOException | SecurityException e) {
            mListener.onError("Could not read the picked image: " + e.getMessage());
            return;
        }
        mListener.onImageChosen(new ChosenImage(copy.getAbsolutePath()));
    }

    private static File copyToCache(Context context, Uri uri) throws IOException {
        File folder = new File(context.getCacheDir(), FOLDER_NAME);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        File target = File.createTempFile("image_", "." + extensionOf(context, uri), folder);
        InputStream in;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            in = new FileInputStream(uri.getPath());
        } else {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("No content for " + uri);
            }
        }
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            target.delete();
            throw e;
        } finally {
            in.close();
        }
        return target;
    }

    /** The extension from the content's mime type, else from the uri's path, else "jpg". */
    private static String extensionOf(Context context, Uri uri) {
        String extension = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try {
                String mimeType = context.getContentResolver().getType(uri);
                if (mimeType != null) {
                    extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                }
            } catch (RuntimeException e) {
                // The type only names the copy: a provider that cannot tell it falls back below.
            }
        }
        if (TextUtils.isEmpty(extension)) {
            extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        }
        return TextUtils.isEmpty(extension) ? "jpg" : extension;
    }
}
