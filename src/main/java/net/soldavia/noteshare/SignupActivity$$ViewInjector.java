/*
 * Binds SignupActivity's seven view fields for ButterKnife. inject looks up each view by id in the
 * source, casts it to the field's type and assigns it, and reset sets the same fields back to
 * null. The description strings name the field in the error ButterKnife raises when a required
 * view is missing.
 */
package net.soldavia.noteshare;

import android.view.View;

import butterknife.ButterKnife;

public class SignupActivity$$ViewInjector<T extends SignupActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    // One variable is reused for every lookup before each cast.
    View view;
    view = finder.findRequiredView(source, R.id.input_name, "field 'nameText'");
    target.nameText = finder.castView(view, R.id.input_name, "field 'nameText'");
    view = finder.findRequiredView(source, R.id.input_email, "field 'emailText'");
    target.emailText = finder.castView(view, R.id.input_email, "field 'emailText'");
    view = finder.findRequiredView(source, R.id.input_password, "field 'passwordText'");
    target.passwordText = finder.castView(view, R.id.input_password, "field 'passwordText'");
    view = finder.findRequiredView(source, R.id.input_password2, "field 'confirmPasswordText'");
    target.confirmPasswordText = finder.castView(view, R.id.input_password2, "field 'confirmPasswordText'");
    view = finder.findRequiredView(source, R.id.btn_signup, "field 'signupButton'");
    target.signupButton = finder.castView(view, R.id.btn_signup, "field 'signupButton'");
    view = finder.findRequiredView(source, R.id.link_login, "field 'loginLink'");
    target.loginLink = finder.castView(view, R.id.link_login, "field 'loginLink'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
  }

  /**
   * Clears every reference that inject set, so the activity holds no views after unbinding.
   */
  @Override public void reset(T target) {
    target.nameText = null;
    target.emailText = null;
    target.passwordText = null;
    target.confirmPasswordText = null;
    target.signupButton = null;
    target.loginLink = null;
    target.toolbar = null;
  }
}
