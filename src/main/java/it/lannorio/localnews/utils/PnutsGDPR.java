package it.lannorio.localnews.utils;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.michaelflisar.gdprdialog.GDPRSetup;
import com.michaelflisar.gdprdialog.a;
import com.michaelflisar.gdprdialog.c;
import com.michaelflisar.gdprdialog.d;

import it.lannorio.localnews.MobileServices;
import it.lannorio.localnews.R;

public class PnutsGDPR {
    public static PnutsGDPR instance;

    public final GDPRSetup gdprSetup;

    /**
     * The builder chain and the publisher id are both applied to the same setup object before it
     * is stored.
     */
    public PnutsGDPR(Context context) {
        gdprSetup = MobileServices.createGdprSetup(context);
        gdprSetup
                .I(context.getString(R.string.privacyURL))
                .A(false)
                .C(d.e)
                .D(3000, 3000)
                .B(false)
                .G(true)
                .E(R.style.ThemeOverlay_MaterialComponents_Dialog_Alert)
                .F(false)
                .J(true)
                .K(true)
        ;
        MobileServices.setPublisherId(gdprSetup);
    }

    /**
     * The first caller's context builds the single instance. Contexts passed in later calls are
     * ignored.
     */
    public static PnutsGDPR getInstance(Context ctx) {
        if (instance == null) {
            instance=new PnutsGDPR(ctx);
        }
        return instance;
    }

    public <T extends AppCompatActivity & a.c> void showConsentDialog(T activity) {
        a.e().b(activity, gdprSetup);
    }

    public void showConsentDialogWithCallback(AppCompatActivity activity, c resultHandler) {
        a.e().j(activity, gdprSetup, resultHandler);
    }

}
