package com.telsarel.telsarel;

import android.content.Intent;
import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro;

import app.mapper.UserPreferences;
import slides.IntroSlideOne;
import slides.IntroSlideTwo;
import slides.IntroSlideThree;

/**
 * Three-slide intro; finishing or skipping it turns the intro flag off and moves on to Home.
 */
public class Intro extends AppIntro {

    @Override
    public void S(Bundle savedInstanceState) {
        R(new IntroSlideOne());
        R(new IntroSlideTwo());
        R(new IntroSlideThree());

        c0(getResources().getText(R.string.skip));

        Z(getResources().getText(R.string.done));
        d0(true);
        a0(true);

    }

    @Override
    public void V() {
        // The flag is cleared before Home starts so the intro is not shown again.
        UserPreferences.getInstance().setShowIntro(false);
        startActivity(new Intent(this, Home.class));
        finish();
    }

    @Override
    public void u() {
        UserPreferences.getInstance().setShowIntro(false);
        startActivity(new Intent(this, Home.class));
        finish();
    }

    @Override
    public void U() {

    }

    @Override
    public void W() {

    }
}
