package com.telnelio.ijump.model.response;

import com.google.api.client.util.Key;

import java.util.Map;

/**
 * Reply of GET /app_init.json; callers only check that data is present.
 */
public class AppInitResponse extends TelneLioBaseResponse {
    private static final long serialVersionUID = -1570712003530393101L;

    /**
     * Stays null when the reply carries no data field.
     */
    @Key
    public Map<String, Object> data;
}
