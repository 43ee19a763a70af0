/*
 * Shows the app's settings screen. It is a PreferenceActivity built from R.xml.preferences, with
 * an AppCompat toolbar and action bar supplied by a lazily created AppCompatDelegate that receives
 * most lifecycle and content-view calls. onCreate fills in the username and password summaries,
 * writes a version line and appends footer buttons, and onClick routes each button's click by view
 * id. Backup and restore first pass through the permissions dispatcher. They then run on a worker
 * thread behind a ProgressDialog kept in a field, and report back on the main looper with a
 * Snackbar. The static instance is non-null only while the screen is in the foreground.
 */
package net.soldavia.noteshare.preferences;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.soldavia.noteshare.AccountDialogDelegate;
import net.soldavia.noteshare.NoteShareActivity;
import net.soldavia.noteshare.R;
import net.soldavia.noteshare.SignupActivity;
import net.soldavia.noteshare.helper.BackupTools;
import net.soldavia.noteshare.helper.PremiumVersionChecker;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

/**
 * This class manages the preferences
 * 
 * 
 */
@RuntimePermissions
public class DefaultSharedPrefActivity extends PreferenceActivity implements
		View.OnClickListener {

	/**
	 * Default shared preferences of the application context; onCreate sets it and onCreateDialog
	 * passes it to AccountDialogDelegate.
	 */
	protected SharedPreferences prefs;

	/**
	 * KEY_USERNAME, KEY_PASSWORD and KEY_USERSETTINGS are also the keys looked up with
	 * findPreference in onCreate. NoteSharePreferenceChangeListener reacts to KEY_REFRESHINTERVAL
	 * and KEY_PASSWORD.
	 */
	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_SCALE = "scale";
	public static final String KEY_USERSETTINGS = "usersettings";
	public static final String KEY_REFRESHINTERVAL = "refresh";
	public static final String KEY_STYLUS_ONLY = "stylusOnly";
	public static final String KEY_MOVEFINGER = "moveFinger";
	public static final String KEY_SHOWHELP = "showHelp";
	public static final String KEY_AUTOSAVE = "loadAutosave";
	

	/**
	 * Assigned by setContentView(int) and used as the anchor of every Snackbar, so those messages
	 * depend on setContentView having run.
	 */
	private Toolbar toolbar;
	
	/**
	 * Set in onCreate and onResume and cleared in onPause and onStop, so getInstance returns this
	 * screen only while it is in the foreground. The change listener tests a new password only
	 * while it is non-null.
	 */
	protected static Activity instance = null;
	protected Button premiumButton;
	
	protected Button backupButton; 
	protected Button restoreButton;
	protected Button resetHelp;
	
	/**
	 * Dialog of the running backup or restore. Each call replaces it, and the posted completion
	 * runnable reads this field when it runs rather than capturing it.
	 */
	private ProgressDialog progress = null;

	public static Activity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The view factory must be installed before super.onCreate inflates anything, and the
		// delegate's onCreate also runs ahead of the superclass call.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
		// Load the form resources
		addPreferencesFromResource(R.xml.preferences);
		prefs = PreferenceManager.getDefaultSharedPreferences(this
				.getApplicationContext());
		// Goes through the override below, which also assigns toolbar. The findViewById for
		// versionId works only after this call.
		setContentView(R.layout.preflayout);
		TextView versionId = (TextView) this.findViewById(R.id.versionId);
		getPreferenceManager().findPreference("createuserbutton");

		SharedPreferences customSharedPreference = PreferenceManager
				.getDefaultSharedPreferences(this.getApplicationContext());

		String name = customSharedPreference.getString(KEY_USERNAME, "");
		String password = customSharedPreference.getString(KEY_PASSWORD, "");
		
		PreferenceCategory catg = (PreferenceCategory) findPreference(KEY_USERSETTINGS);
		
		// Both casts require the XML to define these keys as EditTextPreference; a missing key
		// gives null and the listener calls below then throw.
		final EditTextPreference nameE = (EditTextPreference) findPreference(KEY_USERNAME);
		final EditTextPreference passwordE = (EditTextPreference) findPreference(KEY_PASSWORD);
		
		nameE.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			

			@Override
			public boolean onPreferenceChange(Preference pref, Object newVal) {
				// Returning true lets the new name be stored while it is also shown as the
				// summary.
				nameE.setSummary((String) newVal);
				return true;
			}
		});
		passwordE.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			

			@Override
			public boolean onPreferenceChange(Preference pref, Object newVal) {
				passwordE.setSummary("******");
				// Returning true lets the framework store the password; the summary stays masked.
				return true;
			}
		});
		
		
		
		// A summary needs more than one character: a stored name "a" leaves the default summary,
		// while "ab" shows it. The password mask is set only when a name is shown as well.
		if(name != null && name.length() > 1)
		{
			nameE.setSummary(name);
			if(password != null && password.length() > 1)
			{	
			// Four asterisks here and six after an edit; either way the mask has a fixed length,
			// not the password's.
			passwordE.setSummary("****");
			}
		}
		
		

		// Builds, for example, "Version: <versionName> Free | <model>", where the Premium/Free
		// word follows PremiumVersionChecker.isProInstalled.
		try {
			StringBuilder versionBuilder = new StringBuilder();
			versionBuilder.append("Version: ");
			versionBuilder.append(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
			if (PremiumVersionChecker.isProInstalled(this)) {
				versionBuilder.append(" Premium");
			} else {
				versionBuilder.append(" Free");
			}
			
			versionBuilder.append(" | ").append(Build.MODEL);
			versionId.setText(versionBuilder.toString());
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, versionId keeps whatever text the layout gave it.
			e.printStackTrace();
		}
		ListView list = this.getListView();	
		
		// The buy button appears only in the free version. Because it is added first, it sits
		// above the other footers, and it keeps the default button style.
		if(!PremiumVersionChecker.isProInstalled(this)) {
			premiumButton = new Button(this);
			premiumButton.setText(getString(R.string.pref_buypremium));
			premiumButton.setOnClickListener(this);
			premiumButton.setId(R.id.prefpremiumbutton);
		
			list.addFooterView(premiumButton);
		}
		
		// The backup, restore and reset-help buttons are built in a CTAButton-themed context, so
		// they take that style.
		ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.CTAButton);
		
		backupButton = new Button(ctw);
		restoreButton = new Button(ctw);
		resetHelp = new Button(ctw);
	
		backupButton.setOnClickListener(this);
		restoreButton.setOnClickListener(this);
		resetHelp.setOnClickListener(this);

		// onClick switches on these ids; a button without one of them would do nothing when
		// clicked.
		backupButton.setId(R.id.prefbackupbutton);
		restoreButton.setId(R.id.prefrestore);
		resetHelp.setId(R.id.resethelp);
		
		
		backupButton.setText(getString(R.string.createbackup));
		restoreButton.setText(getString(R.string.restorebackup));
		resetHelp.setText(getString(R.string.reset_help));

		// Footers appear in the order added: premium (if present), backup, restore, reset help.
		list.addFooterView(backupButton);
		list.addFooterView(restoreButton);
		list.addFooterView(resetHelp);
		
		// From here on, Toasts and login-test dialogs from NoteSharePreferenceChangeListener use
		// this activity; nothing in this class clears the reference.
		NoteSharePreferenceChangeListener.setDialogActivity(this);
		
		instance = this;

		// toolbar was set in setContentView. Its "settings" title is replaced here with an empty
		// one before the toolbar becomes the action bar.
		if (toolbar != null) {
			toolbar.setTitle("");
			setSupportActionBar(toolbar);
		}
		
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	/**
	 * Returns the delegate's action bar, which is built from the toolbar once setSupportActionBar
	 * has been called.
	 */
	public ActionBar getSupportActionBar() {
		return getDelegate().getSupportActionBar();
	}

	public void setSupportActionBar(@Nullable Toolbar toolbar) {
		getDelegate().setSupportActionBar(toolbar);
	}

	@Override
	public void setContentView(int layoutResID) {
		// The layout is set once from the resource and then inflated again into a new group that
		// replaces it. The toolbar is taken from that second copy, so its title, icon and close
		// handler apply to what is shown.
		getDelegate().setContentView(layoutResID);

		// The temporary LinearLayout only supplies layout params; attachToRoot is false, so group
		// is not added to it.
		ViewGroup group = (ViewGroup) LayoutInflater.from(this).inflate(
				R.layout.preflayout, new LinearLayout(this), false);
		toolbar = (Toolbar) group.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.settings);
		toolbar.setNavigationIcon(R.drawable.ic_launcher);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The navigation icon only closes this screen, unlike the home menu item, which
				// also starts NoteShareActivity.
				finish();
			}
		});

		getDelegate().setContentView(group);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().setContentView(view, params);
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().addContentView(view, params);
	}

	@Override
	protected void onStop() {
		instance = null;
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onDestroy() {
		// A backup or restore still running finds its dialog already dismissed.
		if (progress != null) {
			progress.dismiss();
		}
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override
	protected void onPause() {
		instance = null;
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Restored on every return to the foreground, since onPause cleared it.
		instance = this;
		super.onResume();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	/**
	 * Opens SignupActivity on top of this screen.
	 */
	public void user(View v) {
		Intent myIntent = new Intent(this, SignupActivity.class);
		this.startActivity(myIntent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater();
		return super.onCreateOptionsMenu(menu);

	}

	/**
	 * Created on first use by getDelegate; forwarded calls go through getDelegate, never straight
	 * to this field, so they never see null.
	 */
	private AppCompatDelegate mDelegate;

	private AppCompatDelegate getDelegate() {
		if (mDelegate == null) {
			// With a null callback, no AppCompatCallback is told about support action modes.
			mDelegate = AppCompatDelegate.create(this, null);
		}
		return mDelegate;
	}

	@Override
	public void invalidateOptionsMenu() {
		getDelegate().invalidateOptionsMenu();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		// Keeps the delegate's title in step with the activity's title.
		getDelegate().setTitle(title);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Home finishes this screen and brings NoteShareActivity forward. With
		// FLAG_ACTIVITY_SINGLE_TOP, an instance already on top receives the intent instead of a
		// new one being created.
		case android.R.id.home:
			this.finish();
			// goes up to known activity
			Intent intent = new Intent(getApplicationContext(),
					NoteShareActivity.class);
			// Reuses the activity if it is already on top
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			break;

		}
		// Every item, handled or not, is reported as consumed.
		return true;
	}
	
	
	/**
	 * Called only by DefaultSharedPrefActivityPermissionsDispatcher, once storage write permission
	 * is held or has just been granted.
	 */
	@NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
	public void backup() {
		
		final Activity activity = this;
		// Handler on the main looper, so the completion code can touch the dialog and the Snackbar
		// after the worker thread finishes.
		final Handler handler = new Handler(Looper.getMainLooper());

		final Runnable backupTask = new Runnable() {
			
			public void run() {
				boolean errorOccurred = false;
				try {
					// A false return and any exception both count as failure.
					errorOccurred = !BackupTools.backupAllFilesToSDCard(activity);
				} catch (Exception e) {
					errorOccurred = true;
				}
				
				final boolean error = errorOccurred;
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// Dismisses whichever dialog the field holds at this moment; if the
						// activity was destroyed first, onDestroy has already dismissed it.
						progress.dismiss();
						if (error) {
							String msg = activity.getString(R.string.error);
							Snackbar.make(toolbar, msg, Snackbar.LENGTH_SHORT).show();
						} else {
							// On success, the backup directory is formatted into the message
							// string.
							String msg = String.format(activity.getString(R.string.backup_complete), BackupTools.getBackupDirectory());
							Snackbar.make(toolbar, msg, Snackbar.LENGTH_SHORT).show();
						}
						
					}
				});
				
			}
		};
		
		// The dialog is shown before the thread starts, so the posted dismiss finds it already
		// showing.
		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.loading));
		progress.show();
		final Thread backupThread = new Thread(backupTask);
		backupThread.start();
	}
	
	@NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
	public void replayBackup() {
		final Activity activity = this;
		final Handler handler = new Handler(Looper.getMainLooper());

		final Runnable backupTask = new Runnable() {
			
			public void run() {
				boolean errorOccurred = false;
				try {
					// A restore is treated as failed only when this call throws.
					BackupTools.replayBackupFromSDCard(activity);
				} catch (Exception e) {
					errorOccurred = true;
				}
				
				final boolean error = errorOccurred;
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						progress.dismiss();
						if (error) {
							// A failed restore shows the generic error message, unlike a failed
							// backup.
							String msg = activity.getString(R.string.msg_genericerror);
							Snackbar.make(toolbar, msg,
		    	 					   Snackbar.LENGTH_SHORT).show();
						} else {
							String msg = String.format(activity.getString(R.string.restorebackup_complete), BackupTools.getBackupDirectory());
							Snackbar.make(toolbar, msg,
		    	 					   Snackbar.LENGTH_SHORT).show();
						}
						
					}
				});
				
			}
		};
		
		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.loading));
		progress.show();
		final Thread backupThread = new Thread(backupTask);
		backupThread.start();
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		// Opens the premium link in an app that handles ACTION_VIEW. The screen closes only if
		// such an app was found; otherwise a Snackbar reports the error.
		case R.id.prefpremiumbutton:
			Intent i = new Intent(Intent.ACTION_VIEW);
			String url = getString(R.string.premiumlink);
			i.setData(Uri.parse(url));
			boolean ok = true;
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				ok = false;
			}
			if(!ok) {
				Snackbar.make(toolbar, getString(R.string.msg_genericerror), Snackbar.LENGTH_LONG).show();
		    }
			else {
				finish();
			}
			break;
		case R.id.prefbackupbutton:
			// The dispatcher runs backup at once if the permission is held; otherwise it asks for
			// it and resumes in onRequestPermissionsResult.
			DefaultSharedPrefActivityPermissionsDispatcher.backupWithCheck(this);
			break;
		case R.id.prefrestore:
			DefaultSharedPrefActivityPermissionsDispatcher.replayBackupWithCheck(this);
			break;
		case R.id.resethelp:
			// Reset help empties the whole hint preferences file and marks the new intro as
			// unshown in the main preferences. commit writes synchronously on the UI thread.
			SharedPreferences settings = getSharedPreferences(PrefHandler.HINT_PREFS_NAME, MODE_PRIVATE);
			settings
				.edit()
				.clear()
				.commit();
			PrefHandler.setNewIntroShown(false, this);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Every dialog id is passed to AccountDialogDelegate, which builds the dialog using the
		// default preferences.
		AccountDialogDelegate delegate = new AccountDialogDelegate(this, prefs);
		return delegate.showDialog(id);
	}

	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Lets the dispatcher resume whichever backup or restore asked for the permission.
		DefaultSharedPrefActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
		
	}
}
