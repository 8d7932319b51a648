/*
 * Base activity that gives its subclasses a navigation drawer with three entries, for rent, sale
 * and about, and ties the drawer to the action bar home button. A subclass must call
 * initSlidingMenu after setting a layout that contains drawer_layout and list_slidermenu.
 * mDrawerToggle stays null until then, and onPostCreate, onConfigurationChanged and
 * onMenuItemSelected all use it, so the call belongs in onCreate. Tapping an entry for another
 * activity starts that activity, records its class name in the default shared preferences and
 * finishes the current one. Tapping the entry for the current activity only closes the drawer.
 */
package by.talvitia.ineedaflat.slidingmenu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.legacy.app.ActionBarDrawerToggle;

import by.talvitia.ineedaflat.AboutActivity;
import by.talvitia.ineedaflat.R;
import by.talvitia.ineedaflat.v2.rent.RentFlatsActivity;
import by.talvitia.ineedaflat.v2.sale.SaleFlatsActivity;

/**
 * @notes: Use this as a Base activity in order to provide sliding menu functionality 
 */
public class SlidingActivity extends FragmentActivity {
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	
	public void initSlidingMenu() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
		
        // Both titles start as the activity title. The drawer callbacks switch between them, so
        // with these values the action bar title stays the same when the drawer opens or closes.
        mTitle = mDrawerTitle = getTitle();
        
		// The order of the add calls sets list positions 0, 1 and 2, and the click listener maps a
		// position back to its item through adapter.getItem(position).
		SlidingMenuAdapter adapter = new SlidingMenuAdapter(this);
		adapter.add(new SlidingMenuItem(getResources().getString(R.string.slidingMenu_rent),
				R.drawable.content_paste, RentFlatsActivity.class));
		adapter.add(new SlidingMenuItem(getResources().getText(R.string.slidingMenu_sell),
				R.drawable.content_paste, SaleFlatsActivity.class));
		adapter.add(new SlidingMenuItem(getResources().getString(R.string.slidingMenu_about),
				R.drawable.action_help, AboutActivity.class));
		mDrawerList.setAdapter(adapter);
		
		mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SlidingMenuItem item = adapter.getItem(position);
				// This compares exact runtime classes. Inside RentFlatsActivity, tapping position
				// 0 only closes the drawer, while tapping position 2 opens AboutActivity. A
				// subclass of a listed activity never matches its entry.
				if (SlidingActivity.this.getClass() != item.activity) { //User hasn't clicked on the already selected item
					Intent intent = new Intent(SlidingActivity.this, item.activity); 
					startActivity(intent);
					
			        // The stored value is the fully qualified class name from getName(). commit
			        // writes it synchronously, before finish runs.
			        SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(SlidingActivity.this);
			        SharedPreferences.Editor editor = customSharedPreference.edit();
			        editor.putString("lastOpenedActivity", item.activity.getName());
			        editor.commit();

			        // The current activity is removed, so pressing back does not return to it.
			        finish();
				} else { //User has re-clicked on the current item. Let's just close drawer menu and that's it
					mDrawerLayout.closeDrawers();
				}
			}
		});
		
		//Integrating sliding menu with a home button
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
                R.string.app_title,     /* "open drawer" description */
                R.string.app_title     /* "close drawer" description */
                ) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                getActionBar().setTitle(mTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                getActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        // Registering the toggle as the drawer listener makes its onDrawerOpened and
        // onDrawerClosed overrides run and keeps the drawer icon in step with the drawer.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        
		// This enables the home affordance, and onMenuItemSelected routes its presses to the
		// toggle.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
    /**
     * The toggle consumes presses on the app icon to open or close the drawer; every other item
     * goes to the superclass handler.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
          }
        return super.onMenuItemSelected(featureId, item);
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
}
