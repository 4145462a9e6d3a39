package tv.pandora.kmpvr.database;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Calendar;

/**
 * The app keeps its shared lists ("server/<language>", "report") under a node named after the
 * current year.
 */
public class DatabaseRoot {

    public static DatabaseReference getYearRef() {
        // The year comes from the device clock and default time zone. Near New Year, two devices
        // can use different nodes.
        return FirebaseDatabase.getInstance().getReference(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
    }
}
