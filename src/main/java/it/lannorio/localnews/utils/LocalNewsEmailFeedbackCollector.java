/*
 * Extends the library's default email feedback body with the user's current search coordinates, so
 * a feedback message shows which area the user was browsing.
 */
package it.lannorio.localnews.utils;

import it.lannorio.localnews.Globals;

import com.github.stkent.amplify.IApp;
import com.github.stkent.amplify.IDevice;
import com.github.stkent.amplify.IEnvironment;
import com.github.stkent.amplify.feedback.DefaultEmailFeedbackCollector;

public class LocalNewsEmailFeedbackCollector extends DefaultEmailFeedbackCollector {

    public LocalNewsEmailFeedbackCollector(String... recipients) {
        super(recipients);
    }

    // Appends the current search location to the report text, when known
    @Override
    public String getBody(IApp app, IEnvironment environment, IDevice device) {
        String report_text = super.getBody(app, environment, device);
        // The null checks send the body unchanged when no Globals instance or no search location
        // exists. Example: latitude 45.1 and longitude 9.2 append the line "loc: 45.1,9.2".
        Globals globals = Globals.peekInstance();
        if ((globals!=null) && (globals.searchLocation!=null)) {
            report_text += "loc: "+ globals.searchLocation.getLatitude() +","+ globals.searchLocation.getLongitude() +"\n";
        }
        return report_text;
    }
}
