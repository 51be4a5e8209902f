// Stand-in for the image-chooser library (com.kbeanie.imagechooser), which no registry serves:
// the request type constant the app passes to ImageChooserManager.
package com.kbeanie.imagechooser.api;

public interface ChooserType {

    /** Pick an image from the gallery; also used as the activity request code. */
    int REQUEST_PICK_PICTURE = 291;
}
