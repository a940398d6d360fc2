/*
 * Shows license and terms entries for the app's libraries in a vertical RecyclerView. The list is
 * built in display order: the Android SDK terms first, then the entries MobileServices adds for
 * its services, then the support library, then projects that LicenseAdapter resolves from an
 * owner/repository path on GitHub. LicenseAdapter renders every entry.
 */
package it.lannorio.localnews.Activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.lannorio.localnews.MobileServices;
import it.lannorio.localnews.R;

import java.util.ArrayList;
import java.util.List;

import net.yslibrary.licenseadapter.LicenseAdapter;
import net.yslibrary.licenseadapter.LicenseEntry;
import net.yslibrary.licenseadapter.Licenses;

public class LicensesActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licenses);

        List<LicenseEntry> licenses = new ArrayList<>();
        licenses.add(Licenses.noContent("Android SDK", "Google Inc.", "https://developer.android.com/sdk/terms.html"));
        // Appends the two service entries here, so they appear between the SDK and the support
        // library.
        MobileServices.addLicenseEntries(licenses);
        licenses.add(Licenses.noContent("Android Support Library", "Google Inc.", "https://developer.android.com/sdk/terms.html"));
        licenses.add(Licenses.fromGitHub("firebase/firebase-jobdispatcher-android"));
        licenses.add(Licenses.fromGitHub("google/gson"));
        licenses.add(Licenses.fromGitHub("square/okhttp3"));
        licenses.add(Licenses.fromGitHub("realm/realm-java"));
        licenses.add(Licenses.fromGitHub("ocpsoft/prettytime"));
        licenses.add(Licenses.fromGitHub("square/picasso"));
        licenses.add(Licenses.fromGitHub("chrisjenx/Calligraphy"));
        licenses.add(Licenses.fromGitHub("yshrsmz/LicenseAdapter"));
        licenses.add(Licenses.fromGitHub("stkent/amplify"));

        LicenseAdapter adapter = new LicenseAdapter(licenses);

        RecyclerView rvList = (RecyclerView) findViewById(R.id.rvlist);
        // A vertical, non-reversed list.
        rvList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rvList.setAdapter(adapter);
    }
}
