/*
 * Forwards a trip action to MainActivity by copying the action, nonce and request extras into a
 * new intent, then closes itself without showing anything.
 */
package mx.garmevel.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class TripActionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent source = getIntent();
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and delivers this intent to it
        // instead of stacking a new copy; an extra missing from the source is copied as null.
        Intent main = new Intent(this, MainActivity.class)
            .addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            .putExtra(
                IvabNavigationPlugin.TRIP_ACTION_EXTRA,
                source.getStringExtra(IvabNavigationPlugin.TRIP_ACTION_EXTRA)
            )
            .putExtra(
                IvabNavigationPlugin.TRIP_NONCE_EXTRA,
                source.getStringExtra(IvabNavigationPlugin.TRIP_NONCE_EXTRA)
            )
            .putExtra(
                IvabNavigationPlugin.TRIP_REQUEST_EXTRA,
                source.getStringExtra(IvabNavigationPlugin.TRIP_REQUEST_EXTRA)
            );
        startActivity(main);
        finish();
    }
}
