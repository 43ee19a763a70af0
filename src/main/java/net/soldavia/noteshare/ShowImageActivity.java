/*
 * Shows an image file passed by path in the intent, together with the sender name and message id.
 * onCreate decodes the file and scales it to the screen width. It then posts showOverflow, which
 * opens a small dialog at the top right holding the actions. The actions can delete the message
 * through MessageActivity's dialog, load the image into the canvas, or open the canvas addressed
 * to the sender. The last two both finish this activity. Without an image path, the activity
 * finishes at once.
 */
package net.soldavia.noteshare;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

import net.soldavia.noteshare.messaging.MessageActivity;
import net.soldavia.noteshare.preferences.PrefHandler;

/**
 * Activity to show the image inside Noteshare only.
 * 
 */
public class ShowImageActivity extends Activity {

	/**
	 * Indicates the file to be loaded.
	 */
	public static final String EXTRA_IMAGE = "image";
	
	/**
	 * The sender's name, which answer uses as the receiver.
	 */
	public static final String EXTRA_USER = "user";
	
	/**
	 * The message id passed to the delete dialog. It stays 0 if the extra is absent.
	 */
	public static final String EXTRA_EXTID = "extid";
	

	protected ImageView imageView;

	protected String filename;
	
	protected String user;
	
	protected int extid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, otherwise Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showimage);
		imageView = (ImageView) findViewById(R.id.imageview);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra(EXTRA_IMAGE)) {
			String filepath = intent.getExtras().getString(EXTRA_IMAGE);
			// filename is kept even if the file does not exist. The screen then stays open with an
			// empty view, and only a missing or null path finishes the activity.
			filename = filepath;
			if (filepath != null) {
				File file = new File(filepath);
				if (file.exists()) {
					Bitmap bmp = getBitmapFromFile(file.getAbsolutePath());
					imageView.setImageBitmap(bmp);
				}
			}
		}
		
		if (intent != null && intent.hasExtra(EXTRA_USER)) {			
			user = intent.getExtras().getString(EXTRA_USER);
		}
		
		if (intent != null && intent.hasExtra(EXTRA_EXTID)) {			
			extid = intent.getExtras().getInt(EXTRA_EXTID);
		}
		if (filename == null)
			finish();
		else
			imageView.post(new Runnable() {
				@Override
				public void run() {
					showOverflow();	
				}});
		

	}

	public void delete(View v) {
		Dialog delDialog =
		 MessageActivity.createDeleteDialog(this, filename, extid, null);
		delDialog.show();
	}

	private Bitmap getBitmapFromFile(String path) {
		Bitmap bm = BitmapFactory.decodeFile(path);
		float ww = getResources().getDisplayMetrics().widthPixels;
		
		int h = bm.getHeight();
		int w = bm.getWidth();
		// The scale is the screen width divided by the bitmap width, and both sides are scaled by
		// it. Example: a 540x400 image on a 1080-pixel screen gives scale 2 and a 1080x800 bitmap.
		float scale = ww / w;
		bm = Bitmap.createScaledBitmap(bm, (int) (w * scale),
				(int) (h * scale), true);
		return bm;
	}

	private void showOverflow() {
		// The first call builds and shows the dialog; later calls show the cached one again.
		if (menuDialog == null)
			createOverflow(null);
		else
			menuDialog.show();
	}
	private void hideOverflow() {
			menuDialog.dismiss();
	}
	public void tocanvas(View view) {
		Intent intent = new Intent(this,NoteShareActivity.class);
		intent.putExtra(MainConstants.EXTRA_LOADIMAGE, filename);
		// If NoteShareActivity is already in the task, the activities above it are cleared and it
		// receives this intent.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	public void answer(View view) {
		// Makes the sender the last contact before opening the canvas with the receiver name.
		PrefHandler.setLastContact(user, this);		
		// The toast text is a format resource filled with the sender's name.
		Toast.makeText(this, getString(R.string.msg_setuserasreceiver, user), Toast.LENGTH_SHORT).show(); 
		Intent intent = new Intent(this,NoteShareActivity.class);
		intent.putExtra(MainConstants.EXTRA_RECEIVERNAME, user);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added, so the result is whatever the superclass returns.
		boolean result = false;
		result |=  super.onCreateOptionsMenu(menu);
		return result;
	}
	
	/**
	 * Built once by createOverflow and reused afterwards.
	 */
	private Dialog menuDialog;
	public void createOverflow(View anchor) {
		if (menuDialog == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View menuview = inflater.inflate(R.layout.imageview_menu, null);	
			menuDialog = new Dialog(this);
			Window window = menuDialog.getWindow(); 
	        
	        // Like the activity's title, this must be requested before the dialog's content view
	        // is set.
	        window.requestFeature(Window.FEATURE_NO_TITLE);
	        int gravity = Gravity.RIGHT | Gravity.TOP;
	        window.setGravity(gravity);

	        WindowManager.LayoutParams wlp = window.getAttributes();
	        wlp.width  = WindowManager.LayoutParams.WRAP_CONTENT;
	        wlp.height  = WindowManager.LayoutParams.WRAP_CONTENT;
	        
            window.setAttributes(wlp);
            window.setWindowAnimations(android.R.style.Animation_Translucent);
            // Without the dim flag, the image behind the menu stays at full brightness.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            
			menuDialog.setCanceledOnTouchOutside(true);			
			menuDialog.setContentView(menuview);
			View root = menuview.getRootView();
			// Removes the dialog's default background and padding, so only the menu layout's own
			// look shows.
			root.setBackgroundDrawable(null);
			root.setPadding(0, 0, 0,0);
		}
		menuDialog.show();
	}
}
