/*
 * Main screen with three tab buttons, each replacing the content area with a new instance of its
 * fragment. onCreate loads the shared data, sets the layout and starts on the query tab. Every
 * click builds a fresh fragment, so nothing a fragment held survives a tab switch.
 */
package cn.garvevex.android.main.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.garvevex.android.R;
import cn.garvevex.android.main.query.HttpHelper;

/**
 * Hosts the query, car manager and more fragments as three tabs.
 */
public class MainActivity extends FragmentActivity {

    private void showFragment(Fragment fragment) {
        // replace() removes whatever fragment was in layoutMainContent. commit() schedules the
        // change rather than running it at once.
        getSupportFragmentManager().beginTransaction().replace(R.id.layoutMainContent, fragment).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // QueryFragment needs the provinces, cities and current city before its view is made.
        HttpHelper.loadData(this);
        setContentView(R.layout.main_activity);
        showFragment(new QueryFragment());
        findViewById(R.id.buttonMainTabQuery).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showFragment(new QueryFragment());
            }
        });
        findViewById(R.id.buttonMainTabCarManager).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showFragment(new CarManagerFragment());
            }
        });
        findViewById(R.id.buttonMainTabMore).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showFragment(new MoreFragment());
            }
        });
    }
}
