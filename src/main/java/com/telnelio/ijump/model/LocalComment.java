/*
 * Plain display-side comment holder with author details, link styling, like state and count, and
 * flags for whether flagging or deleting applies. It has no behaviour of its own.
 */
package com.telnelio.ijump.model;

public class LocalComment {
        public String alterText;
        public int linkColor;
        public String filter;
        public String username;
        public String fullName;
        public String smallPic;
     
        public int what;
        public long userid;
        public long id;
        public long createdTs;
        public String message;
        
        public boolean liked;
        public int totLikes;
        public boolean flagable;
        public boolean deletable;
        
        public Contributor user;
}
