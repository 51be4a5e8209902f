package com.telnelio.ijump.model.response;

import com.google.api.client.util.Key;
import com.telnelio.ijump.model.Video;

import java.io.Serializable;

/**
 * A single video (video lookup by hkey or token, upload completion).
 */
public class VideoResponse extends TelneLioBaseResponse {
    private static final long serialVersionUID = 2305396735311069185L;

    @Key
    public Data data;

    public static class Data implements Serializable {
        private static final long serialVersionUID = -8870013264862406178L;
        /**
         * Read only after error is checked, since an error reply also has a 2xx status.
         */
        @Key
        public Video video;
    }
}
