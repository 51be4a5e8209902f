package com.telnelio.ijump;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.telephony.SmsManager;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Strings;
import com.telnelio.ijump.model.User;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This class reads address book contacts on the device.
 *
 */

public class MyContacts {

    /**
     * Returns the address book contacts that have a phone number or an email, including photos.
     */
    public static ArrayList<User> getAll(Context context) {
        return getAll(context, true);
    }

    /**
     * Returns the address book contacts that have a phone number or an email.
     */
    @SuppressLint("UseSparseArrays")
    private static ArrayList<User> getAll(Context context,
            boolean includePhoto) {
        // Keyed by contact id, because the phone table has one row per number, so one person can
        // appear on several rows.
        Map<Integer, User> myContacts = new HashMap<Integer, User>();
        Uri uri = CommonDataKinds.Phone.CONTENT_URI;

        String[] projection= null;
        if (includePhoto) {
        	projection = new String[] {
        	        CommonDataKinds.Phone.CONTACT_ID, CommonDataKinds.Phone.DISPLAY_NAME,
        	        CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
        	};
        } else {
        	projection = new String[] {
        		CommonDataKinds.Phone.CONTACT_ID, CommonDataKinds.Phone.DISPLAY_NAME,
        		CommonDataKinds.Phone.NUMBER
        	};        	
        }

        // If the query with photos fails, retry without photos
        Cursor people = null;
        try { 
        	try {
        		// Querying the thumbnail column can throw on some devices; when it does, the whole
        		// read restarts without photos rather than losing the contacts.
        		people = context.getContentResolver().query(uri, projection, null, null, null);
        	} catch (RuntimeException e) {
        		if (includePhoto) {
        			return getAll(context, false);
        		} else {
        			Crashlytics.logException(e);
        		}
        	}
        	if (people != null) {
            	int indexId = people.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID);
	            int indexName = people.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME);
	            int indexNumber = people.getColumnIndex(CommonDataKinds.Phone.NUMBER);
	            // This stays -1 when photos are off; it is only read when includePhoto is true.
	            int indexPhoto = -1;
	            if (includePhoto) {
	            	indexPhoto = people.getColumnIndex(CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);
	            }
	            
	            while (people.moveToNext()) {
	                int contactId = people.getInt(indexId);
	                String name = people.getString(indexName);
	                
	                // Ignore Contacts with no name or names that start with #
	                if (Strings.isNullOrEmpty(name) || name.startsWith("#")) {
	                	continue;
	                }
	                
	                // Pull out the phone number
	                String phonenumber = people.getString(indexNumber);

	                // Pull out the photo thumbnail uri
	                String photo_thumbnail_uri = null;
	                if (includePhoto) {
	                	photo_thumbnail_uri = people.getString(indexPhoto);
	                }
	                
	                // Only add contacts that have a name
	                if (!Strings.isNullOrEmpty(name)) {
	                
	                // Use contact id to lookup the "user"
	                User contact = myContacts.get(contactId);
	                // Only the first row seen for a contact sets the name and photo; later rows
	                // for the same id only add numbers.
	                if (contact == null) {
	                	contact = new User();
	                	contact.userType = 3;
	                	contact.fullName = name;
	                	contact.addressBookPhotoUri = photo_thumbnail_uri;
	                    myContacts.put(contactId, contact);
	                }
	                
	                // Add the phone number to the user
	                if (!Strings.isNullOrEmpty(phonenumber)) {
	                	if (contact.addressBookPhoneNumbers == null) {
	                		contact.addressBookPhoneNumbers = new ArrayList<String>();
	                	}
	                	contact.addressBookPhoneNumbers.add(phonenumber);
	                }
	                }
	            }
            }
        } finally {
            // The cursor is closed on every path, including the early return on retry, because a
            // content provider cursor holds resources until it is closed.
            if (people != null) {
                people.close();
            }
        }

        // Now get the EMails so we can see what the names are with matching emails
        uri = CommonDataKinds.Email.CONTENT_URI;
        projection = new String[] {
        	CommonDataKinds.Email.CONTACT_ID, CommonDataKinds.Email.DATA
        };
        Cursor emails = null;
        try {
            emails = context.getContentResolver().query(uri, projection, null, null, null);
            if (emails != null) {
            	int indexId = emails.getColumnIndex(CommonDataKinds.Email.CONTACT_ID);
            	int indexEmail = emails.getColumnIndex(CommonDataKinds.Email.DATA);
	            while (emails.moveToNext()) {
	                int contactId = emails.getInt(indexId);
	
	                String email = emails.getString(indexEmail);
	                if (Strings.isNullOrEmpty(email)) {
	                	continue;
	                }
	                
	                // Use contact id to lookup the "user"
	                User contact = myContacts.get(contactId);
	                // Emails are attached only to contacts already found in the phone pass, so a
	                // contact with an email but no phone row is never returned.
	                if (contact != null) {
	                	if (contact.addressBookEmails == null) {
	                		contact.addressBookEmails = new ArrayList<String>();
	                	}
	                	contact.addressBookEmails.add(email);
	                }
            	}
            }
        } finally {
            if (emails != null) {
            	emails.close();
            }
        }
        
        // Skip contacts that have neither emails nor phone numbers
        ArrayList<User> contacts = new ArrayList<User>();
        // HashMap iteration order is not defined, so callers get contacts in no particular order.
        for (User u : myContacts.values()) {
        	if ((u.addressBookEmails != null && u.addressBookEmails.size() > 0) ||
        		(u.addressBookPhoneNumbers != null && u.addressBookPhoneNumbers.size() > 0)) {
        	    contacts.add(u);
        	}
        }
        return contacts;
    }
  
    /**
     * Load an address book photo thumbnail from its URI.
     */
    public static Bitmap loadContactPhotoThumbnail(String photoData, ContentResolver cr) {
    	Bitmap bm = null;
    	
    	if (photoData != null) {
	    	AssetFileDescriptor afd = null;
		    try {
		        // Retrieve the thumbnail photo for the contact
		    	Uri thumbUri = Uri.parse(photoData);
		    	if (thumbUri != null) {
		    		// Opens the thumbnail read-only; a missing file throws FileNotFoundException,
		    		// which is taken as "no photo" and not logged.
		    		afd = cr.openAssetFileDescriptor(thumbUri, "r");
		    		if (afd != null) {
		    			FileDescriptor fd = afd.getFileDescriptor();
		    			if (fd != null) {
				            BitmapFactory.Options options = new BitmapFactory.Options();
				            // RGB_565 uses 2 bytes per pixel instead of 4, halving memory for a
				            // thumbnail that needs no alpha.
				            options.inPreferredConfig = Bitmap.Config.RGB_565;
				            options.inPurgeable = true;
				            options.inInputShareable = true;                
				            bm = BitmapFactory.decodeFileDescriptor(fd, null, options);
		    			}
		    		}
		    	}
	        } catch (FileNotFoundException  e) {
	        } catch (Exception e) {
	        	Crashlytics.logException(e);
	        } finally {
	        	// The descriptor is closed even when decoding throws; an error on close is ignored
	        	// since the bitmap is already decoded or null.
	        	if (afd != null) {
	        		try {
	        			afd.close();
	        		} catch (IOException e) {
	        		}
	        	}
	        }
    	}
        // Returns null when there is no URI, no file, or decoding fails.
        return bm;
    }
    


    /**
     * Send a message to the provided phone number.
     */
    public static void sendSMS(String phone_number, String sms_body) {
    	SmsManager smsManager = SmsManager.getDefault();
        // divideMessage splits the body into pieces that each fit in one SMS, so long text is sent
        // as a multipart message.
        ArrayList<String> parts = smsManager.divideMessage(sms_body);
        try {
        	// No sent or delivery intents are passed, so the caller never learns whether the
        	// message went out.
        	smsManager.sendMultipartTextMessage(phone_number, null, parts, null, null);
        } catch(NullPointerException e) {
        	// Dump this to the log file so we can try to figure what is going on
            Util.log("Whoops, message not sent to " + phone_number + " > " + sms_body);
        }
    }
}
