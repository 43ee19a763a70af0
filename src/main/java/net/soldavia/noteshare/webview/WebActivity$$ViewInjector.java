/*
 * Binds the web view, toolbar and progress spinner of a WebActivity: inject finds each required id
 * in source and casts it into the matching field, and reset sets those fields back to null.
 */
package net.soldavia.noteshare.webview;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import net.soldavia.noteshare.R;

/**
 * Butter Knife view injector for {@link WebActivity}.
 */
public class WebActivity$$ViewInjector<T extends net.soldavia.noteshare.webview.WebActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    // The description names the field, so a failed lookup reports which one was missing.
    target.webView = finder.castView((View) finder.findRequiredView(source, R.id.web_view, "field 'webView'"), R.id.web_view, "field 'webView'");
    target.toolbar = finder.castView((View) finder.findRequiredView(source, R.id.webtoolbar, "field 'toolbar'"), R.id.webtoolbar, "field 'toolbar'");
    target.progressBar = finder.castView((View) finder.findRequiredView(source, R.id.progress_spinner, "field 'progressBar'"), R.id.progress_spinner, "field 'progressBar'");
  }

  @Override public void reset(T target) {
    target.webView = null;
    target.toolbar = null;
    target.progressBar = null;
  }
}
