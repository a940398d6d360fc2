package it.lannorio.localnews.utils;

import it.lannorio.localnews.Globals;

import unnamed.se;
import unnamed.sq;
import unnamed.xq;
import unnamed.yq;

public class LocalNewsEmailFeedbackCollector extends se {

    public LocalNewsEmailFeedbackCollector(String... recipients) {
        super(recipients);
    }

    // Appends the current search location to the report text, when known
    @Override
    public String b(sq context, yq report, xq configuration) {
        String report_text = super.b(context, report, configuration);
        Globals globals = Globals.peekInstance();
        // The location line is added only when both a Globals instance and a search location
        // exist. Otherwise the superclass report is returned unchanged.
        if ((globals!=null) && (globals.searchLocation!=null)) {
            report_text += "loc: "+ globals.searchLocation.getLatitude() +","+ globals.searchLocation.getLongitude() +"\n";
        }
        return report_text;
    }
}
