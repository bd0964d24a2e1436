/*
 * Hosts the main screen: a toolbar with an options menu, a navigation drawer, a floating button
 * and one fragment container that shows the video list by default. The video list fragment is
 * created in onCreate through initVideoFragment and placed with replace, so it has no back stack
 * entry. The private, SD card and stream pages are added on top with a back stack entry, which
 * lets the back key and setFabVisible tell from the back stack count which page is showing.
 * updateMenu decides which toolbar actions are visible from the page position, the VIP flag pushed
 * by the badge listener and the lottery flag. Leaving the app goes through a popup, then
 * confirmExit and exitApp.
 */
package com.talrotra.videoplayer.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.creativestudio.blueplayer.R;
import com.rensara.smartsystem.AdListener;
import com.rensara.smartsystem.BadgeListener;
import com.rensara.smartsystem.SmartSystem;
import com.umeng.analytics.MobclickAgent;
import com.talrotra.videoplayer.fragment.PrivateFragment;
import com.talrotra.videoplayer.fragment.SdcardFragment;
import com.talrotra.videoplayer.fragment.StreamFragment;
import com.talrotra.videoplayer.fragment.VideoListFragment;
import com.talrotra.videoplayer.util.IntentHelper;
import com.talrotra.videoplayer.widget.DialogBuilder;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Fragment tags; showFragment maps them to toolbar titles, and the back key and options menu
     * find the SD card and private fragments by them.
     */
    private final String videoTag = "VIDEO";
    private final String privateTag = "PRIVATE";
    private final String streamTag = "STREAM";
    private final String sdcardTag = "SDCARD";
    /**
     * Page position last passed to updateMenu; 0 is the video list and 3 the private page. The
     * badge listener refreshes the menu only while this is 0.
     */
    private int currentPage = 0;
    /**
     * Set and cleared by the expand listener in onCreateOptionsMenu, so updateMenu knows when it
     * must collapse an open search on a page change.
     */
    private boolean searchExpanded = false;
    /**
     * Last showVipEntry value from the badge listener; updateMenu shows the gift action only when
     * this is true and the page has videos.
     */
    private boolean vipUnlocked = false;
    /**
     * Read by updateMenu to show or hide the lottery action; onCreate sets it to true.
     */
    private boolean lotteryEnabled = false;
    private Toolbar toolbar;
    /**
     * Saved in onCreateOptionsMenu; while it is null updateMenu only stores the position and
     * touches no items.
     */
    private Menu menu;
    private FloatingActionButton fab;
    private FragmentManager fragmentManager;
    private VideoListFragment videoFragment;
    private BadgeListener statusListener;
    /**
     * Overlay looked up after the video fragment is shown; confirmExit quits directly when it is
     * null, and the lottery action does nothing.
     */
    private View lotteryLayout;

    /**
     * With isNew the fragment is added over the current one and recorded on the back stack under
     * its tag, which is what lets the back key pop it; otherwise it replaces the container content
     * with no back stack entry. Any tag other than the private, stream and SD card tags gets the
     * main title. The commit is allowed even after the activity state has been saved, as happens
     * when this runs from ad dialog callbacks.
     */
    private void showFragment(Fragment fragment, String name, boolean isNew) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (isNew) {
            ft.add(R.id.fragment_container, fragment, name);
            ft.addToBackStack(name);
        } else {
            ft.replace(R.id.fragment_container, fragment, name);
        }

        if (name.equals(privateTag)) {
            toolbar.setTitle(R.string.nav_private);
        } else if (name.equals(streamTag)) {
            toolbar.setTitle(R.string.nav_stream);
        } else if (name.equals(sdcardTag)) {
            toolbar.setTitle(R.string.nav_sdcard);
        } else {
            toolbar.setTitle(R.string.main_title);
        }

        ft.commitAllowingStateLoss();
    }

    /**
     * The search view calls this on every text change, and with an empty string when it collapses.
     */
    private void search(String query) {
        if (videoFragment != null) {
            videoFragment.search(query);
        }
    }

    /**
     * An existing video fragment is reused rather than rebuilt. It is shown with replace, so it
     * forms the base of the container. The overlay lookup needs setContentView to have run first.
     */
    private void initVideoFragment() {
        if (videoFragment == null) {
            videoFragment = new VideoListFragment();
        }
        showFragment(videoFragment, videoTag, false);

        lotteryLayout = findViewById(R.id.lottery_layout);
    }

    /**
     * An ad dialog runs before quitting. A NO_RESOURCE result quits at once; any other result
     * shows the overlay with the exiting text and quits 1500 ms later. If the overlay reference is
     * null by the time the callback runs, nothing further happens.
     */
    private void confirmExit() {
        if (lotteryLayout != null) {
            AdDialog.show(MainActivity.this, true, new AdDialog.Callback() {
                @Override
                public void onResult(int result) {
                    if (result == AdDialog.NO_RESOURCE) {
                        exitApp();
                    } else if (lotteryLayout != null) {
                        ((TextView)lotteryLayout.findViewById(R.id.loading_text)).setText(R.string.exiting);
                        lotteryLayout.setVisibility(View.VISIBLE);
                        lotteryLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                exitApp();
                            }
                        }, 1500);
                    }
                }
            });
        } else {
            exitApp();
        }
    }

    /**
     * Finishes the activity and then ends the whole process instead of leaving it cached.
     */
    private void exitApp() {
        finish();
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Called when storage permission is granted and from the floating button's ad callback; it
     * asks the video fragment to load videos.
     */
    private void onStoragePermissionGranted() {
        if (videoFragment != null) {
            videoFragment.loadVideos();
        }
    }

    /**
     * Show dual space dialog
     */
    public void showDualSpaceDialog() {
        // GO dismisses the dialog and opens the market page for the package named below; CANCEL
        // only dismisses.
        DialogBuilder.Builder builder = new DialogBuilder.Builder(this);
        builder.setTitle("Dual Space (Parallel Account)");
        builder.setMessage("To be a user, you should download Dual Space , And run two Account At Same Time.");
        builder.setPositiveButton("GO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                IntentHelper.openMarket(MainActivity.this, "com.creativestudio.combinespace");
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Update menu item state
     */
    public void updateMenu(int position, boolean hasVideo) {
        // The position is stored even when the menu is not inflated yet, so the badge listener
        // always sees the current page.
        currentPage = position;

        // Collapsing fires the collapse listener, which clears searchExpanded and runs search with
        // an empty query.
        if (searchExpanded) {
            toolbar.collapseActionView();
        }

        if (menu != null) {
            if (lotteryEnabled) {
                menu.findItem(R.id.action_lottery).setVisible(true);
            } else {
                menu.findItem(R.id.action_lottery).setVisible(false);
            }

            // Every page-specific action starts hidden so nothing carries over from the previous
            // page; the cases below show again only what this page uses. With hasVideo false
            // everything except the lottery action stays hidden.
            menu.findItem(R.id.action_gift).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_delete).setVisible(false);
            menu.findItem(R.id.action_change_password).setVisible(false);
            menu.findItem(R.id.action_forget_password).setVisible(false);

            if (hasVideo) {
                // Positions 1 and 2 return early and skip the gift check below. Example:
                // updateMenu(1, true) leaves only the lottery action, if enabled, and the search
                // action visible.
                switch (position) {
                    case 1:
                        menu.findItem(R.id.action_search).setVisible(true);
                        return;
                    case 2:
                        menu.findItem(R.id.action_delete).setVisible(true);
                        return;
                    case 3://PRIVATE
                        menu.findItem(R.id.action_change_password).setVisible(true);
                        menu.findItem(R.id.action_forget_password).setVisible(true);
                        break;
                    default:
                        break;
                }

                // Reached for position 0, 3 and any other value. Example: updateMenu(3, true) with
                // vipUnlocked true shows the lottery action if enabled, both password actions and
                // the gift action.
                if (vipUnlocked) {
                    menu.findItem(R.id.action_gift).setVisible(true);
                }
            }
        }
    }

    /**
     * Set fab visible
     */
    public void setFabVisible(boolean visible) {
        // Showing needs the button to be hidden, the video fragment not busy and nothing on the
        // back stack, so the button stays hidden over the private, SD card and stream pages.
        // Nothing happens before the video fragment exists.
        if (videoFragment != null) {
            if (visible) {
                if (!fab.isShown() && !videoFragment.isBusy() && fragmentManager.getBackStackEntryCount() == 0) {
                    fab.show();
                }
            } else {
                if (fab.isShown()) {
                    fab.hide();
                }
            }
        }
    }

    public void resetVideoList() {
        if (videoFragment != null) {
            videoFragment.reset();
        }
    }

    /**
     * onResume calls this each time the activity returns to the front.
     */
    public void refreshVideoList() {
        if (videoFragment != null) {
            videoFragment.refresh();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Starts hidden; setFabVisible shows it once the video list allows it.
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whatever the ad dialog result, the callback reloads the video list.
                AdDialog.show(MainActivity.this, new AdDialog.Callback() {
                    @Override
                    public void onResult(int result) {
                        onStoragePermissionGranted();
                    }
                });
            }
        });

        lotteryEnabled = true;

        // Drawer
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Must follow setContentView and the toolbar setup, because showFragment sets the toolbar
        // title and initVideoFragment looks up the overlay.
        initVideoFragment();

        // Assigned after the video fragment is shown; setFabVisible, the back key and the
        // navigation handlers read this field.
        fragmentManager = getSupportFragmentManager();

        // Loads the promotion config; the badge listener then shows the gift item.
        SmartSystem.getInstance().init(this);

        // Request code 100 is matched in onRequestPermissionsResult; if permission is already
        // held, nothing is requested.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is stored before inflating so updateMenu can reach its items, and updateMenu(0,
        // true) then sets the video list's starting actions.
        this.menu = menu;

        getMenuInflater().inflate(R.menu.main, menu);
        updateMenu(0, true);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (searchView != null) {
            // Filtering runs on every keystroke; both callbacks return false, so the search view
            // keeps its default handling on submit.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    search(newText);
                    return false;
                }
            });

            // Returning true lets both expand and collapse go ahead; collapsing also clears the
            // filter with an empty query.
            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    searchExpanded = true;
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    searchExpanded = false;
                    search("");
                    return true;
                }
            });
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is resolved in order: close the drawer if it is open; with an empty back stack, let
        // the video fragment consume it; with one stacked page, let the SD card fragment consume
        // it or else pop back to the video list. Anything not handled that way reaches the popup.
        // Back is always reported handled, so the default finish never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    if (videoFragment != null && videoFragment.handleBack()) {
                        return true;
                    }
                } else if (fragmentManager.getBackStackEntryCount() == 1) {
                    if (fragmentManager.findFragmentByTag(sdcardTag) != null &&
                            ((SdcardFragment)fragmentManager.findFragmentByTag(sdcardTag)).handleBack()) {
                        return true;
                    } else {
                        // Popping returns to the video list, so the title, button and menu are
                        // reset to page 0.
                        fragmentManager.popBackStack();
                        toolbar.setTitle(R.string.main_title);

                        fab.setVisibility(View.VISIBLE);
                        updateMenu(0, true);

                        return true;
                    }
                }

                // Both close listeners lead to confirmExit.
                SmartSystem.getInstance().showPopup(this, true, new AdListener() {
                    @Override
                    public void onAdClosed(Dialog dialog) {
                        confirmExit();
                    }
                }, new AdListener() {
                    @Override
                    public void onAdClosed(Dialog dialog) {
                        confirmExit();
                    }
                }, null);
            }

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_video) {// Home
            // For the four page items, any stacked page is popped first, and the ad dialog
            // callback then shows the chosen page whatever the result.
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
            AdDialog.show(this, new AdDialog.Callback() {
                @Override
                public void onResult(int result) {
                    fab.setVisibility(View.VISIBLE);
                    toolbar.setTitle(R.string.main_title);
                    updateMenu(0, true);
                }
            });
        } else if (id == R.id.nav_private) {// Private
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
            AdDialog.show(this, new AdDialog.Callback() {
                @Override
                public void onResult(int result) {
                    showFragment(new PrivateFragment(), privateTag, true);

                    fab.setVisibility(View.GONE);
                    // Position 3 is what makes updateMenu show the password actions for this page.
                    updateMenu(3, true);
                }
            });
        } else if (id == R.id.nav_sdcard) {// SDCard
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
            AdDialog.show(this, new AdDialog.Callback() {
                @Override
                public void onResult(int result) {
                    showFragment(new SdcardFragment(), sdcardTag, true);

                    fab.setVisibility(View.GONE);
                    // The SD card and stream pages use position 0, so they get the same actions as
                    // the video list.
                    updateMenu(0, true);
                }
            });
        } else if (id == R.id.nav_stream) {// Network Streams
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
            AdDialog.show(this, new AdDialog.Callback() {
                @Override
                public void onResult(int result) {
                    showFragment(new StreamFragment(), streamTag, true);

                    fab.setVisibility(View.GONE);
                    updateMenu(0, true);
                }
            });
        } else if (id == R.id.nav_share) {
            IntentHelper.shareApp(this);
        } else if (id == R.id.nav_vip) {
            showDualSpaceDialog();
        }

        // The drawer closes for every item, including share and the VIP dialog.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_lottery) {
            // The overlay stays up for 3000 ms, then is hidden and an ad dialog runs; a
            // NO_RESOURCE result posts a short toast on the UI thread.
            if (lotteryLayout != null) {
                lotteryLayout.setVisibility(View.VISIBLE);
                lotteryLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again after the delay, in case the reference was cleared
                        // meanwhile.
                        if (lotteryLayout == null) {
                            return;
                        }

                        lotteryLayout.setVisibility(View.GONE);
                        AdDialog.show(MainActivity.this, true, new AdDialog.Callback() {
                            @Override
                            public void onResult(int result) {
                                if (result == AdDialog.NO_RESOURCE) {
                                    runOnUiThread(new Runnable(){
                                        @Override
                                        public void run() {
                                            Toast.makeText(MainActivity.this, "No Resource, try later.",  Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        });
                    }
                }, 3000);
            }
        } else if (id == R.id.action_gift) {
            SmartSystem.getInstance().startService(this);
        } else if (id == R.id.action_change_password) {
            // Changing the password works only while the private fragment can be found by its tag.
            if (fragmentManager.findFragmentByTag(privateTag) != null) {
                ((PrivateFragment)fragmentManager.findFragmentByTag(privateTag)).changePassword();
            }
        } else if (id == R.id.action_delete) {
            if (videoFragment != null) {
                videoFragment.deleteSelected();
            }
        } else if (id == R.id.action_forget_password) {
            Snackbar.make(fab, R.string.reinstall_to_reset, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }

        // Every item also falls through to the default handling, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Calls release on the SmartSystem instance and pauses analytics; onResume registers the
        // badge callback again each time.
        SmartSystem.getInstance().release();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 100:
                // Only the first result is checked; a null or empty result array counts as denied
                // and shows a toast.
                if ((grantResults != null && grantResults.length > 0)
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onStoragePermissionGranted();
                } else {
                    Toast.makeText(this, "Read SdCard Denied", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Init statusListener just when this method is called first time.
        if (statusListener == null) {
            // The listener is created once and reused, but addCallback runs on every resume.
            statusListener = new BadgeListener() {
                @Override
                public void onBadgeUpdated(boolean showVipEntry, int lotteryLeft) {
                    vipUnlocked = showVipEntry;
                    // vipUnlocked is passed as hasVideo, so showVipEntry false gives updateMenu(0,
                    // false), which leaves only the lottery action.
                    if (currentPage == 0) {
                        updateMenu(currentPage, vipUnlocked);
                    }
                }
            };
        }

        SmartSystem.getInstance().addCallback(statusListener);
        MobclickAgent.onResume(this);

        // The list refreshes on every resume, including the first start.
        refreshVideoList();
    }
}
