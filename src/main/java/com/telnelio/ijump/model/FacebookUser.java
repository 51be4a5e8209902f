/*
 * Minimal serializable holder for a Facebook account's id and display name.
 */
package com.telnelio.ijump.model;

import java.io.Serializable;

public class FacebookUser implements Serializable {
    private static final long serialVersionUID = -6123822669785483843L;
    public String id;
    public String name;
}
