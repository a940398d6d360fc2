/*
 * Checks the news screen's feedback prompt. Once the search location is known, answering No and
 * then Send feedback must start a mail whose body ends with that location and hide the prompt, and
 * the prompt must stay hidden after a fresh process launch.
 */
package it.lannorio.localnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import it.lannorio.localnews.Activities.MainActivity;

import org.junit.Test;

/** Job 13: the news screen's feedback prompt mails critical feedback with the search location, and asks only once. */
public class FeedbackTest extends AppTestBase {
    /**
     * The answer buttons are the prompt's second child; every button whose texts contain the
     * answer is clicked, so a text shared by two buttons clicks both.
     */
    private static void tap(View prompt, String answer) {
        ViewGroup buttons = (ViewGroup) ((ViewGroup) prompt).getChildAt(1);
        for (int i = 0; i < buttons.getChildCount(); i++)
            if (texts(buttons.getChildAt(i)).contains(answer))
                buttons.getChildAt(i).performClick();
    }

    @Test
    public void answeredPromptMailsFeedbackWithTheSearchLocationAndAsksNoMore() throws Exception {
        MainActivity activity = launch(location(PISA_LAT, PISA_LON));
        // The mail body needs the search location, so the prompt is only used once it is set.
        waitUntil(() -> Globals.getInstance(activity).searchLocation != null);
        View prompt = activity.findViewById(R.id.prompt_view);
        assertTrue(texts(prompt).contains("Enjoying Local News?"));
        tap(prompt, "No");
        tap(prompt, "Send feedback");
        // The mail is wrapped in a chooser, so it is read from EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The location line must close the body: exact coordinates, a comma and a trailing
        // newline.
        assertEquals("loc: " + PISA_LAT + "," + PISA_LON + "\n", body.substring(body.indexOf("loc: ")));
        assertEquals(View.GONE, prompt.getVisibility());

        endProcess(); // a new launch, with the app's stored preferences
        MainActivity again = launch(location(PISA_LAT, PISA_LON));
        waitUntil(() -> again.findViewById(R.id.prompt_view) != null);
        assertEquals(View.GONE, again.findViewById(R.id.prompt_view).getVisibility());
    }
}
