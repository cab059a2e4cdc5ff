/*
 * Sets up process-wide services at startup and keeps the application instance, its context and a
 * signed-in flag in static fields. onCreate fills these, starts crash reporting and the request
 * queue, styles snackbars, copies the saved request headers and creates the notification channel.
 * Other code reads the statics through Companion, whose instance and context getters throw until
 * onCreate has set them.
 */
package ai.alleno.covoid.utils;

import ai.alleno.covoid.R;
import app.prefs.UserPrefs;
import app.network.cache.RequestQueueManager;
import app.network.request.RequestHelper;
import app.ui.feedback.SnackbarHelper;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MyApplication extends Application {

    public static MyApplication instance;
    /**
     * Starts false and is set from the saved login state in onCreate; Companion.setEnabled can
     * change it later.
     */
    private static boolean enabled = false;
    public static Context appContext;
    /**
     * Shared accessor object for the static fields; the constructor taking a
     * DefaultConstructorMarker only forwards to the private one.
     */
    public static final AppCompanion Companion = new AppCompanion(null);

    static {
        // Runs once when the class loads, before any activity inflates layouts, so vector
        // drawables can be used from resources on older releases.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public static final void storeEnabled(boolean value) {
        enabled = value;
    }

    public static final Context peekAppContext() {
        return appContext;
    }

    public static final MyApplication peekInstance() {
        return instance;
    }

    public static final boolean peekEnabled() {
        return enabled;
    }

    public final void initRequestQueue() {//Method for request queue
        RequestHelper requestHelper = RequestHelper.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(requestHelper, "RequestHelper.getInstance()");
        // Copies the headers as they are when this runs; later changes in UserPrefs reach
        // RequestHelper only if it is called again.
        requestHelper.setHeaders(UserPrefs.Companion.getInstance().getHeaders());
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        try {
            // Installed in attachBaseContext so secondary dex files are loaded before onCreate
            // runs; a RuntimeException is printed and startup continues.
            MultiDex.install(this);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance and appContext are set first, so the rest of onCreate and any Companion getter
        // can use them.
        instance = this;
        if (instance == null) {
            Intrinsics.throwUninitializedPropertyAccessException("instance");
        }
        Context applicationContext = getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "instance.applicationContext");
        appContext = applicationContext;
        Fabric.with(this, new Crashlytics());
        RequestQueueManager.init(this);
        SnackbarHelper.getInstance().setBackgroundColor(R.color.colorBlack);
        SnackbarHelper.getInstance().setCoordinatorLayoutId(R.id.id_coordinator_layout);
        enabled = UserPrefs.Companion.getInstance().isLoggedIn();
        initRequestQueue();
        // Both notifiers post to this channel, which must exist from Android O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "com.zini.corona.channel.one", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public static final class AppCompanion {
        private AppCompanion() {
        }

        public AppCompanion(DefaultConstructorMarker marker) {
            this();
        }

        public final Context getAppContext() {
            Context context = MyApplication.peekAppContext();
            if (context != null) {
                return context;
            }
            // Reached only before onCreate has set the context; the throw null line is never
            // executed, because the call above always throws.
            Intrinsics.throwUninitializedPropertyAccessException("appContext");
            throw null;
        }

        public final void setEnabled(boolean enabled) {
            MyApplication.storeEnabled(enabled);
        }

        public final MyApplication getInstance() {
            MyApplication application = MyApplication.peekInstance();
            if (application != null) {
                return application;
            }
            Intrinsics.throwUninitializedPropertyAccessException("instance");
            throw null;
        }

        public final boolean isEnabled() {
            return MyApplication.peekEnabled();
        }
    }
}
