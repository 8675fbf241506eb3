/*
 * Answers Unity's queries about the package, device and advertising ID using the activity captured
 * when GetInstance first runs. The package and device queries that use the activity return "",
 * false or an empty array when it is null. GetDeviceLanguage and GetDeviceAPILevel do not use it.
 * The advertising ID is fetched on a background thread by RequestAdvertisingIdentifier and read
 * later with GetAdvertisingIdentifier. Log discards everything, so the calls in all three classes
 * produce no output.
 */
package com.JALLEVEL.battlearena.NativeUtilities;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Base64;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NativeUtilities 
{
    private static NativeUtilities instance;
    private Activity mActivity;
    /**
     * Volatile because the background thread writes it and callers read it from another thread. It
     * stays "" until a fetch succeeds.
     */
    private volatile String advertisingId = "";
    
    public static NativeUtilities GetInstance()
    {
        if (instance == null)
        {
            instance = new NativeUtilities(UnityPlayer.currentActivity);
        }
        
        return instance;
    }
    
    public NativeUtilities(Activity currentActivity)
    {
        if (currentActivity != null)
        {
            Log("HSHNativeUtilities", "Constructor called with currentActivity = " + currentActivity);
        }
        else
        {
            Log("HSHNativeUtilities", "Constructor called with null activity!");
        }

        mActivity = currentActivity;
    }    
    
    /**
     * Returns only versionName, or "" when the package lookup fails.
     */
    public String GetBundleVersion()
    {
    	String pkgVersion = "";
    	if (mActivity != null)
    	{
    		Context context = mActivity.getApplicationContext();
        	PackageManager pkgMgr = context.getPackageManager();
        	PackageInfo pkg;
        	try {
				pkg = pkgMgr.getPackageInfo(context.getPackageName(), 0);
				pkgVersion = pkg.versionName;
			} catch (NameNotFoundException e) {
				pkgVersion = "";
				e.printStackTrace();
			}
    	}
    	
    	return pkgVersion;
    }
    
    /**
     * Combines name and code, e.g. versionName "1.2" and versionCode 34 give "1.2 (34)".
     */
    public String GetVersionInfo()
    {
    	String pkgVersion = "";
    	if (mActivity != null)
    	{
    		Context context = mActivity.getApplicationContext();
        	PackageManager pkgMgr = context.getPackageManager();
        	PackageInfo pkg;
        	try {
				pkg = pkgMgr.getPackageInfo(context.getPackageName(), 0);
				pkgVersion = pkg.versionName + " (" + pkg.versionCode + ")";
			} catch (NameNotFoundException e) {
				pkgVersion = "";
				e.printStackTrace();
			}
    	}
    	
    	return pkgVersion;
    }

    public String GetDeviceLanguage()
    {
        return Locale.getDefault().toString();
    }

    /**
     * PackageManager returns null when no installer is recorded, so the result can be null as well
     * as "".
     */
    public String GetInstallerName()
    {
      String installer = "";
      if (mActivity != null)
      {
        Context context = mActivity.getApplicationContext();
        PackageManager pkgMgr = context.getPackageManager();
        installer = pkgMgr.getInstallerPackageName(context.getPackageName());
      }

      return installer;
    }
    
    /**
     * Each signing certificate is hashed with SHA-1 and Base64-encoded. Base64.DEFAULT adds a line
     * break, so a 20-byte digest becomes 28 characters plus "\n".
     */
    public String[] GetSignatures()
    {
    	List<String> ret = new ArrayList<String>();
    	if (mActivity != null)
    	{
    		Context context = mActivity.getApplicationContext();
        	PackageManager pkgMgr = context.getPackageManager();
        	PackageInfo pkg;
        	try {
				pkg = pkgMgr.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
				Signature[] sigs = pkg.signatures;
				for (Signature sig : sigs)
				{
					MessageDigest md = null;
					try
					{
						md = MessageDigest.getInstance("SHA1");
					} catch (NoSuchAlgorithmException nsae)
					{
						nsae.printStackTrace();
					}
					md.update(sig.toByteArray());
					String sigBase64SHA1 = Base64.encodeToString(md.digest(), Base64.DEFAULT);
					ret.add(sigBase64SHA1);
				}
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
    	}
    	
    	String[]	retArray = new String[ret.size()];
    	return ret.toArray(retArray);
    }
    
    /**
     * Reports whether the installed app carries the debuggable flag in its ApplicationInfo.
     */
    public boolean IsTraceAttached()
    {
    	boolean isAttached = false;
    	if (mActivity != null)
    	{
    		Context context = mActivity.getApplicationContext();
        	PackageManager pkgMgr = context.getPackageManager();
        	ApplicationInfo appInfo;
        	try
        	{
				appInfo = pkgMgr.getApplicationInfo(context.getPackageName(), 0);
				isAttached = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			
        	} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
    	}

    	return isAttached;
    }
    
    public boolean IsTouchInputSupported()
    {
        boolean isSupported = false;
        if (mActivity != null)
        {
            Context context = mActivity.getApplicationContext();
            PackageManager pkgMgr = context.getPackageManager ();

            if (pkgMgr != null)
            {
                isSupported = pkgMgr.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) ;
            }
        }

        return isSupported;
    }
    
    public boolean IsTelevisionDevice()
    {
    	boolean isTV = false;
    	
    	// The TV mode check runs only on API 13 (HONEYCOMB_MR2) or later; earlier devices report
    	// false.
    	if (mActivity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
    	{
	    	UiModeManager uiModeManager = (UiModeManager) mActivity.getApplicationContext().getSystemService(Context.UI_MODE_SERVICE);
	        if (uiModeManager != null)
	        {
	        	isTV = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	        }
    	}
    	return isTV;
    }
    
    public boolean SendAppToBackground()
    {
    	// Passing true moves the whole task to the back even when this activity is not its root.
    	return (mActivity != null) ? mActivity.moveTaskToBack(true) : false;
    }

    public int GetDeviceAPILevel() {
      return Build.VERSION.SDK_INT;
    }

    /**
     * Does nothing before KitKat, and advertisingId then stays "". The ID is stored only when Play
     * services report SUCCESS and an Info is returned. Any exception is printed, and the previous
     * value is kept.
     */
    public void RequestAdvertisingIdentifier()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
  	        Thread thread = new Thread(new Runnable() {
  	            @Override
  	            public void run() {
  	                try {
  	                    Context context = mActivity.getApplicationContext();
  	                    GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
  	                    int result = googleAPI.isGooglePlayServicesAvailable(context);
  	                    if (result == ConnectionResult.SUCCESS)
  	                    {
  	                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
  	                        if (adInfo != null) {
  	                            advertisingId = adInfo.getId();
  	                        }
  	                    }
  	                } catch (Exception e) {
  	                    e.printStackTrace();
  	                }
  	            }
  	        });

  	        thread.start();
        }
    }

    /**
     * Callers should poll, since this returns the last stored value and not a pending result.
     */
    public String GetAdvertisingIdentifier()
    {
        return advertisingId;
    }
    
    //Logging is disabled.
    public static void Log(String tag, String message)
    {
    }
    
}
