/*
 * Shows a screen of eight statistic rows and opens an EventGraph for the row that is tapped.
 * onCreate takes a DriveStatistics array from the "driveStats" extra or loads one through
 * DBManager, then setStatisticsListeners binds one shared click listener to every row. A click
 * passes the row's tag as "name", an event-type constant for some tags, and the same statistics
 * array on to EventGraph.
 */
package com.brimedex.medisplay.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.brimedex.engine.Constants;
import com.brimedex.engine.DriveStatistics;
import com.brimedex.medisplay.R;
import com.brimedex.medisplay.utils.DBManager;

/**
 * Shows a menu for selecting various types of statistics.
 *
 * Every selection opens a specific graph.
 */
public class Statistics extends Activity {
    private boolean isEdit;

    /**
     * Row view ids, in the same order as rows; setStatisticsListeners pairs the two arrays by
     * index, so they must keep the same length and order.
     */
    private static final int itemsId[] =
            {R.id.fcw_row , R.id.ldw_row, R.id.sli_row, R.id.hmw_row,
            R.id.drive_duration_row, R.id.speed_row ,R.id.pcw_row ,R.id.distance_row
    };
    private RelativeLayout fcwRow,ldwRow,sliRow,hmwRow ,driveDurationRow,speedRow,pcwRow , driveDistRow;
    private final android.widget.RelativeLayout rows[] = {
            fcwRow,ldwRow,sliRow,hmwRow ,driveDurationRow,speedRow,pcwRow , driveDistRow
    };

    private DriveStatistics[] totalDriveStats=null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drive_stats);
        isEdit = false;

         Bundle data = getIntent().getExtras();
        if (data != null) {
            totalDriveStats = (DriveStatistics[]) data.get("driveStats");
        }
        // With no "driveStats" extra, or no extras at all, the last day's statistics up to now
        // are loaded.
        if(totalDriveStats ==null){
            DBManager db = new DBManager(this);
            totalDriveStats = db.getStatistics(Constants.DAY, System.currentTimeMillis(),false);
        }

        setStatisticsListeners();
    }
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
                // Clicks open a graph only while isEdit is false; onCreate sets it false and
                // nothing here changes it. The row's tag names the graph, so every row in the
                // layout needs a tag.
                if(!isEdit){
                    startGraphScreen(v.getTag().toString());
                }
        }
    };
    private void startGraphScreen(String value){
        Intent showEventGraph = new Intent(Statistics.this, EventGraph.class);
        showEventGraph.putExtra("name", value);

        // Tags are matched ignoring case, and only these five get a "type" extra, so the duration,
        // speed and distance rows send just the name and the stats.
        if(value.equalsIgnoreCase("ldw")){
            showEventGraph.putExtra("type", Constants.LDW_EVT);
        }else if(value.equalsIgnoreCase("fcw")){
            showEventGraph.putExtra("type", Constants.FCW_EVT);
        }
        else if(value.equalsIgnoreCase("hmw")){
            showEventGraph.putExtra("type", Constants.HMW_EVT);
        }
        else if(value.equalsIgnoreCase("pcw")){
            showEventGraph.putExtra("type", Constants.PCW_EVT);
        }
        else if(value.equalsIgnoreCase("sli")){
            showEventGraph.putExtra("type", Constants.SLI_EVT);
        }
        // The stats this screen shows, loaded in onCreate or passed in.
        showEventGraph.putExtra("driveStats", totalDriveStats);
        startActivity(showEventGraph);
    }
    private void  setStatisticsListeners(){
        for (int i=0;i<itemsId.length;i++){
            // The rows array is filled here from the layout, so it holds the row views only after
            // this loop has run.
            rows[i]=(RelativeLayout) findViewById(itemsId[i]);
            rows[i].setOnClickListener(itemClickListener);
        }

    }

}
