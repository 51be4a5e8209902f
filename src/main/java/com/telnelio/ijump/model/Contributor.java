/*
 * Plain holder for one contributor entry; Video.getLatestContributors fills it from user data, or
 * uses the no-arg constructor and sets only text for the "+N" overflow marker.
 */
package com.telnelio.ijump.model;

public class Contributor {
    public long id;
    public String username;
    public String fullName;
    public String profilePicSmall;
    public String text;
    
    public Contributor() {        
    }
    
    public Contributor(long id, String username, String fullName, String profilePicSmall) {
        this.id = id;
        this.username = username;
        this.fullName = fullName;
        this.profilePicSmall = profilePicSmall;
    }
}
