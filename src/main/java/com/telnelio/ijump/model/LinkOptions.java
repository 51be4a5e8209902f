/*
 * Plain bag of public fields with no behaviour; callers set and read the values directly.
 */
package com.telnelio.ijump.model;

public class LinkOptions {
    public long mId;      
    public String mUsername;
    public int mWhat;     
    public String mHkey;
    public String mTags;
    public long videoOwnerId;
}
