/*
 * Asks the launcher to add a home-screen shortcut to one activity of another package, at most once
 * per class name. The constructor does all the work: it resolves the activity's label, class name
 * and application icon, builds the icon resource from a context of the target package, and
 * broadcasts the install request. A flag stored under the class name in a private preferences file
 * records that the request was sent.
 */
package com.landavo.library;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.util.Log;

public class PackageShortcut
{
	String TAG = "PackageShortcut" ;
	
	public PackageShortcut(Context context, String packageName, String className)
	{
		SharedPreferences settings = context.getSharedPreferences("Shourtcut", Context.MODE_PRIVATE);
		// An empty string means no request was sent for this class name yet; the key is the class
		// name alone.
		String flag = settings.getString(className, "") ;
		
		if(flag.length() == 0){
			Intent intent=new Intent() ;
			intent.setComponent(new ComponentName(packageName, className));

			PackageManager pm = context.getPackageManager();
			ResolveInfo  ri = pm.resolveActivity(intent, 0);
			
			String shortcutName = ri.loadLabel(pm).toString() ;
			String activityName = ri.activityInfo.name ;
			// The icon is the application's icon, not one of the activity.
			int iconId = ri.activityInfo.applicationInfo.icon ;
					
			Context pkgContext = this.createPackageContext(context, packageName) ;
			// Without a package context nothing is sent and no flag is stored, so the next
			// construction tries again.
			if(pkgContext != null){
				Intent.ShortcutIconResource sir = Intent.ShortcutIconResource.fromContext(pkgContext, iconId);
				this.installShortcut(pkgContext, packageName, activityName, shortcutName, sir);

				// commit writes the flag synchronously before the constructor returns.
				settings.edit().putString(className, "Y").commit() ;
			}
		}
	}
	
	/**
	 * 
	 * @param context
	 * @param packageName
	 * @param componentName
	 * @param shortcutName
	 * @param resource
	 */
	private void installShortcut(
		final Context context,
		final String packageName,
		final String componentName,
		final String shortcutName,
		final Parcelable resource)
	{
	    Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

	    ComponentName cn = new ComponentName(packageName, componentName);
	    // The shortcut launches the component with ACTION_MAIN.
	    Intent shortcutIntent = new Intent(Intent.ACTION_MAIN).setComponent(cn);

	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, resource);
	    // Asks the launcher not to add a second copy of the same shortcut.
	    shortcut.putExtra("duplicate", false);

	    context.sendBroadcast(shortcut);
	}
	
	/**
	 * 
	 * @param context
	 * @param pkgName
	 * @return
	 */
	private Context createPackageContext(Context context, String pkgName)
	{
	    // Stays null when the package is not found, which the constructor checks.
	    Context pkgContext = null;

	    try {
	    	pkgContext = context.createPackageContext(pkgName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
	    } catch (PackageManager.NameNotFoundException e) {
	    	Log.i(TAG, "createPackageContext(): " + e.getMessage());
	    }
	    	
	    	return pkgContext;
	}  
}
