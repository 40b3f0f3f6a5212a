/*
 * Runs a three-slide introduction built on AppIntro. Whether the user finishes or skips, it
 * records that the intro should not be shown again and moves on to Home.
 */
package com.telsarel.telsarel;

import android.content.Intent;
import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro;

import app.mapper.UserPreferences;
import slides.IntroSlideOne;
import slides.IntroSlideTwo;
import slides.IntroSlideThree;

public class Intro extends AppIntro {

    @Override
    public void init(Bundle savedInstanceState) {
        addSlide(new IntroSlideOne());
        addSlide(new IntroSlideTwo());
        addSlide(new IntroSlideThree());

        setSkipText(getResources().getText(R.string.skip));

        setDoneText(getResources().getText(R.string.done));
        showSkipButton(true);
        showDoneButton(true);

    }

    @Override
    public void onDonePressed() {
        // The flag is stored before Home starts, and finish removes the intro from the back stack,
        // so pressing back in Home does not return here.
        UserPreferences.getInstance().setShowIntro(false);
        startActivity(new Intent(this, Home.class));
        finish();
    }

    @Override
    public void onSkipPressed() {
        UserPreferences.getInstance().setShowIntro(false);
        startActivity(new Intent(this, Home.class));
        finish();
    }

    @Override
    public void onNextPressed() {

    }

    @Override
    public void onSlideChanged() {

    }
}
