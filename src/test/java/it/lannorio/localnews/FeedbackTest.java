package it.lannorio.localnews;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.github.stkent.amplify.IApp;
import com.github.stkent.amplify.IDevice;
import com.github.stkent.amplify.IEnvironment;
import com.github.stkent.amplify.feedback.IFeedbackCollector;
import com.github.stkent.amplify.tracking.Amplify;

import it.lannorio.localnews.Activities.MainActivity;

import java.lang.reflect.Field;

import org.junit.Test;

/** Job 13: the feedback prompt set up at start mails critical feedback with the search location. */
public class FeedbackTest extends AppTestBase {
    @Test
    public void criticalFeedbackMailCarriesTheSearchLocation() throws Exception {
        MainActivity activity = launch(location(PISA_LAT, PISA_LON));
        waitUntil(() -> Globals.getInstance(activity).searchLocation != null);
        Field field = Amplify.class.getDeclaredField("criticalFeedbackCollectors");
        field.setAccessible(true);
        IFeedbackCollector collector = ((IFeedbackCollector[]) field.get(Amplify.initSharedInstance(activity.getApplication())))[0];
        collector.tryCollectingFeedback(activity, new IApp() {
            public String getName() { return "Local News"; }
            public String getVersionName() { return "1.0"; }
            public long getVersionCode() { return 1; }
        }, new IEnvironment() {
            public String getAndroidVersionName() { return "15"; }
            public int getAndroidVersionCode() { return 35; }
        }, new IDevice() {
            public String getManufacturer() { return "robolectric"; }
            public String getModel() { return "robolectric"; }
        });
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("loc: " + PISA_LAT + "," + PISA_LON + "\n", body.substring(body.indexOf("loc: ")));
    }
}
