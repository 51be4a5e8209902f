/*
 * Cuts the test clip from Capture with Mp4Trimmer and reads the output back with mp4parser's
 * MovieCreator. The output's length is the sum of count times delta over its decoding-time
 * entries, divided by the track timescale. A cut asked for from 1.5 s to 3.0 s starts at the
 * keyframe at 1.0 s, so 2.0 s is expected. The original file's own duration must still read 4.0 s
 * afterwards.
 */
package com.telnelio.ijump.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.coremedia.iso.boxes.TimeToSampleBox;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Cutting a real mp4 (4 s at 10 fps, a keyframe each second). */
@RunWith(RobolectricTestRunner.class)
public class Mp4TrimmerTest {

    @Test
    public void cutStartsAtTheKeyframeBeforeTheStartAndStopsAtTheEnd() throws Exception {
        File clip = Capture.copyClip(new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4"));

        // Start and end are given in seconds, and the path of the new file is returned.
        String out = new Mp4Trimmer(RuntimeEnvironment.getApplication(), clip.getPath()).trim(1.5, 3.0);

        assertTrue(out, out.startsWith(RuntimeEnvironment.getApplication().getCacheDir().getPath() + "/trimmedvideo-"));
        Track video = MovieCreator.build(out).getTracks().get(0);
        long ticks = 0;
        // For example, 20 frames at one tenth of a second each give ticks equal to twice the
        // timescale, which is 2.0 s.
        for (TimeToSampleBox.Entry entry : video.getDecodingTimeEntries()) {
            ticks += entry.getCount() * entry.getDelta();
        }
        // From the keyframe at 1.0 s up to 3.0 s (within a frame), starting on a keyframe.
        assertEquals(2.0, (double) ticks / video.getTrackMetaData().getTimescale(), 0.15);
        // Sample numbers are 1-based. At 10 fps, the keyframes at 1.0 s and 2.0 s of the original
        // become samples 1 and 11 of the cut.
        assertArrayEquals(new long[] { 1, 11 }, video.getSyncSamples());
        assertEquals(4.0, durationOf(clip.getPath()), 0.001); // the original is left as it was
    }

    /**
     * getDuration is in timescale units, so dividing by the timescale gives seconds.
     */
    private static double durationOf(String path) throws Exception {
        Track track = MovieCreator.build(path).getTracks().get(0);
        return (double) Mp4Trimmer.getDuration(track) / track.getTrackMetaData().getTimescale();
    }
}
