package net.soldavia.noteshare.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.soldavia.noteshare.R;
import net.soldavia.noteshare.SignupActivity;
import net.soldavia.noteshare.preferences.DefaultSharedPrefActivity;

@RunWith(RobolectricTestRunner.class)
public class MessagingSignupTest {

	@Rule
	public MessagingServerRule server = new MessagingServerRule();

	@Test
	public void signUpFromTheSettingsChecksTheFieldsThenCreatesTheUserAndStoresIt() throws Exception {
		DefaultSharedPrefActivity settings = Robolectric.buildActivity(DefaultSharedPrefActivity.class).setup().get();
		Preference create = settings.findPreference("createuserbutton");
		ListAdapter items = settings.getPreferenceScreen().getRootAdapter();
		int position = 0;
		while (items.getItem(position) != create) {
			position++;
		}
		items.getView(position, null, settings.getListView()).performClick();
		final SignupActivity signup = MessagingUi.startNext(settings, SignupActivity.class);

		type(signup, R.id.input_name, "carla");
		type(signup, R.id.input_email, "carla@example.org");
		type(signup, R.id.input_password, "pw12");
		type(signup, R.id.input_password2, "pw13");
		signup.findViewById(R.id.btn_signup).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(((EditText) signup.findViewById(R.id.input_password)).getError());
		assertEquals("{\"status\":0}", server.post("testlogin", "username", "carla", "password", "pw12"));

		type(signup, R.id.input_password2, "pw12");
		signup.findViewById(R.id.btn_signup).performClick();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(signup);
		MessagingServerRule.idleUntil(() -> "carla".equals(prefs.getString("username", "")));
		assertNull(((EditText) signup.findViewById(R.id.input_password)).getError());
		assertEquals("pw12", prefs.getString("password", ""));
		assertEquals("{\"status\":2}", server.post("testlogin", "username", "carla", "password", "pw12"));
	}

	private static void type(SignupActivity signup, int id, String text) {
		((EditText) signup.findViewById(id)).setText(text);
	}
}
