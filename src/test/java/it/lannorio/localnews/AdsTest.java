/*
 * End-to-end ad tests built on AppTestBase. Each test launches the app with a Pisa fix and answers
 * the consent AlertDialog, then opens the nearby article titled TITLE and closes it with Back. The
 * checks cover the banner placeholder text in the article view, the manager's adType and which
 * closes bring up a new interstitial dialog. find searches the view tree depth-first, and read
 * climbs from the title text to its clickable row.
 */
package it.lannorio.localnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import it.lannorio.localnews.Activities.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 12 through the screen: consent dialog, banner placeholder in the article view, interstitial on closing articles. */
public class AdsTest extends AppTestBase {
    static final String TITLE = "Terme, riapre la piscina termale dopo i lavori";

    /**
     * Depth-first in child order, returning the first match; contentEquals compares the text's
     * characters, so styled text still matches.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static MainActivity consent(MainActivity activity, int button) throws Exception {
        // The dialog appears only after the launch's background work, so the looper is run until
        // it exists.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
        return activity;
    }

    /** Taps the article in the nearby list and returns the texts of the article view once its ad has loaded. */
    static List<String> read(MainActivity activity) throws Exception {
        waitUntil(() -> find(activity.contentLayout, TITLE) != null);
        // The title's own TextView may lack a click listener, so the search climbs to the nearest
        // ancestor that has one.
        View item = find(activity.contentLayout, TITLE);
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
        idle();
        assertTrue(activity.inArticleMode);
        return texts(activity.contentLayout);
    }

    @Test
    public void consentThenBannerInEveryArticleAndInterstitialOnFirstAndFourth() throws Exception {
        MainActivity activity = consent(launch(location(PISA_LAT, PISA_LON)), DialogInterface.BUTTON_POSITIVE);
        // Accepting consent gives adType 2; refusing it gives 1, as the second test checks.
        assertEquals(2, activity.adsManager.adType);
        List<Integer> shown = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            List<String> texts = read(activity);
            // The article page yields no TextViews, so the only visible text is the banner
            // placeholder, which names the ad unit and the page URL.
            assertEquals(1, texts.size());
            assertTrue(texts.get(0), texts.get(0).matches("Ad ca-app-pub-\\S+ https://www.sangiulianonotizie.example/\\S+"));
            Dialog before = ShadowDialog.getLatestDialog();
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            idle();
            assertFalse(activity.inArticleMode);
            Dialog interstitial = ShadowDialog.getLatestDialog();
            // A dialog counts only if it is new since the Back press and actually showing; it is
            // dismissed so the next round starts clean.
            if (interstitial != before && interstitial.isShowing()) {
                shown.add(i);
                interstitial.dismiss();
            }
        }
        // The first close only loads the interstitial; it then counts the 1st and 4th article of the day.
        assertEquals(Arrays.asList(2, 5), shown);
    }

    @Test
    public void refusingPersonalizationBuildsNonPersonalizedManager() throws Exception {
        MainActivity activity = consent(launch(location(PISA_LAT, PISA_LON)), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, activity.adsManager.adType);
        assertFalse(Globals.getInstance(activity).personalizedAds);
        // The banner text must carry the non-personalized marker as well as the ad unit.
        assertTrue(read(activity).get(0).startsWith("Ad ca-app-pub-3940256099942544/6300978111 (non-personalized)"));
    }
}
