// Stand-in for the image-chooser library (com.kbeanie.imagechooser), which no registry serves:
// the callback ImageChooserManager.submit() reports to.
package com.kbeanie.imagechooser.api;

public interface ImageChooserListener {

    void onImageChosen(ChosenImage image);

    void onError(String reason);
}
