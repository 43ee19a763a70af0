/*
 * Runs a Runnable on a new thread and reports back on the main thread through a Callback: start on
 * the caller's thread, then error if the work threw, then finished.
 */
package net.soldavia.noteshare.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class SimpleAsyncRunner {

	protected Handler handler;
	/**
	 * Both fields are replaced by each runAsync, so post needs a prior runAsync, and later reports
	 * go to the latest callback.
	 */
	protected Callback callback;

	public interface Callback {
		public void start();
		public void finished(boolean withError);
		public void error(Throwable t);
	}

	public void runAsync(Callback cb,final Runnable work,Context c)
	{
		callback=cb;
		handler = new Handler(Looper.getMainLooper());
		Runnable bg=new Runnable() {
			@Override
			public void run() {
				boolean withError=false;
				try {
					work.run();
				} catch (Throwable t) {	
					onError(t);
					withError=true;
				}
				final boolean hadError=withError;
				// error is posted before finished on the same main-thread queue, so it always
				// arrives first.
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.finished(hadError);
					}
				});

			}
		};
		callback.start();
		new Thread(bg).start();
	}
	
	public void post(Runnable r) {
		handler .post(r);
	}

	public void onError(final Throwable t)
	{
		handler.post(new Runnable() {
			public void run() {
				Log.e("AsyncRunner","error while running async task: ",t);
				callback.error(t);
			};
		});
	}
	
	


}
