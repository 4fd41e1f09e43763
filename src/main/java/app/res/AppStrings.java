package app.res;

import com.solvoza.shoutrboxxapp.mps.R;

/**
 * String resource ids for the app's shared helpers.
 */
public final class AppStrings {
    public static final int socialmediashare_title = R.string.socialmediashare_title;
}
