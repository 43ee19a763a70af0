/*
 * Creates a banner AdView bound to the given activity, with the smart banner size and the ad unit
 * id read from the app's string resources through the context; no ad is loaded here.
 */
package net.soldavia.noteshare;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * creation of admob views.
 */

public class AdViewFactory {


        protected Context context;
        protected Activity activity;

        

        public AdViewFactory(Context context, Activity activity) {
                super();
                this.context = context;
                this.activity = activity;
        }



        public AdView createAdview(){
                AdView out = new AdView(activity);
                out.setAdSize(AdSize.SMART_BANNER);
                out.setAdUnitId(context.getString(R.string.admob_publisher));

                return out;
        }
}
