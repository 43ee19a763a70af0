/*
 * Runs a five-slide onboarding sequence. Each slide is built from a title string, a description
 * string and an image, and all slides share one background colour and one text colour.
 * PrefHandler's intro-shown flag is set as soon as onCreate runs and set again in finish, so both
 * skip and done leave it true.
 */
package net.soldavia.noteshare;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntro2Fragment;

import net.soldavia.noteshare.preferences.PrefHandler;

public class Intro extends AppIntro {

    public static String EXTRA_SHOW_UPGRADE_INTRO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The two colours are read once and passed to every slide, so all five slides look the
        // same apart from their text and image.
        int textColor = getResources().getColor(R.color.color_standardtext);
        int backgroundColor = getResources().getColor(R.color.logo_background);
        addSlide(AppIntro2Fragment.newInstance(getString(R.string.intro_new_title), getString(R.string.intro_new_description), R.drawable.icon_intro, backgroundColor, textColor, textColor));

        addSlide(AppIntro2Fragment.newInstance(getString(R.string.intro_art_title), getString(R.string.intro_art_description), R.drawable.angelina, backgroundColor, textColor, textColor));
        addSlide(AppIntro2Fragment.newInstance(getString(R.string.intro_canvas_title), getString(R.string.intro_canvas_description), R.drawable.intro_canvas, backgroundColor, textColor, textColor));
        addSlide(AppIntro2Fragment.newInstance(getString(R.string.intro_layers_title), getString(R.string.intro_layers_description), R.drawable.intro_layers, backgroundColor, textColor, textColor));
        addSlide(AppIntro2Fragment.newInstance(getString(R.string.intro_vector_title), getString(R.string.intro_vector_description), R.drawable.intro_vectors, backgroundColor, textColor, textColor));

        // Override bar/separator color.
        setBarColor(getResources().getColor(R.color.color_primary));
        setNavBarColor(R.color.logo_background);
        setSeparatorColor(getResources().getColor(R.color.color_primary));

        // Setting the flag here, before any button is pressed, marks the intro as seen even if the
        // user leaves without pressing skip or done.
        PrefHandler.setNewIntroShown(true, this);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        finish();
    }

    /**
     * Both button handlers call this method, so every exit that goes through finish writes the
     * flag a second time before the activity closes.
     */
    @Override
    public void finish() {
        PrefHandler.setNewIntroShown(true, this);
        super.finish();
    }

}
