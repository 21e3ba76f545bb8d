/*
 * Hosts a navigation drawer and swaps content fragments in response to drawer selections.
 * loadProcedureListAdapter rebuilds the drawer from the current user and premise's form summaries,
 * their outstanding messages and a fixed set of utility entries. It runs again on each start, on
 * header taps, and every ten seconds while the drawer is open. Each start launches the application
 * service and the auto-uploader, and each stop winds them down; the probe service is stopped only
 * after a minute, unless a new start cancels that stop through the shared instanceUUID token.
 * Setup beyond the layout waits for coarse location permission; then the probe interface is
 * fetched, the drawer is loaded and the user entry is selected.
 */
package ca.raltenix.worksheets.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;
import androidx.legacy.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.dto.BatteryState;
import ca.raltenix.worksheets.dto.FormSummaryFull;
import ca.raltenix.worksheets.dto.OutstandingSummary;
import ca.raltenix.worksheets.enums.DrawerDisplayModeEnum;
import ca.raltenix.worksheets.enums.DrawerItemLocationEnum;
import ca.raltenix.worksheets.enums.DrawerItemTypeEnum;
import ca.raltenix.worksheets.enums.FormScheduleStateEnum;
import ca.raltenix.worksheets.enums.FormTypeEnum;
import ca.raltenix.worksheets.enums.SyncType;
import ca.raltenix.worksheets.listview.DrawerListAdapter;
import ca.raltenix.worksheets.listview.HeaderDrawerListItem;
import ca.raltenix.worksheets.listview.SyncDrawerListItem;
import ca.raltenix.worksheets.listview.UserDrawerListItem;
import ca.raltenix.worksheets.service.ApplicationService;
import ca.raltenix.worksheets.service.FormService;
import ca.raltenix.worksheets.service.OutstandingMessageService;
import ca.raltenix.worksheets.service.ProcedureLogService;
import ca.raltenix.worksheets.service.SynchronizePortalService;
import ca.raltenix.worksheets.service.impl.ApplicationServiceImpl;
import ca.raltenix.worksheets.service.impl.FormServiceImpl;
import ca.raltenix.worksheets.service.impl.OutstandingMessageServiceImpl;
import ca.raltenix.worksheets.service.impl.ProcedureLogServiceImpl;
import ca.raltenix.worksheets.service.impl.SynchronizePortalServiceImpl;
import ca.raltenix.worksheets.support.DrawerListItem;
import ca.raltenix.worksheets.support.DrawerListItemContainer;
import ca.raltenix.worksheets.support.ProbeInterface;
import ca.raltenix.worksheets.support.ProbeTypeUtils;
import ca.raltenix.worksheets.support.URLPortalHelper;
import ca.raltenix.worksheets.util.Constants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

@SuppressLint("InflateParams")
public class MainActivity extends Activity {
	private static final String LOG = "MainActivity";
	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	
	private CharSequence mTitle;
	
	/**
	 * Stays null until coarse location permission is granted, so every use below checks it or runs
	 * only after that grant.
	 */
	private ProbeInterface probeInterface;
	private View leftDrawer;

	/**
	 * Handlers built with the no-argument constructor post to the looper of the thread that
	 * creates the activity, so the delayed stop and the drawer refresher run there.
	 */
	private Handler serviceStopHandler = new Handler();
	
	private PopupWindow pop;

	/**
	 * Token shared across all instances: stop(false) stores a fresh value and onStart nulls it, so
	 * a delayed stop fires only if nothing has touched the token since it was scheduled.
	 */
	private static UUID instanceUUID = null;

	private static final int SERVICE_TIMEOUT_MS = 60000;
	private static final int DRAWER_REFRESH_TIMEOUT_MS = 10000;

	private Handler autoRefreshDrawerHandler = new Handler();

	private ApplicationService applicationService = ApplicationServiceImpl.INSTANCE;
	private SynchronizePortalService synchronizePortalService = SynchronizePortalServiceImpl.INSTANCE;
	private ProcedureLogService procedureLogService = ProcedureLogServiceImpl.INSTANCE;
	private OutstandingMessageService outstandingMessageService = OutstandingMessageServiceImpl.INSTANCE;
	
	/**
	 * Set by toggleSettingsMenu; combined with the drawer state in onPrepareOptionsMenu to decide
	 * whether the settings action shows.
	 */
	private boolean settingsVisible = true;

	/**
	 * Constant representing the request code for synchronization
	 */
	public static final int REQUEST_SYNC = 0;
	/**
	 * Constant representing request code for bluetooth service.
	 */
	public static final int REQUEST_TURN_ON_BT = 1;
	/**
	 * Shares the value 1 with REQUEST_TURN_ON_BT without clashing, because one arrives in
	 * onRequestPermissionsResult and the other in onActivityResult.
	 */
	public static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
	public static final int CAMERA_PERMISSION_REQUEST_CODE = 2;

	/**
	 * Static copy of the application context set in onCreate; getContext returns null until the
	 * first onCreate has run.
	 */
	private static Context applicationContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setLogo(R.drawable.no_drawer_icon);
		super.onCreate(savedInstanceState);
		applicationContext = getApplicationContext();

		setContentView(R.layout.navigation_layout);
		
        mTitle = "Food Safety";
        
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.drawer_list);
        leftDrawer = findViewById(R.id.left_drawer);

        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.no_drawer_icon, R.string.drawer_open, R.string.drawer_close) {
			
			@Override
			public void onDrawerClosed(View view) {
			}
			
			@Override
			public void onDrawerOpened(View drawerView) {
			}

			// Redrawing the options menu on every drawer state change lets onPrepareOptionsMenu
			// hide settings while the drawer is open and refresh the probe battery icon.
			@Override
			public void onDrawerStateChanged(int state) {
				super.onDrawerStateChanged(state);
	    	    invalidateOptionsMenu();    
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		
		TextView privacyPolicy = (TextView) findViewById(R.id.privacyPolicy);
		privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());

		// Without coarse location the probe setup and drawer loading are deferred to
		// onRequestPermissionsResult, which repeats the same three steps once the grant arrives.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			Log.i(LOG, "Ask for location permissions");
			askForLocationPermissions();
		} else {

			// Order matters: the drawer adapter must exist before init, because launchUserSelector
			// walks the adapter's items.
			probeInterface = ProbeTypeUtils.getProbeInterface(getApplicationContext());

			loadProcedureListAdapter();

			init();
		}
	}

	/**
	 * Shows a logo and description in a popup anchored under the action bar home icon; the
	 * negative vertical offset of the icon's height places it over the icon rather than below it.
	 * Any popup already showing is dismissed first, so only the newest one is visible.
	 */
	public void createLogoOverlay(int imageResId, String description, int width, int height, boolean showImmediate) {
		if (pop != null) {
			if (pop.isShowing()) {
				pop.dismiss();
			}
		}
		
		View titleLayout = this.getLayoutInflater().inflate(R.layout.logo_title, null, false);
		ImageView imageView = (ImageView) titleLayout.findViewById(R.id.title_image);
		imageView.setImageResource(imageResId);
		
		TextView textView = (TextView) titleLayout.findViewById(R.id.title_desc);
		textView.setText(description);
		
		pop = new PopupWindow(titleLayout, width, height, false);
		
		final ImageView home = (ImageView) findViewById(android.R.id.home);
		
		if (showImmediate) {
			pop.showAsDropDown(home, Constants.FORCE_POPUP_LEFT_OFFSET, -home.getHeight(), 0);
		}
		
		// When showImmediate is false, the first layout pass of the home icon shows the popup
		// instead. Each call adds another listener, but every listener reads the pop field, so all
		// of them act on the latest popup.
		home.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if (!pop.isShowing()) {
					pop.showAsDropDown(v, Constants.FORCE_POPUP_LEFT_OFFSET, -v.getHeight(), 0);
				}
			}
		});
	}

	private void init() {
		launchUserSelector();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_activity_actions, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// If the nav drawer is open, hide action items related to the content view
		boolean drawerOpen = isDrawerOpen();
	    MenuItem item = menu.findItem(R.id.action_settings);
	    item.setVisible(!drawerOpen && settingsVisible);
	    
	    item = menu.findItem(R.id.action_probe);
	    // A connected probe shows its battery icon and battery-life text; anything else, including
	    // a probe interface not yet created, shows the not-connected icon.
	    if (probeInterface != null && probeInterface.isConnected()) {
	    	BatteryState batteryState = probeInterface.getBatteryState(); 
	    	item.setIcon(batteryState.getIconResId());
	    	item.setTitle(batteryState.getBatteryLife());
	    } else {
	    	item.setIcon(R.drawable.probe_notconnected);
	    	item.setTitle("");
	    }
	    
	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle consumes home-button taps first, so they open or close the drawer
		// instead of reaching the switch.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Handle item selection
		Intent intent;
		switch (item.getItemId()) {
		case R.id.action_settings:
			// Stops the probe service immediately rather than after the one-minute delay used by
			// onStop.
			stop(true);
			intent = new Intent(this, SettingsActivity.class);
			// onActivityResult does nothing for REQUEST_SYNC; the drawer is rebuilt by onStart
			// when this activity returns.
			startActivityForResult(intent, MainActivity.REQUEST_SYNC);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Selects the first USER entry. loadProcedureListAdapter always adds exactly one, so after a
	 * load the loop finds it.
	 */
	private void launchUserSelector() {
		for (int i = 0; i < mDrawerList.getAdapter().getCount(); i++) {
			DrawerListItem item = ((DrawerListItemContainer)mDrawerList.getAdapter().getItem(i)).getItem();
			if (item.getDrawerItemType() == DrawerItemTypeEnum.USER) {
				selectItem(i);
				break;
			}
		}
	}

	private void selectItem(int position) {
		Log.v(LOG, "selected item at position: " + position);
		DrawerListItem item = null;
		// Positions at or past the item count are ignored.
		if (position < mDrawerList.getAdapter().getCount()) {
			item = ((DrawerListItemContainer)mDrawerList.getAdapter().getItem(position)).getItem();
			if (item.getDrawerItemType() == DrawerItemTypeEnum.SYNC) {
				// Sync starts in the foreground while the drawer stays open and no item is
				// checked.
				synchronizePortalService.beginSync(this, SyncType.FOREGROUND);
			} else if (item.getDrawerItemType() != DrawerItemTypeEnum.HEADER) {
				loadFragment(item, null);
				mDrawerList.setItemChecked(position, true);
				closeDrawer();
			} else {
				// Toggling a collapsible header and rebuilding the list works because the rebuild
				// reads this same header object back from the adapter, by name, to decide whether
				// to list its children.
				HeaderDrawerListItem headerListItem = (HeaderDrawerListItem) item;
				if (headerListItem.isCollapseable()) {
					headerListItem.setCollapsed(!headerListItem.isCollapsed());
					loadProcedureListAdapter();
				}
			}
		}
	}

	/**
	 * Replaces the content frame with the item's fragment. A non-null args bundle is merged into
	 * the fragment's existing arguments, so the fragment must already carry a bundle in that case.
	 */
	public void loadFragment(DrawerListItem item, Bundle args) {
		Fragment frag = item.getApplicationFragment().getFragment();
		if (args != null) {
			frag.getArguments().putAll(args);
		}
		FragmentManager fragmentManager = getFragmentManager();
		
		fragmentManager.beginTransaction()
		.replace(R.id.content_frame, frag)
		.commit();
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Builds the drawer in four sections: To Do, All, Spot Check and Utilities. Example in
	 * SEPARATE mode with spot check A, form B whose schedule is currently valid, and unscheduled
	 * form C with nothing to do: A moves to Spot Check; All gets B and C; To Do keeps only B,
	 * since C fails all three keep conditions. With no current user or premise, only the Utilities
	 * header and the user entry are produced.
	 */
	public void loadProcedureListAdapter() {
		FormService formService = FormServiceImpl.INSTANCE;
		List<FormSummaryFull> formsLocal;
		List<DrawerListItemContainer> availableItems = new ArrayList<DrawerListItemContainer>();
		List<DrawerListItem> others = null;
		List<DrawerListItem> spotChecksSummary = null;
		OutstandingSummary outstandingSummary = null;
		if (applicationService.getCurrentUser() != null && applicationService.getCurrentPremise() != null) {
			// Runs before the summaries are fetched, for the current user and premise.
			updatePendingSubmissionsWithoutPremises();
			DrawerDisplayModeEnum drawerDisplayModeEnum = getDrawerDisplayMode();
			formsLocal = formService.fetchSummariesByUserAndPremise(applicationService.getCurrentUsername(), applicationService.getCurrentPremise().getId());
			// Evaluated before spot checks are split off, so a scheduled spot check alone can make
			// this true.
			boolean haveSchedule = haveSchedule(formsLocal);
			int formToDoCount = 0;
			// The to-do total also counts spot checks, because they are still in the list at this
			// point.
			for (FormSummaryFull form : formsLocal) {
				formToDoCount += form.getFormToDoCount();
			}
			spotChecksSummary = new ArrayList<DrawerListItem>();
			Iterator<FormSummaryFull> iterator = formsLocal.iterator();
			FormSummaryFull form;
			while (iterator.hasNext()) {
				form = iterator.next();
				if (form.getFormTypeEnum() == FormTypeEnum.SPOT_CHECK) {
					spotChecksSummary.add(form);
					iterator.remove();
				}
			}
			
			others = new ArrayList<DrawerListItem>();
			// The All section exists only in SEPARATE mode and when at least one form has a
			// schedule, and it takes every non-spot-check form before the To Do filtering.
			if (drawerDisplayModeEnum == DrawerDisplayModeEnum.SEPARATE && haveSchedule) {
				others.addAll(formsLocal);
			}
			iterator = formsLocal.iterator();
			while (iterator.hasNext()) {
				form = iterator.next();
				// A form stays in To Do if its schedule is currently valid, if it has pending
				// to-dos, or if the mode is ALWAYS; every other form is dropped.
				if (form.getFormScheduleStatus().getScheduleState().isCurrentlyValid() 
						|| form.getFormToDoCount() != 0
						|| drawerDisplayModeEnum == DrawerDisplayModeEnum.ALWAYS ) {
					//Dont Remove
				} else {
					iterator.remove();
				}
			}
			
			if (!formsLocal.isEmpty()) {
				availableItems.add(new DrawerListItemContainer(new HeaderDrawerListItem("To Do"), DrawerItemLocationEnum.TODO));
				for (FormSummaryFull f : formsLocal) {
					availableItems.add(new DrawerListItemContainer(f, DrawerItemLocationEnum.TODO));
				}
			}

			if (!others.isEmpty()) {
				HeaderDrawerListItem header = null;
				// The header is looked up in the current adapter so its collapsed state carries
				// over from the last build. A new header is made only when there is no adapter yet
				// or it has no header of that name.
				DrawerListAdapter<DrawerListItemContainer> listAdapter = (DrawerListAdapter<DrawerListItemContainer>)mDrawerList.getAdapter();
				if (listAdapter != null) {
					header = listAdapter.getHeaderNamed("All");
				}
				if (header == null) {
					header = new HeaderDrawerListItem("All", true, true);
				}

				availableItems.add(new DrawerListItemContainer(header, DrawerItemLocationEnum.ALL));
				// A collapsed header is listed alone, and its forms are left out.
				if (!header.isCollapsed()) {
					for (DrawerListItem f : others) {
						availableItems.add(new DrawerListItemContainer(f, DrawerItemLocationEnum.ALL));
					}
				}
			}

			if (!spotChecksSummary.isEmpty()) {
				HeaderDrawerListItem header = null;
				DrawerListAdapter<DrawerListItemContainer> listAdapter = (DrawerListAdapter<DrawerListItemContainer>)mDrawerList.getAdapter();
				if (listAdapter != null) {
					header = listAdapter.getHeaderNamed("Spot Check");
				}
				if (header == null) {
					header = new HeaderDrawerListItem("Spot Check", true, true);
				}

				availableItems.add(new DrawerListItemContainer(header, DrawerItemLocationEnum.SPOT_CHECK));
				if (!header.isCollapsed()) {
					for (DrawerListItem f : spotChecksSummary) {
						availableItems.add(new DrawerListItemContainer(f, DrawerItemLocationEnum.SPOT_CHECK));
					}
				}
			}

			// Outstanding messages for the premise are added to the form to-do total, so the
			// summary entry counts both.
			formToDoCount += outstandingMessageService.fetchSummariesByPremise(applicationService.getCurrentPremise().getId()).size();
			outstandingSummary = new OutstandingSummary(formToDoCount);
		}
		availableItems.add(new DrawerListItemContainer(new HeaderDrawerListItem("Utilities"), DrawerItemLocationEnum.UTILITIES));
		// The outstanding entry appears only when a user is set and the combined count is above
		// zero.
		if (applicationService.getCurrentUser() != null && outstandingSummary != null && outstandingSummary.getOutstandingCount() > 0) {
			availableItems.add(new DrawerListItemContainer(outstandingSummary, DrawerItemLocationEnum.UTILITIES));
		} else {
			//Leave me out.
		}
		availableItems.add(new DrawerListItemContainer(new UserDrawerListItem(), DrawerItemLocationEnum.UTILITIES));
		if (applicationService.getCurrentUser() != null) {
			availableItems.add(new DrawerListItemContainer(new SyncDrawerListItem(), DrawerItemLocationEnum.UTILITIES));
		} else {
			//Leave me out.
		}

		DrawerListAdapter<DrawerListItemContainer> listAdapter = (DrawerListAdapter<DrawerListItemContainer>)mDrawerList.getAdapter();
		// The first build creates the adapter; later builds refill that same adapter in place so
		// that header lookups by name keep working.
		if (listAdapter == null) {
	        mDrawerList.setAdapter(new DrawerListAdapter<DrawerListItemContainer>(this, availableItems));
		} else {
			listAdapter.clear();
			listAdapter.addAll(availableItems);
			listAdapter.notifyDataSetChanged();
		}
	}

	private void updatePendingSubmissionsWithoutPremises() {
		procedureLogService.updateProcedureLogPremiseIfMissing(applicationService.getCurrentUsername(), applicationService.getCurrentPremise().getId());
	}

	public static Context getContext() {
		return applicationContext; 
	}

	public void updateTitle(String newTitle) {

	}

	/**
	 * Forwards list taps by position; selectItem resolves the item against the adapter at that
	 * moment.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			selectItem(position);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(LOG, "MainActivity activity started, nulling out instanceUUID.");
		// Nulling the token makes any stop scheduled by an earlier onStop skip the probe shutdown.
		// For example, stop at 0 s and start at 20 s leave the service running when the delayed
		// task fires at 60 s.
		instanceUUID = null;
		// The portal base URL is set before the drawer loads and before the uploader starts.
		initPortalUrl();
		loadProcedureListAdapter();
		Log.i(LOG, "Starting bluetherm service from onStart");
		applicationService.startService(this);
		synchronizePortalService.startAutoUploader(this);

	}

	/**
	 * Seeds the portal URL preference when the resource default equals the given value and no URL
	 * is stored yet, then passes the stored URL, or that default, to URLPortalHelper.
	 */
	private void initPortalUrl() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String defaultUrl = getString(R.string.pref_default_portal_url);
		if (StringUtils.equalsIgnoreCase(defaultUrl, "https://portal.example") && !sp.contains("kbfsm_portal_url")) {
			defaultUrl = "https://portal.example";
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("kbfsm_portal_url", defaultUrl);
			// commit writes synchronously, so the value is on disk before the base URL is read
			// back just below.
			editor.commit();
		}
		URLPortalHelper.setBaseUrl(sp.getString("kbfsm_portal_url", defaultUrl));
	}

	@Override
	protected void onStop() {
		Log.v(LOG, "MainActivity activity stopped.");
		super.onStop();
		// Delayed stop: the probe service keeps running for SERVICE_TIMEOUT_MS in case the
		// activity starts again.
		this.stop(false);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer. Otherwise the current fragment is asked, and a false
		// return from it falls through to the default back behaviour.
		if (isDrawerOpen()) {
			closeDrawer();
		} else {
			ApplicationFragment f = (ApplicationFragment)getFragmentManager().findFragmentById(R.id.content_frame);
			if (f == null) {
				super.onBackPressed();
			} else {
				if (!f.onBackPressed()) {
					super.onBackPressed();
				} 
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(LOG, "Activity result.  Request code = " + requestCode + ", result = " + resultCode);
		switch (requestCode) {
			case MainActivity.REQUEST_SYNC:
				break;
			case MainActivity.REQUEST_TURN_ON_BT:
				// RESULT_OK from the Bluetooth-enable request starts the probe service; any other
				// result only shows a toast.
				if (resultCode == Activity.RESULT_OK) {
					probeInterface.startService(this, false);
				} else {
					Toast.makeText(this, "Cannot start probe! Bluetooth must be enabled.", Toast.LENGTH_LONG).show();
				}
				break;
			default:
		}
	}

	/**
	 * Reloads the drawer, clears every pending callback on the handler, and reposts itself. At
	 * most one refresher stays queued, even if openDrawer ran several times, and the chain repeats
	 * every ten seconds until closeDrawer or stop clears the handler.
	 */
	private class DrawerRefresher implements Runnable {
		@Override
		public void run() {
			loadProcedureListAdapter();
			autoRefreshDrawerHandler.removeCallbacksAndMessages(null);
			autoRefreshDrawerHandler.postDelayed(new DrawerRefresher(), DRAWER_REFRESH_TIMEOUT_MS);
		}
	}

	public void openDrawer() {
		// The list is rebuilt on the calling thread; only the open call is moved to the UI thread.
		loadProcedureListAdapter();
		//It's possible that we're opening a drawer from a different thread so force this on UI thread.
		runOnUiThread( new Runnable() {
			public void run() {
				mDrawerLayout.openDrawer(leftDrawer);
			}
		});

		synchronizePortalService.startAutoUploader(this);
		// Starts the ten-second refresh chain, which keeps the open drawer's counts current.
		autoRefreshDrawerHandler.postDelayed(new DrawerRefresher(), DRAWER_REFRESH_TIMEOUT_MS);
		Log.i(LOG, "Hiding keyboard on open drawer");
		// Hiding the soft keyboard needs the window token of the focused view; with no focused
		// view, the step is skipped.
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Cancels the refresh chain, scrolls the list back to the top, and closes the drawer on the UI
	 * thread.
	 */
	public void closeDrawer() {
		if (autoRefreshDrawerHandler != null) {
			autoRefreshDrawerHandler.removeCallbacksAndMessages(null);
		}

		mDrawerList.setSelection(0);
		//It's possible that we're closing a drawer from a different thread so force this on UI thread.
		runOnUiThread( new Runnable() {
			public void run() {
				mDrawerLayout.closeDrawer(leftDrawer);
			}
		});
	}

	/**
	 * Opens the drawer and ignores the view passed in.
	 */
	public void handleTitle(View v) {
		openDrawer();
	}

	@Override
	protected void onDestroy() {
		Log.v(LOG, "MainActivity destroyed");
		// Dismissing the popup keeps its window from outliving the activity.
		if (pop != null) {
			pop.dismiss();
		}
		applicationService.clearContext();
		super.onDestroy();
	}

	/**
	 * Cancels the drawer refresh, finishes the auto-uploader and stops image capture every time.
	 * The probe service stops now when `now` is true; otherwise it stops after SERVICE_TIMEOUT_MS.
	 */
	public void stop(boolean now) {

		if (autoRefreshDrawerHandler != null) {
			autoRefreshDrawerHandler.removeCallbacksAndMessages(null);
		}

		synchronizePortalService.finishAutoUploader();

		applicationService.stopImageCapture();

		if (now) {
			if (probeInterface != null) {
				probeInterface.stopService();
			}
		} else {
			// Stop the probe service after a delay unless the activity is started again in the meantime.
			final UUID currentUUID = UUID.randomUUID();
			// A copy with the same bits is stored; UUID equality compares values, so the
			// runnable's equals check still matches until onStart or another stop(false) replaces
			// the token.
			instanceUUID = new UUID(currentUUID.getMostSignificantBits(), currentUUID.getLeastSignificantBits());
			Runnable stopIt = new Runnable() {
				@Override
				public void run() {
					// A null token means onStart ran after this stop. A different token means a
					// later stop scheduled its own task, and that newer task now decides.
					if (instanceUUID == null || !currentUUID.equals(instanceUUID)) {
						Log.v(LOG, "Not Matched.  Don't stop service.");
						//Don't stop.
					} else {
						Log.v(LOG, "Matched.  Stop service.");
						if (probeInterface != null) {
							probeInterface.stopService();
						}
					}
				}
			};

			serviceStopHandler.postDelayed(stopIt, SERVICE_TIMEOUT_MS);
		}

	}

	/**
	 * Reports whether the left drawer view is open; the menu and back handling use this.
	 */
	public boolean isDrawerOpen() {
	    return mDrawerLayout.isDrawerOpen(leftDrawer);
	}

	/**
	 * Re-preparing the menu applies the new visibility at once.
	 */
	public void toggleSettingsMenu(boolean visible) {
		settingsVisible = visible;
		invalidateOptionsMenu();
	}

	/**
	 * The preference holds the mode id as a string, with "0" when unset; a value that is not
	 * numeric makes Integer.parseInt throw NumberFormatException.
	 */
	private DrawerDisplayModeEnum getDrawerDisplayMode() {
		Integer displayModeId = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("kbfsm_drawer_display_mode", "0"));
		return DrawerDisplayModeEnum.getById(displayModeId);
	}

	/**
	 * True when any form has a schedule state other than UNSCHEDULED; an empty list gives false.
	 */
	private boolean haveSchedule(List<FormSummaryFull> forms) {
		boolean retValue = false;
		for (FormSummaryFull form : forms) {
			if (form.getFormScheduleStatus().getScheduleState() != FormScheduleStateEnum.UNSCHEDULED) {
				retValue = true;
				break;
			}
		}
		return retValue;
	}

	private void askForLocationPermissions() {
		// Ask for permission.
		if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			Log.i(LOG, "Background permission request.");
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MainActivity.LOCATION_PERMISSION_REQUEST_CODE);
		} else {
			Context context = this;
			new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle("Location Permissions Required")
					.setMessage("Location permissions are required in order to use BLE temperature probes.")
					.setPositiveButton("Sure", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
									MainActivity.LOCATION_PERMISSION_REQUEST_CODE);
						}
					})
					.setNegativeButton("Not now", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Declining leaves the probe interface null and the drawer unloaded
							// until the permission is granted later.
							Toast.makeText(context, "Cannot start scanning! Permission was not granted.", Toast.LENGTH_LONG).show();
						}
					})
					.show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] grantPermissions, @NonNull int[] grantResults) {
		// Looks the permission up by name, not by index 0; a result that lacks it leaves granted
		// false.
		Boolean granted = false;
		switch (requestCode) {
		case MainActivity.LOCATION_PERMISSION_REQUEST_CODE:
			for (int i = 0; i < grantPermissions.length; i++) {
				if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(grantPermissions[i])) {
					granted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
					break;
				}
			}

			if (granted) {
				Log.i(LOG, "Permission was granted, start scanning");

				// Same setup as onCreate's granted branch, run once the grant arrives.
				probeInterface = ProbeTypeUtils.getProbeInterface(getApplicationContext());

				loadProcedureListAdapter();

				init();
			} else {
				Toast.makeText(this, "Cannot start scanning! Permission was not granted.", Toast.LENGTH_SHORT).show();
			}
			break;
		case MainActivity.CAMERA_PERMISSION_REQUEST_CODE:
			for (int i = 0; i < grantPermissions.length; i++) {
				if (Manifest.permission.CAMERA.equals(grantPermissions[i])) {
					granted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
					break;
				}
			}

			if (granted) {
				Log.i(LOG, "Camera permission was granted, start camera");
				// A granted camera permission hands off to the application service to start the
				// camera.
				applicationService.startCamera();
			} else {
				Toast.makeText(this, "Cannot take photos! Permission was not granted.", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
		}
	}

	/**
	 * Returns the result for the named permission from matching arrays, or false when the
	 * permission is absent or the arrays are empty; only the first match counts.
	 */
	public static boolean isPermissionGranted(@NonNull String[] grantPermissions, @NonNull int[] grantResults, @NonNull String permission) {
		Boolean granted = false;
		for (int i = 0; i < grantPermissions.length; i++) {
			if (permission.equals(grantPermissions[i])) {
				granted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
				break;
			}
		}

		return granted;
	}

}
