// Stand-in for the image-chooser library (com.kbeanie.imagechooser), which no registry serves:
// the picked image, as a file the chooser copied into its own cache folder.
package com.kbeanie.imagechooser.api;

public class ChosenImage {

    private final String mFilePathOriginal;

    public ChosenImage(String filePathOriginal) {
        mFilePathOriginal = filePathOriginal;
    }

    /** Absolute path of the picked image's file. */
    public String getFilePathOriginal() {
        return mFilePathOriginal;
    }
}
