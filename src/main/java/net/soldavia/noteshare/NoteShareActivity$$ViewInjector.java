/*
 * Binds the views of a NoteShareActivity layout to the activity's fields and connects click
 * handlers. inject looks up each view by id in source through the Finder and casts it to the type
 * of its field. Where a handler method is named, it attaches a DebouncingOnClickListener that
 * forwards the click to that method on the activity. reset sets every field that inject assigned
 * back to null. inject can only succeed once the views it looks up are present in source.
 */
package net.soldavia.noteshare;

import android.view.View;

import butterknife.ButterKnife;

public class NoteShareActivity$$ViewInjector<T extends net.soldavia.noteshare.NoteShareActivity> implements ButterKnife.Injector<T> {
  /**
   * A required lookup fails if its id is absent, and the description string names the field or
   * method involved. Optional lookups, for loadButton and saveButton, return null and are then
   * skipped.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    // The same local is reused for every binding that also needs a listener, so each listener has
    // to be attached right after its own lookup and before the next one.
    View view;
    // Views with no handler are looked up and cast in one expression; castView fails with the same
    // description if the view is not of the field's declared type.
    target.hudView = finder.castView((View) finder.findRequiredView(source, R.id.hud, "field 'hudView'"), R.id.hud, "field 'hudView'");
    target.colorHudView = finder.castView((View) finder.findRequiredView(source, R.id.colorhud, "field 'colorHudView'"), R.id.colorhud, "field 'colorHudView'");
    // fullscreenButton is stored in its field, and its clicks go to clickLogo rather than to a
    // method named after the button.
    view = finder.findRequiredView(source, R.id.fullscreenButton, "field 'fullscreenButton' and method 'clickLogo'");
    target.fullscreenButton = finder.castView(view, R.id.fullscreenButton, "field 'fullscreenButton'");
    // DebouncingOnClickListener ignores further clicks until the current one has been handled, so
    // rapid taps reach the activity method once.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.clickLogo();
        }
      });
    view = finder.findRequiredView(source, R.id.fullscreenButtonStandalone, "field 'fullscreenButtonStandalone' and method 'clickFullscreenButtonStandalone'");
    target.fullscreenButtonStandalone = finder.castView(view, R.id.fullscreenButtonStandalone, "field 'fullscreenButtonStandalone'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.clickFullscreenButtonStandalone();
        }
      });
    target.toolbar = finder.castView((View) finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.undoStandaloneIcon, "field 'undoView' and method 'undoStandaloneButton'");
    // undoView is assigned the found View directly, without castView, so its field takes the view
    // as it is.
    target.undoView = view;
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.undoStandaloneButton();
        }
      });
    target.infoTextView = finder.castView((View) finder.findRequiredView(source, R.id.infotext, "field 'infoTextView'"), R.id.infotext, "field 'infoTextView'");
    target.drawView = finder.castView((View) finder.findRequiredView(source, R.id.drawView, "field 'drawView'"), R.id.drawView, "field 'drawView'");
    // The handler names differ from the view ids here, such as toolButton calling penButton, so
    // renaming either side means changing the id, the description and the call together.
    view = finder.findRequiredView(source, R.id.toolButton, "field 'toolButton' and method 'penButton'");
    target.toolButton = finder.castView(view, R.id.toolButton, "field 'toolButton'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.penButton();
        }
      });
    view = finder.findRequiredView(source, R.id.eraserButton, "field 'eraserButton' and method 'eraserButton'");
    target.eraserButton = finder.castView(view, R.id.eraserButton, "field 'eraserButton'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          // The eraser handlers pass on the clicked view p0, unlike the other tool buttons, whose
          // methods take no argument.
          target.eraserButton(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.objEraserButton, "field 'objEraserButton' and method 'objEraserButton'");
    target.objEraserButton = finder.castView(view, R.id.objEraserButton, "field 'objEraserButton'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.objEraserButton(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.textButton, "field 'textButton' and method 'textButton'");
    target.textButton = finder.castView(view, R.id.textButton, "field 'textButton'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.textButton();
        }
      });
    view = finder.findRequiredView(source, R.id.selectButton, "field 'selectButton' and method 'selectButton'");
    target.selectButton = finder.castView(view, R.id.selectButton, "field 'selectButton'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.selectButton();
        }
      });
    view = finder.findRequiredView(source, R.id.fillButton, "field 'fillButton' and method 'fillButton'");
    target.fillButton = finder.castView(view, R.id.fillButton, "field 'fillButton'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.fillButton();
        }
      });
    // layerButton routes to layer() and backgroundButton below routes to backgroundChooser(),
    // again with names unlike their ids.
    view = finder.findRequiredView(source, R.id.layerButton, "field 'layerButton' and method 'layer'");
    target.layerButton = finder.castView(view, R.id.layerButton, "field 'layerButton'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.layer();
        }
      });
    view = finder.findRequiredView(source, R.id.backgroundButton, "field 'backgroundButton' and method 'backgroundChooser'");
    target.backgroundButton = finder.castView(view, R.id.backgroundButton, "field 'backgroundButton'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.backgroundChooser();
        }
      });
    view = finder.findRequiredView(source, R.id.resetZoomButton, "field 'resetZoomButton' and method 'resetZoom'");
    target.resetZoomButton = finder.castView(view, R.id.resetZoomButton, "field 'resetZoomButton'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.resetZoom();
        }
      });
    target.zoomView = finder.castView((View) finder.findRequiredView(source, R.id.zoomview, "field 'zoomView'"), R.id.zoomview, "field 'zoomView'");
    target.bmb = finder.castView((View) finder.findRequiredView(source, R.id.bmb, "field 'bmb'"), R.id.bmb, "field 'bmb'");
    target.shareButton = finder.castView((View) finder.findRequiredView(source, R.id.shareButton, "field 'shareButton'"), R.id.shareButton, "field 'shareButton'");
    target.documentTitleText = finder.castView((View) finder.findRequiredView(source, R.id.documentTitleText, "field 'documentTitleText'"), R.id.documentTitleText, "field 'documentTitleText'");
    // loadButton may be absent from the layout; in that case no field is set and no listener is
    // attached.
    view = finder.findOptionalView(source, R.id.loadButton, null);
    if (view != null) {
      view.setOnClickListener(
        new butterknife.internal.DebouncingOnClickListener() {
          @Override public void doClick(
            android.view.View p0
          ) {
            target.load();
          }
        });
    }
    // toolColor, fillColor, undoButton and redoButton are not kept in fields, and only their click
    // handlers are bound, but they are still required to exist.
    view = finder.findRequiredView(source, R.id.toolColor, "method 'color'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.color();
        }
      });
    view = finder.findRequiredView(source, R.id.fillColor, "method 'fillColor'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.fillColor();
        }
      });
    view = finder.findRequiredView(source, R.id.undoButton, "method 'undoButton'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.undoButton();
        }
      });
    view = finder.findRequiredView(source, R.id.redoButton, "method 'redoButton'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.redoButton();
        }
      });
    // saveButton is treated like loadButton: it is looked up optionally and gets a listener only
    // when it is found.
    view = finder.findOptionalView(source, R.id.saveButton, null);
    if (view != null) {
      view.setOnClickListener(
        new butterknife.internal.DebouncingOnClickListener() {
          @Override public void doClick(
            android.view.View p0
          ) {
            target.save();
          }
        });
    }
  }

  /**
   * Only fields are cleared; listeners stay attached to their views, and the handler-only views
   * have no field to clear.
   */
  @Override public void reset(T target) {
    target.hudView = null;
    target.colorHudView = null;
    target.fullscreenButton = null;
    target.fullscreenButtonStandalone = null;
    target.toolbar = null;
    target.undoView = null;
    target.infoTextView = null;
    target.drawView = null;
    target.toolButton = null;
    target.eraserButton = null;
    target.objEraserButton = null;
    target.textButton = null;
    target.selectButton = null;
    target.fillButton = null;
    target.layerButton = null;
    target.backgroundButton = null;
    target.resetZoomButton = null;
    target.zoomView = null;
    target.bmb = null;
    target.shareButton = null;
    target.documentTitleText = null;
  }
}
