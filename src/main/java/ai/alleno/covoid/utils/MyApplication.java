package ai.alleno.covoid.utils;

import ai.alleno.covoid.R;
import app.prefs.UserPrefs;
import app.network.cache.RequestQueueManager;
import support.kit.net.volley.VolleyNeeds;
import support.kit.ui.message.MessageHelper;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;

import i.m.b.c_2;

/**
 * Holds process-wide state: the application instance, its context and the enabled flag.
 */
public final class MyApplication extends Application {

    public static MyApplication instance;
    /**
     * Set from the login state in onCreate and changed through Companion.setEnabled.
     */
    private static boolean enabled = false;
    public static Context appContext;
    public static final AppCompanion Companion = new AppCompanion(null);

    static {
        androidx.appcompat.app.f_2.a(true);
    }

    public static final void storeEnabled(boolean z) {
        enabled = z;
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

    /**
     * Headers are taken from UserPrefs at the moment of the call; later changes are not picked up
     * unless it runs again.
     */
    public final void initRequestQueue() {//Method for request queue
        VolleyNeeds instance2 = VolleyNeeds.get();
        c_2.a((Object) instance2, "VolleyNeeds.get()");
        instance2.setHeaders(UserPrefs.Companion.getInstance().getHeaders());
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // A RuntimeException here is only logged, and startup continues.
        try {
            d.m.a.d(this);
        } catch (RuntimeException e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that Companion.getInstance works for everything initialised below.
        instance = this;
        if (instance == null) {
            c_2.c("instance");
        }
        Context applicationContext = getApplicationContext();
        c_2.a((Object) applicationContext, "instance.applicationContext");
        // Companion.getAppContext fails until this assignment has run.
        appContext = applicationContext;
        g.a.a.a.c_2.a(this, new Crashlytics());
        RequestQueueManager.init(this);
        MessageHelper.getInstance().setBackgroundColor(R.color.colorBlack);
        MessageHelper.getInstance().setCoordinatorLayoutId(R.id.id_coordinator_layout);
        // Must be read before initRequestQueue, which also reads from UserPrefs.
        enabled = UserPrefs.Companion.getInstance().isLoggedIn();
        initRequestQueue();
    }

    public static final class AppCompanion {
        private AppCompanion() {
        }

        /**
         * The parameter is ignored; the constructor only delegates to the private one.
         */
        public AppCompanion(i.m.b.a marker) {
            this();
        }

        /**
         * Never returns null; called before onCreate it fails instead of returning.
         */
        public final Context getAppContext() {
            Context context = MyApplication.peekAppContext();
            if (context != null) {
                return context;
            }
            c_2.c("appContext");
            throw null;
        }

        public final void setEnabled(boolean z) {
            MyApplication.storeEnabled(z);
        }

        /**
         * Never returns null; called before onCreate it fails instead of returning.
         */
        public final MyApplication getInstance() {
            MyApplication application = MyApplication.peekInstance();
            if (application != null) {
                return application;
            }
            c_2.c("instance");
            throw null;
        }

        public final boolean isEnabled() {
            return MyApplication.peekEnabled();
        }
    }
}
