package ai.alleno.covoid.services.post;

import ai.alleno.covoid.R;
import ai.alleno.covoid.ui.activities.MainActivity;
import lib.base.kit.util.ui.device.SdkVersion;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.h_2;
import androidx.core.app.k_2;

public class NotificationHelper {

    public NotificationHelper() {
    }

    /**
     * Shows a fixed "High Risk Zone" alert. Tapping it opens MainActivity.
     */
    public void showNotification(Context context) {

        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent
        // instead of creating a new one.
        PendingIntent pi = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        h_2.d_2 b = new h_2.d_2(context, "com.zini.corona.channel.one");
        b.b((CharSequence) "High Risk Zone");

        int icon = R.mipmap.ic_launcher;
        b.a(BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher));

        b.a(false);
        b.c(true);
        b.g(1);
        b.a(1);
        b.c(1);
        b.e(0);

        h_2.e_2 bigStyleRevample = new h_2.e_2();
        bigStyleRevample.b("High Risk Zone");
        bigStyleRevample.c("High Risk Zone");
        bigStyleRevample.a("You are in a zone where a COVID-19 suspect and/or case was recently found. Stay cautious.");
        b.a(bigStyleRevample);
        b.a((CharSequence) "You are in a zone where a COVID-19 suspect and/or case was recently found. Stay cautious.");
        b.a(pi);
        // The logo drawable is used from Lollipop on; older versions fall back to the launcher
        // mipmap.
        b.f(SdkVersion.isLollipopOrAbove() ? R.drawable.image_logo : icon);
        String groupKey = "com.zini.corona.group.one";
        b.b(groupKey);
        Notification n = b.a();

        k_2 nm = k_2.a(context);
        // The constant 1 is passed on every call.
        nm.a(1, n);

    }
}
