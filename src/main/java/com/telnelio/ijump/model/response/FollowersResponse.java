package com.telnelio.ijump.model.response;

/**
 * One page of GET /{username}/followers.json, which has the fields of a follows page.
 */
public class FollowersResponse extends FollowsResponse {
    /**
     * A separate type only: parsing uses the Data inherited from FollowsResponse.
     */
    private static final long serialVersionUID = 5571129345238860742L;
}
