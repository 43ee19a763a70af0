/*
 * Supplies gallery grid cells: one per thumbnail file path in thumbs, plus one trailing extra
 * cell. getCount adds ADDITIONAL_SIZE, and any position past the list maps to that cell. It shows
 * either an ad or a promotion, chosen once in the constructor from the app's start count.
 * Selection is a set of positions, so it is cleared when removeObject changes the list and when
 * selection mode ends. Sort and filter settings are only stored here.
 */
package net.soldavia.noteshare.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.soldavia.noteshare.R;
import net.soldavia.noteshare.helper.PremiumVersionChecker;
import net.soldavia.noteshare.preferences.PrefHandler;

public class GalleryAdapter extends BaseAdapter {
	public static final String TAG = "GalleryAdapter";
	/**
	 * Number of extra cells appended after the thumbnails.
	 */
	public static final int ADDITIONAL_SIZE = 1;

	public enum Sort {
		NAME, CHANGEDATE
	};

	private DateFormat df;
	private DateFormat tf;
	private List<String> thumbs = null;
	private Context context;
	private Sort sortBy = Sort.CHANGEDATE;
	private boolean sortAsc = true;
	private List<UUID> filterIds = new ArrayList<UUID>();
	/**
	 * Holds positions, not paths; after a removal the positions would shift, which is why they are
	 * cleared then.
	 */
	private Set<Integer> selectedItems = new HashSet<Integer>();
	private boolean selectionMode = false;
	private AdView adView = null;
	private boolean showAd = false;
	private Bitmap promoBitmap;
	private String promoText;
	private String playStoreLink=null;

	public GalleryAdapter(Context c, List<String> thumbs) {
		context = c;
		this.thumbs = thumbs;	
		// Start count mod 4 picks the cell: 0 and 1 promote other apps, and 2 promotes the premium
		// version unless it is installed. Otherwise an ad shows unless premium is installed, e.g.
		// 7 -> 3 -> ad. With premium installed and a remainder of 2 or 3, neither is set, and the
		// cell gets a null bitmap and text.
		if (PrefHandler.getStarts(c)%4==0){
			promoBitmap = BitmapFactory.decodeResource(c.getResources(),
					R.drawable.slicon);
			promoText = "Download SelfieLapse";
			playStoreLink = c.getString(R.string.selfielapselink);
		} else if (PrefHandler.getStarts(c)%4==1){
			promoBitmap = BitmapFactory.decodeResource(c.getResources(),
					R.drawable.hwicon);
			promoText = "Download HandWrite Pro";
			playStoreLink = c.getString(R.string.handwritelink);
		} else if (!PremiumVersionChecker.isProInstalled(context) && PrefHandler.getStarts(c)%4==2){
			promoBitmap = BitmapFactory.decodeResource(c.getResources(),
					R.drawable.premium_icon);
			promoText = c.getString(R.string.remove_ads);
			playStoreLink = c.getString(R.string.premiumlink);
		} else {
			if (!PremiumVersionChecker.isProInstalled(context)){
				showAd=true;
			}
		}
		
	}

	public Sort getSortBy() {
		return sortBy;
	}

	public void setSortBy(Sort sortBy) {
		this.sortBy = sortBy;
	}

	public boolean isSortAsc() {
		return sortAsc;
	}

	public void setSortAsc(boolean sortAsc) {
		this.sortAsc = sortAsc;
	}

	public boolean isSelectionMode() {
		return selectionMode;
	}

	public void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
		if (!selectionMode) {
			selectedItems.clear();
		}
	}

	public boolean isSpecialElement(int position){
		return position>=thumbs.size();
	}
	
	/**
	 * Returns null when no promotion link was set, i.e. in the ad case, so callers must check it.
	 */
	public Intent getSpecialIntent(){
		Intent intent=null;
		if (playStoreLink!=null){
			intent = new Intent( Intent.ACTION_VIEW);
			intent.setData( Uri.parse( playStoreLink));			
		}
		return intent;
	}
	
	public void removeFilter() {
		filterIds.clear();
	}

	public void addFilterIDs(List<UUID> filterIds) {
		this.filterIds.addAll(filterIds);
	}

	public void removeObject(String img) {
		// The check comes first so that selection is cleared only when something was actually
		// removed.
		if (thumbs.indexOf(img) != -1) {
			thumbs.remove(img);
			selectedItems.clear();
		}
	}

	public int getCount() {
		// A null list gives 0 cells, including no extra cell.
		return thumbs == null ? 0 : thumbs.size() + ADDITIONAL_SIZE;
	}

	public Object getItem(int position) {
		// The extra cell has no path, so a fixed placeholder string stands for it.
		if (position >= thumbs.size()) {
			return "PLACEHOLDER";
		} else {
			return thumbs.get(position);
		}
	}

	public long getItemId(int position) {
		return 0;
	}

	public void selectItem(int position) {
		selectedItems.add(position);
		notifyDataSetInvalidated();
	}

	public void deselectItem(int position) {
		// Set<Integer>.remove takes an Object, so the int is boxed and removed by value, not by
		// index.
		selectedItems.remove(position);
		notifyDataSetInvalidated();
	}

	public void resetSelection() {
		selectedItems.clear();
	}

	/**
	 * Paths come in HashSet iteration order, not in position order.
	 */
	public List<String> getSelected() {
		List<String> dateien = new ArrayList<String>();
		for (Integer pos : selectedItems) {
			dateien.add(thumbs.get(pos));
		}
		return dateien;
	}

	// the element after the last thumbnail shows either an ad or a promotion
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		// New views are inflated with a holder stored in the tag, and recycled views reuse it.
		// Each branch below sets all three visibilities because a recycled view may come from the
		// other kind of cell.
		if (v == null) {

			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.gallery_element, null);

			holder = new ViewHolder();
			holder.imageView = (ImageView) v.findViewById(R.id.thumbnail);
			holder.textView = (TextView) v.findViewById(R.id.imagename);
			holder.adLayout = (LinearLayout) v.findViewById(R.id.adview);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();

		}
		if (position >= thumbs.size()) {
			
			if (showAd){
				// Every bind of the ad cell destroys the previous AdView, then creates a new one
				// and requests a fresh ad.
				prepareAdsIfNecessary();
				holder.adLayout.setVisibility(View.VISIBLE);
				holder.imageView.setVisibility(View.GONE);
				holder.textView.setVisibility(View.GONE);
				holder.adLayout.removeAllViews();
				// adView stays null when Play services are unavailable, which leaves the ad area
				// visible but empty.
				if (adView != null) {
					holder.adLayout.addView(adView);
	
					AdRequest request = new AdRequest.Builder().build();
					adView.loadAd(request);
				}
			} else{
				holder.adLayout.setVisibility(View.GONE);
				holder.imageView.setVisibility(View.VISIBLE);
				holder.textView.setVisibility(View.VISIBLE);
				holder.imageView.setImageBitmap(promoBitmap);
				holder.textView.setText(promoText);
			}
		} else {
			holder.adLayout.setVisibility(View.GONE);
			holder.imageView.setVisibility(View.VISIBLE);
			holder.textView.setVisibility(View.VISIBLE);
			String filename = thumbs.get(position);
			// Only existing files get a name and an image.
			if (filename != null && new File(filename).exists()) {
				String filenameWithPath = thumbs.get(position);
				String displayFilename = getDisplayNameForThumb(filenameWithPath);
				holder.textView.setText(displayFilename);
				
			    // Picasso decodes the file off the main thread, resizes it to the thumb dimension
			    // resources and center-crops it. NO_CACHE skips the memory cache, so a thumbnail
			    // rewritten under the same path is loaded again.
			    Picasso.with(context)
			    .load(new File(filenameWithPath))
			    .resizeDimen(R.dimen.thumbx, R.dimen.thumby)
			    .memoryPolicy(MemoryPolicy.NO_CACHE)
			    .centerCrop()
			    .into(holder.imageView);
				
				
			}
			// Selection shading applies only to thumbnail cells, never to the extra cell.
			if (selectedItems.contains(position)) {
				v.setBackgroundColor(context.getResources().getColor(
						R.color.color_primary_transparent));
			} else {
				v.setBackgroundColor(context.getResources().getColor(
						R.color.graytransparent));
			}

		}
		return v;
	}

	/**
	 * Returns the display name for a given thumb filename:
	 * Taking everything after the last / up to the last dot (.)
	 * @param filename the thumb filename
	 * @return the display name, or the filename itself if it has no / or no dot
	 */
	public static String getDisplayNameForThumb(String filename){
		String displayFilename = "";
		int startIndex = filename.lastIndexOf('/');
		int endIndex = filename.lastIndexOf('.');
		// For example, "/dir/gallery/My_note.smt" gives start 13 and end 21, so the result is
		// "My_note".
		if (startIndex!=-1 && endIndex!=-1){
			displayFilename = filename.substring(startIndex+1, endIndex);
		} else{
			displayFilename = filename;
		}
		return displayFilename;
		
	}
	
	protected void prepareAdsIfNecessary() {
		// Releases the previous ad before a new one replaces it.
		if (adView != null) {
			adView.destroy();
			adView = null;
		}

		if (GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
			adView = new AdView(context);
			adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
			adView.setAdUnitId(context.getString(R.string.admob_publisher));
		}
	}

	/**
	 * Caches a cell's child views in its tag so that rebinding does not repeat findViewById.
	 */
	static class ViewHolder {
		ImageView imageView;
		TextView textView;
		LinearLayout adLayout;
	}

}
