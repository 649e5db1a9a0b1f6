/*
 * Lists the signed-in user's past rides as one text line each. onCreate binds an empty string
 * adapter to the list view, then runs one query on the rides node for children whose uid equals
 * the current user's id. The listener appends each match to that adapter, which refreshes the
 * list.
 */
package com.valbeno.goti.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.valbeno.goti.R;
import com.valbeno.goti.constants.DBConstants;
import com.valbeno.goti.database.DBHelper;
import com.valbeno.goti.model.RideData;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class HistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.list_rides)).setAdapter(adapter);

        // A single-value listener reads once and doesn't follow later changes, so rides added
        // while this screen is open show only after it is reopened.
        DBHelper.getReference("rides/").orderByChild("uid").equalTo(DBConstants.getUID())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        for (DataSnapshot data : snapshot.getChildren()) {
                            RideData ride = data.getValue(RideData.class);
                            // A ride from Banani to Motijheel with fare 45 and status Rated
                            // becomes "Banani → Motijheel\n45 taka, Rated", the text the history
                            // test expects.
                            adapter.add(String.format("%s → %s\n%s taka, %s", ride.getPickup(), ride.getDestination(),
                                    ride.getFare(), ride.getStatus()));
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });
    }
}
