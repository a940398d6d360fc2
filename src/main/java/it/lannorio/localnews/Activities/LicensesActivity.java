package it.lannorio.localnews.Activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.lannorio.localnews.MobileServices;
import it.lannorio.localnews.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.cw;
import unnamed.ew;
import unnamed.wv;

/**
 * Shows third-party licenses in a vertical list, in the order they are added.
 */
public class LicensesActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licenses);

        List<wv> licenses = new ArrayList<>();
        licenses.add(ew.c("Android SDK", "Google Inc.", "https://developer.android.com/sdk/terms.html"));
        // Inserted after the Android SDK entry and before the support library, so the service
        // entries appear there.
        MobileServices.addLicenseEntries(licenses);
        licenses.add(ew.c("Android Support Library", "Google Inc.", "https://developer.android.com/sdk/terms.html"));
        // From here on, entries are given as single owner/name strings instead of name, holder and
        // terms link.
        licenses.add(ew.b("firebase/firebase-jobdispatcher-android"));
        licenses.add(ew.b("google/gson"));
        licenses.add(ew.b("square/okhttp3"));
        licenses.add(ew.b("realm/realm-java"));
        licenses.add(ew.b("ocpsoft/prettytime"));
        licenses.add(ew.b("square/picasso"));
        licenses.add(ew.b("chrisjenx/Calligraphy"));
        licenses.add(ew.b("yshrsmz/LicenseAdapter"));
        licenses.add(ew.b("stkent/amplify"));

        cw adapter = new cw(licenses);

        RecyclerView rvList = (RecyclerView) findViewById(R.id.rvlist);
        rvList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rvList.setAdapter(adapter);
    }
}
