/*
 * Hosts the app's toolbar and navigation drawer, shows the build's version name in the drawer
 * header, and ties the shared scan engine to the time the activity is in the foreground. The
 * drawer can be opened only on the main menu destination; on every other screen it is locked shut.
 * Each resume opens and then configures the engine through the provider singleton, and each pause
 * stops it.
 */
package com.cyvanor.scanenginetestapp;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.cyvanor.scanenginetestapp.utils.ScanEngineProvider;
import com.google.android.material.navigation.NavigationView;

public class MainActivity extends AppCompatActivity
{
    private static final String TAG = MainActivity.class.getSimpleName();

    private AppBarConfiguration mAppBarConfiguration;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);


        Log.i(TAG, "header count: " + navigationView.getHeaderCount());
        // Assumes the navigation view has at least one header containing R.id.textView; the count
        // logged above helps check that.
        TextView tv = navigationView.getHeaderView(0).findViewById(R.id.textView);
        tv.setText(BuildConfig.VERSION_NAME);


        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_main_menu)
                .setDrawerLayout(drawer)
                .build();
        // The same controller drives the action bar's title and up button as well as item
        // selection in the drawer.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);

        // Runs on every destination change, so the lock mode always follows the current screen.
        navController.addOnDestinationChangedListener((controller, destination, arguments) ->
        {
            if (destination.getId() ==  R.id.nav_main_menu)
            {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
            else
            {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, not just the first; open comes before configure, and the provider
        // was already initialized by the application class.
        ScanEngineProvider.getInstance().open();
        ScanEngineProvider.getInstance().configure();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Paired with the open in onResume, so the engine is stopped whenever the activity leaves
        // the foreground.
        ScanEngineProvider.getInstance().stop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // Falls back to the default up handling when the navigation controller has nothing to
        // navigate up to.
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated; returning true only lets the empty menu be shown.
        return true;
    }
}
