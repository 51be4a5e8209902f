package com.telnelio.ijump.model.response;

import com.google.api.client.util.Key;
import com.telnelio.ijump.model.Growl;

/**
 * Reply of GET /growl.json: the notification counters.
 */
public class GrowlResponse extends TelneLioBaseResponse {
    private static final long serialVersionUID = 2959117343036713431L;

    /**
     * Filled from the reply's "data" object, which holds the counters.
     */
    @Key
    public Growl data;
}
