/*
 * Reads and writes three small settings in one private preferences file: a km value kept as text,
 * the last group as JSON and whether onboarding is done. Each method opens the file through the
 * stored Context, and the setters use apply(), which updates the in-memory values at once and
 * writes to disk in the background.
 */
package privatro.mileagetracker;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

class SharedPreferenceManager {

    private Context context;

    SharedPreferenceManager(Context context){
        this.context = context;
    }

    String getStartKm() {
        SharedPreferences sp = this.context.getSharedPreferences("examplemileagetracker", Context.MODE_PRIVATE);
        // Returns null when nothing has been stored yet.
        return sp.getString("lastKm", null);
    }

    void setStartKm(String km) {
        SharedPreferences sp = context.getSharedPreferences("examplemileagetracker", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("lastKm", km);
        editor.apply();
    }

    GroupDataSet getLastGroup() {
        SharedPreferences sp = this.context.getSharedPreferences("examplemileagetracker", Context.MODE_PRIVATE);
        String json = sp.getString("lastGroupSet", "");
        Gson gson = new Gson();
        // The group is read back with the same class that setLastGroup wrote, so its fields must
        // be ones Gson can convert both ways.
        return gson.fromJson(json, GroupDataSet.class);
    }

    void setLastGroup(GroupDataSet group) {
        SharedPreferences sp = this.context.getSharedPreferences("examplemileagetracker", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Gson gson = new Gson();
        // Gson writes the group's fields as one JSON string, which getLastGroup reads back.
        String json = gson.toJson(group);
        editor.putString("lastGroupSet", json);
        editor.apply();
    }

    boolean getOnboardingComplete() {
        SharedPreferences sp = this.context.getSharedPreferences("examplemileagetracker", Context.MODE_PRIVATE);
        // Defaults to false, so a fresh install counts as not onboarded.
        return sp.getBoolean("onboarded", false);
    }

    void setOnboardingComplete(boolean comp) {
        SharedPreferences sp = this.context.getSharedPreferences("examplemileagetracker", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("onboarded", comp);
        editor.apply();
    }
}
