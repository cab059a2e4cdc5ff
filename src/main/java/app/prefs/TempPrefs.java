/*
 * Keeps app-level values in a private SharedPreferences file separate from UserPrefs: an app id, a
 * version number, a first-time flag, and an FCM token with its sent flag. A single instance is
 * built at class load from the application context and is reached through getInstance or the
 * Companion. Each setter writes its own key with apply, so the value can be read at once from
 * memory while the disk write happens later; clear empties the whole file.
 */
package app.prefs;

import ai.alleno.covoid.utils.MyApplication;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Objects;

public final class TempPrefs {
    
    public static final Companion Companion = new Companion();
    /**
     * Built when the class first loads, so MyApplication's context must already be set by then.
     */
    private static final TempPrefs instance = new TempPrefs(MyApplication.Companion.getAppContext());
    private final SharedPreferences prefs;
    
    private TempPrefs(Context context){
        
        prefs = context.getSharedPreferences("zini_covoid_storage_temp", Context.MODE_PRIVATE);
    }
    
    public static TempPrefs getInstance(){
        
        return instance;
    }
    
    public void clear(){
        
        prefs.edit().clear().apply();
    }
    
    public String getAppId(){
        
        // Returns the empty string, not null, when no app id has been stored.
        return Objects.requireNonNull(prefs.getString("shared_app_id", ""));
    }
    
    public int getVersion(){
        
        return prefs.getInt("shared_version", 0);
    }
    
    public void setVersion(int value){
        
        prefs.edit().putInt("shared_version", value).apply();
    }
    
    public boolean isFirstTime(){
        
        return prefs.getBoolean("shared_first_time", false);
    }
    
    public void setFirstTime(boolean value){
        
        prefs.edit().putBoolean("shared_first_time", value).apply();
    }
    
    public void setAppId(String value){
        
        prefs.edit().putString("shared_app_id", value).apply();
    }

    public String getFcmToken(){

        // Unlike getAppId, this returns null when no token has been stored.
        return prefs.getString("shared_fcm_token", null);
    }

    public void setFcmToken(String value){

        prefs.edit().putString("shared_fcm_token", value).apply();
    }

    public void setFcmSent(boolean value){

        prefs.edit().putBoolean("shared_fcm_sent", value).apply();
    }
    
    public static final class Companion {
        
        private Companion(){
        
        }
        
        /**
         * Returns the instance made at class load; nothing is created here.
         */
        public final synchronized TempPrefs getInstance(){
            
            return TempPrefs.getInstance();
        }
    }
}
