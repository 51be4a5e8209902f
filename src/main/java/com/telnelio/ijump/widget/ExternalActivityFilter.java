/*
 * Keeps a fixed table of share targets, each a display name with a package, and finds which of
 * them are installed and can receive plain-text ACTION_SEND. The constructor fills the table, then
 * asks the package manager for matching activities and installed packages, and stores each match's
 * activity class name and icon. Callers then attach text, a label and a subject to an app by its
 * name with setExtra. getInstalledSupportedApps lists only apps that have both a share activity
 * and text, and share(name) launches that app's activity with the text.
 */
package com.telnelio.ijump.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.google.api.client.util.Strings;
import com.telnelio.ijump.Util;

import java.util.ArrayList;
import java.util.List;

public class ExternalActivityFilter {
	
	/**
	 * Display names that also serve as the lookup keys for findByName, setExtra and share.
	 */
	public static final String FACEBOOK = "Facebook";
	public static final String TWITTER = "Twitter";
	public static final String TUMBLR = "Tumblr";
	public static final String GOOGLE_PLUS = "Google+";
	public static final String MMS = "Messaging";
	public static final String GMAIL = "Gmail";
	public static final String EMAIL = "Email";
	List<PackageInfo> packs;

	private Context mContext;
	public ExternalActivityFilter (Context context){
		mContext = context;
		// initSupportedApps must run first, because findInstalledSupportedApps only fills in
		// entries already in mSupportedApps; with the calls swapped no app would get a share
		// activity or an icon.
		initSupportedApps();
		findInstalledSupportedApps();
	}

	/**
	 * Field initializers run before the constructor body, so this list already exists when the
	 * constructor fills it, even though it is declared later. Insertion order is the order
	 * getInstalledSupportedApps returns.
	 */
	private List<externalApp> mSupportedApps = new ArrayList<externalApp>();

	
	private void initSupportedApps(){
		/*
		 * Note: Add the specified external application here.
		 */
		mSupportedApps.add(new externalApp(FACEBOOK, "com.facebook.katana"));
		mSupportedApps.add(new externalApp(TWITTER, "com.twitter.android"));
		mSupportedApps.add(new externalApp(TUMBLR, "com.tumblr"));
		mSupportedApps.add(new externalApp(GOOGLE_PLUS, "com.google.android.apps.plus"));
		mSupportedApps.add(new externalApp(MMS, "com.android.mms"));
		
		mSupportedApps.add(new externalApp(GMAIL, "com.google.android.gm")); 
		mSupportedApps.add(new externalApp(EMAIL, "com.android.email"));
	}
	
	private void findInstalledSupportedApps ()
 {
		//Get a list of activities that handle ACTION_SEND
		Intent sendIntent = new Intent(Intent.ACTION_SEND);  
		sendIntent.setType("text/plain"); 
	    // Only activities that accept plain-text ACTION_SEND are listed, so a supported app
	    // without such an activity keeps a null share activity and is never returned.
	    List<ResolveInfo> resInfo = 
	    	    mContext.getPackageManager().queryIntentActivities(sendIntent, 0);
	    
		//Then, get a list of packages 
	    packs = mContext.getPackageManager()
				        .getInstalledPackages(0);
	    
	    //Now that supported apps have been added to the mSupportedApps list (see initSupportedApps)
	    // iterate over the ResolveInfo objects and see if it's one of the supported apps
	    for (ResolveInfo ri : resInfo)
	    {
	    	String packageName = ri.activityInfo.packageName;
	    	externalApp sa = findByPackageName(packageName);
	    	if (sa != null)
	    	{
	    		Util.log (packageName, "packageName");
	    		// When one package has several matching activities, each match overwrites the
	    		// previous one, so the last one in resInfo is kept.
	    		sa.setShareActivity (ri.activityInfo.name);
	    		sa.setIcon(getApplicationIcon (packageName));
	    	}
	    }
	}
	
	public class externalApp {
		public String getName() {
			return name;
		}


		public void setName(String name) {
			this.name = name;
		}


		public String getPackageName() {
			return packageName;
		}


		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}


		public String getShareActivity() {
			return shareActivity;
		}


		public void setShareActivity(String shareActivity) {
			this.shareActivity = shareActivity;
		}


		public String getLabel() {
			return label;
		}


		public void setLabel(String label) {
			this.label = label;
		}


		public String getExtra() {
			return extra;
		}


		public void setExtra(String extra) {
			this.extra = extra;
		}


		public String getSubject() {
			return subject;
		}


		public void setSubject(String subject) {
			this.subject = subject;
		}


		public Drawable getIcon() {
			return icon;
		}


		public void setIcon(Drawable icon) {
			this.icon = icon;
		}


		private String name;
		private String packageName;
		private String shareActivity;
		private String label;
		private String extra; //This is the text sent as the intent extra
		private String subject;
		private Drawable icon;
		
		public externalApp (String n, String p){
			setName(n);
			setPackageName(p);
		}
	}

	/**
	 * Builds a new list on each call and includes an app only if it was found installed and
	 * setExtra gave it non-empty text; for example, Gmail installed but never passed to setExtra
	 * is left out.
	 */
	public List<externalApp> getInstalledSupportedApps (){
		
		List<externalApp> apps = new ArrayList<externalApp>();
		for (externalApp sa : mSupportedApps)
		{
	    	if (!Strings.isNullOrEmpty(sa.getShareActivity()) && !Strings.isNullOrEmpty(sa.getExtra()))
	    	{
	    		apps.add(sa);
	    	}
		}
		return apps;
	}
	
	
	 /**
	  * Scans the package list captured at construction in a linear pass, skipping entries without
	  * applicationInfo; a name that matches nothing is logged and yields null.
	  */
	 private Drawable getApplicationIcon(String name)
	 {
		  PackageInfo p;
		  Drawable icon = null;
		  
		  for(int i = 0;i<packs.size() ;i++)
		  {
		   p = packs.get(i); 
		   if (p.applicationInfo == null)
			   continue;
		   String pname = p.packageName;   
		   if (pname.equals(name))
		   {
		    return icon = (p.applicationInfo.loadIcon(mContext.getPackageManager()));
		   }
		  }
		  Util.log ("NULL");
		  return null;
	 }
	 

	public void setExtra (String appName, int label_id, String extra, String subject)
	{
		String label = null;
		// A label_id of 0 means no label, and the other overload then uses appName as the label.
		if (label_id != 0)
			label = mContext.getResources().getString(label_id);
				
		setExtra(appName, label, extra, subject);
	}
	
	/**
	 * An appName not in the table is ignored. extra and label are always overwritten, but an empty
	 * subject leaves any earlier subject in place.
	 */
	public void setExtra (String appName, String label, String extra, String subject)
	{
		externalApp sa = findByName (appName);
		if (sa != null)
		{
			sa.setExtra (extra);
			if (Strings.isNullOrEmpty(label))
				label = appName;
			sa.setLabel(label);
			if (!Strings.isNullOrEmpty(subject))
				sa.setSubject(subject);
		}
	}
	private externalApp findByPackageName (String packageName)
	{
		// Returns the first entry whose package matches, or null; packageName must not be null
		// because equals is called on it.
		for (int i = 0; i < mSupportedApps.size(); i++) {
			if (packageName.equals(  mSupportedApps.get(i).getPackageName())) {
				return mSupportedApps.get(i);
			}
	    }
		return null;
	}
	private externalApp findByName (String name)
	{
		for (int i = 0; i < mSupportedApps.size(); i++) {
			if (name.equals(   mSupportedApps.get(i).getName())) {
				return mSupportedApps.get(i);
			}
	    }
		return null;
	}
	/**
	 * Sends an explicit ACTION_SEND to the stored activity carrying only the extra text; label and
	 * subject are not put on the intent. name is expected to be an app returned by
	 * getInstalledSupportedApps, since the lookup result and its share activity are used without
	 * checks.
	 */
	public void share (String name)
	{
		externalApp sa = findByName(name);
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.setClassName(sa.getPackageName (), sa.getShareActivity());
		sharingIntent.putExtra(Intent.EXTRA_TEXT, sa.getExtra());
		
		mContext.startActivity(sharingIntent);
	}
	
}
