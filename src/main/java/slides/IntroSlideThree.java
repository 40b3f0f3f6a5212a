/*
 * A fragment whose only job is to inflate its layout, passed to the Fragment constructor.
 */
package slides;

import androidx.fragment.app.Fragment;

import com.telsarel.telsarel.R;

/**
 * Intro slide three: a plain page showing its layout.
 */
public class IntroSlideThree extends Fragment {

    public IntroSlideThree() {
        super(R.layout.intro_slide_three);
    }
}
