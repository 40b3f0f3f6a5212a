/*
 * A fragment whose only job is to inflate its layout through the Fragment constructor.
 */
package slides;

import androidx.fragment.app.Fragment;

import com.telsarel.telsarel.R;

/**
 * Intro slide two: a plain page showing its layout.
 */
public class IntroSlideTwo extends Fragment {

    public IntroSlideTwo() {
        super(R.layout.intro_slide_two);
    }
}
