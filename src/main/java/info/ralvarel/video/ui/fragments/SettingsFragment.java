/*
 * Settings screen fragment that shows account state, downloaded-media statistics, remaining days
 * and a language picker, and lets the user log out or clear downloads. Four loaders feed the
 * views: two cursor loaders count downloaded media and sum its size, one computes days left, and
 * one deletes everything and then restarts the two cursor loaders so the statistics refresh. The
 * language spinner stores the chosen locale through SettingsWrapper and starts
 * LocaleReloadService, and it is disabled while a sync is active on the first account of the
 * provider's type. That sync state is checked directly and also pushed by a local broadcast
 * received between onResume and onPause. Logout removes that account, and when AccountManager
 * calls back through run the hosting activity restarts with its own intent.
 */
package info.ralvarel.video.ui.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import info.ralvarel.video.BuildConfig;
import info.ralvarel.video.DiamondMediaApp;
import info.ralvarel.video.R;
import info.ralvarel.video.Utils;
import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.data.ProjectionConstants;
import info.ralvarel.video.data.SettingsWrapper;
import info.ralvarel.video.service.LocaleReloadService;
import info.ralvarel.video.service.authorization.DiamondAuthUtils;
import info.ralvarel.video.ui.activities.LegalInfoActivity;
import info.ralvarel.video.ui.activities.PurchActivity;
import info.ralvarel.video.ui.list.LanguageSpinnerAdapter;
import info.ralvarel.video.ui.loaders.DaysLeftLoader;
import info.ralvarel.video.ui.loaders.DeleteLoader;

import java.util.Locale;

public class SettingsFragment extends Fragment implements
		LoaderManager.LoaderCallbacks, AccountManagerCallback {

	private Spinner localeChangeSpinner;
	private TextView mAccNameView;
	private TextView mDaysLeftView, mLoadedVideoView, mMemoryUsedView;
	private View mBuyButton, mLoginButton;
	private CursorLoader mTotalSizeLoader;
	private View languageBlock;
	/**
	 * Loader ids that onCreateLoader and onLoadFinished switch on, so each must stay unique within
	 * this fragment's LoaderManager.
	 */
	private static final int TOTAL_SIZE_LOADER = 1;
	private static final int TOTAL_COUNT_LOADER = 2;
	private static final int DELETE_ALL = 3;
	private static final int DAYS_LEFT = 4;

	private View mLoggedInAccBlock;
	private View mNotLoggedInAccBlock;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.screen_settings, null);
		localeChangeSpinner = (Spinner) view
				.findViewById(R.id.localeChangeSpinner);
		languageBlock = view.findViewById(R.id.languageBlock);
		mAccNameView = (TextView) view.findViewById(R.id.accNameView);
		mDaysLeftView = (TextView) view.findViewById(R.id.dayslefyView);
		mLoadedVideoView = (TextView) view.findViewById(R.id.videoCountView);
		mMemoryUsedView = (TextView) view.findViewById(R.id.memoryUsedView);
		mBuyButton = view.findViewById(R.id.buyButton);
		mLoginButton = view.findViewById(R.id.login_button);
		mLoggedInAccBlock = view.findViewById(R.id.loggedInAccBlock);
		mNotLoggedInAccBlock = view.findViewById(R.id.notLoggedInAccBlock);

		mBuyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PurchActivity.start(getActivity());
			}
		});

		mLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				logout();
			}
		});

		// Both statistics loaders start here; the DELETE_ALL result later restarts them by these
		// same ids to refresh the numbers.
		getLoaderManager().initLoader(TOTAL_COUNT_LOADER, null, this);
		getLoaderManager().initLoader(TOTAL_SIZE_LOADER, null, this);

		SettingsWrapper sw = SettingsWrapper.getInstance(DiamondMediaApp
				.getInstance().getApplicationContext());
		// The stored day count is shown at once so the view is not empty while DaysLeftLoader
		// runs; onLoadFinished replaces it only with a non-negative result.
		mDaysLeftView.setText(String.format(
				getString(R.string.settings_daysleft), sw.getDays()));
		Loader daysLoader = getLoaderManager().initLoader(DAYS_LEFT, null, this);
		// forceLoad starts the days computation right away; its Integer result arrives in
		// onLoadFinished under DAYS_LEFT.
		daysLoader.forceLoad();

		// Single-user builds hide the subscription block; onPrepareOptionsMenu also hides logout
		// for them.
		if (getResources().getBoolean(R.bool.singleuser)) {
			view.findViewById(R.id.subscribe_block).setVisibility(View.GONE);
		}

		view.findViewById(R.id.copyrightYena).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Uri uri = Uri.parse("http://studio.example/");
				  Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				  
				  startActivity(intent);
			};
			
		});

		// The legal entry is visible only in the "ralvarel" build flavor; its click listener below
		// is attached either way.
		if (!BuildConfig.FLAVOR.equals("ralvarel")) {
			view.findViewById(R.id.legal).setVisibility(View.GONE);
		}

		view.findViewById(R.id.legal).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), LegalInfoActivity.class);
						startActivity(intent);
					}
				});

		initSpinner();
		return view;
	}

	/**
	 * Builds the spinner from the supported locale codes, or hides the whole language block when
	 * SettingsWrapper returns null. The first selection is the index whose code equals the current
	 * locale, falling back to 0 when none matches; for example codes {"en","ru"} with current "ru"
	 * select index 1.
	 */
	private void initSpinner() {
		final String[] data = SettingsWrapper.getInstance(getActivity())
				.getSupportedLocalesArray();
		if (data != null) {
			languageBlock.setVisibility(View.VISIBLE);
			Locale locales[] = new Locale[data.length];
			for (int i = 0; i < data.length; i++) {
				locales[i] = new Locale(data[i]);
			}
			LanguageSpinnerAdapter adapter = new LanguageSpinnerAdapter(
					getActivity(), R.layout.item_language, locales);
			localeChangeSpinner.setAdapter(adapter);
			String currentLocale = SettingsWrapper.getInstance(getActivity())
					.getCurrentLocale();
			int selected = 0;
			for (int i = 0; i < data.length; i++) {
				if (data[i].equals(currentLocale)) {
					selected = i;
					break;
				}
			}

			localeChangeSpinner.setSelection(selected, false);
			localeChangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Selections are ignored during an active sync. The new code is stored with
					// setLoadedLocale even when it matches the current one, but the reload service
					// starts only when the codes differ ignoring case, so "EN" against "en" stores
					// the value and starts nothing.
					if (!inSyncState()) {
						String currLocale = SettingsWrapper.getInstance(getActivity()).getCurrentLocale();
						String newLocale = data[position];
						SettingsWrapper.getInstance(getActivity()).setLoadedLocale(newLocale);
						if (!currLocale.equalsIgnoreCase(newLocale)) {
							Intent relocadIntent = new Intent(getActivity(), LocaleReloadService.class);
							getActivity().startService(relocadIntent);
							// Re-reads the sync state so the spinner is disabled if a sync is
							// already running.
							updateSpinnerState();
						}
					}

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

		} else {
			languageBlock.setVisibility(View.GONE);
		}
	}

	/**
	 * Only the first account of the provider's type is checked; with no such account, as a null or
	 * empty array, it reports no sync.
	 */
	private boolean inSyncState() {

		AccountManager am = AccountManager.get(getActivity());
		Account[] accs = am.getAccountsByType(MediaProviderMetaData.AUTHORITY);
		if (accs != null && accs.length > 0) {
			Account acc = accs[0];
			return ContentResolver.isSyncActive(acc,
					MediaProviderMetaData.AUTHORITY);
		}
		return false;

	}

	@Override
	public void onResume() {
		super.onResume();

		// Demo users get the login button and the not-logged-in block; everyone else gets the buy
		// button, the account name and the day count. The login button runs logout().
		if (DiamondAuthUtils.isDemo(getActivity())) {
			mLoginButton.setVisibility(View.VISIBLE);
			mBuyButton.setVisibility(View.GONE);
			mLoggedInAccBlock.setVisibility(View.GONE);
			mNotLoggedInAccBlock.setVisibility(View.VISIBLE);
		} else {
			mLoginButton.setVisibility(View.GONE);
			mBuyButton.setVisibility(View.VISIBLE);
			mLoggedInAccBlock.setVisibility(View.VISIBLE);
			mNotLoggedInAccBlock.setVisibility(View.GONE);

			Account acc = DiamondAuthUtils.getCurrentAccount(getActivity());
			if (acc != null) {
				mAccNameView.setText(acc.name);
			}
			mDaysLeftView.setText(String.valueOf(SettingsWrapper.getInstance(
					getActivity()).getDays()));

		}

		// Checked before registering the receiver so a sync that started while paused still
		// disables the spinner.
		updateSpinnerState();
		// Unregistered in onPause, so sync broadcasts reach the spinner only while the fragment is
		// resumed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mSyncStateReceiver, new IntentFilter("SyncProcessReceiver"));
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mSyncStateReceiver);
		super.onPause();
	}

	/**
	 * Handles local broadcasts with action "SyncProcessReceiver"; a missing "sync" extra counts as
	 * false and re-enables the spinner.
	 */
	private BroadcastReceiver mSyncStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isSync = intent.getBooleanExtra("sync", false);
			if (isSync) {
				localeChangeSpinner.setEnabled(false);
			} else {
				localeChangeSpinner.setEnabled(true);
			}
		}
	};

	private void updateSpinnerState() {
		if (inSyncState()) {
			localeChangeSpinner.setEnabled(false);
		} else {
			localeChangeSpinner.setEnabled(true);
		}
	}

	/**
	 * Removes the first account of the provider's type with this fragment as callback, so run()
	 * restarts the activity once removal completes; with no account nothing happens and run is
	 * never called.
	 */
	private void logout() {
		AccountManager am = AccountManager.get(getActivity());
		Account[] accs = am.getAccountsByType(MediaProviderMetaData.AUTHORITY);
		if (accs != null && accs.length > 0) {
			Account acc = accs[0];
			am.removeAccount(acc, this, null);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing first makes the menu hold only the settings actions, dropping items added
		// earlier by others.
		menu.clear();
		inflater.inflate(R.menu.settings_main_actions, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Logout is hidden for demo users and in single-user builds.
		if (DiamondAuthUtils.isDemo(getActivity())
				|| getResources().getBoolean(R.bool.singleuser)) {
			menu.findItem(R.id.logout).setVisible(false);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		if (id == R.id.logout) {
			result = true;
			Toast.makeText(getActivity(), "Logout action", Toast.LENGTH_SHORT)
					.show();
			logout();
		} else if (id == R.id.clear) {
			Loader delLoader;
			// The delete loader is created on first use and restarted on later uses so each clear
			// action runs a new DeleteLoader; forceLoad then starts it.
			if (getLoaderManager().getLoader(DELETE_ALL) == null) {
				delLoader = getLoaderManager()
						.initLoader(DELETE_ALL, null, this);
			} else {
				delLoader = getLoaderManager().restartLoader(DELETE_ALL, null,
						this);
			}
			delLoader.forceLoad();
			result = true;
		}

		return result;
	}

	/**
	 * Maps each loader id to a new loader; an unknown id returns null. The size loader reads the
	 * summed "sizesum" column from TOTAL_SIZE_URI, and the count loader reads media rows to count
	 * them.
	 */
	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		AsyncTaskLoader loader = null;

		String[] projection;
		switch (id) {
		case TOTAL_SIZE_LOADER:
			projection = new String[] { "sizesum" };
			mTotalSizeLoader = new CursorLoader(getActivity(),
					MediaProviderMetaData.TOTAL_SIZE_URI, projection, null,
					null, null);
			loader = mTotalSizeLoader;
			break;
		case TOTAL_COUNT_LOADER:
			// Keeps only rows whose downloaded column is positive; the row count becomes the
			// loaded-video number.
			String selection = "downloaded > 0";

			mTotalSizeLoader = new CursorLoader(getActivity(),
					MediaProviderMetaData.MEDIA_URI,
					ProjectionConstants.MEDIA_LIST_PROJECTION, selection, null,
					null);
			loader = mTotalSizeLoader;
			break;
		case DELETE_ALL:
			loader = new DeleteLoader(getActivity());
			break;
		case DAYS_LEFT:
			loader = new DaysLeftLoader(getActivity());
			break;
		default:
			break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader loader, final Object data) {
		int id = -1;
		long size = -1;
		int index = -1;

		if (loader == null) {
			return;
		}
		id = loader.getId();
		switch (id) {
		case TOTAL_SIZE_LOADER:
			// An empty cursor shows byteToMb(0); otherwise the first row's "sizesum" value is
			// converted and " MB" is appended.
			if (((Cursor) data).moveToFirst()) {
				index = ((Cursor) data).getColumnIndex("sizesum");
				size = ((Cursor) data).getLong(index);
				mMemoryUsedView.setText(Utils.byteToMb(size) + " MB");
			} else {
				mMemoryUsedView.setText(Utils.byteToMb(0) + " MB");
			}
			break;
		case TOTAL_COUNT_LOADER:
			mLoadedVideoView.setText(String.valueOf(((Cursor) data).getCount()));
			break;
		case DELETE_ALL:
			// After deletion both statistics loaders are restarted so count and size are queried
			// again.
			getLoaderManager().restartLoader(TOTAL_COUNT_LOADER, null, this);
			getLoaderManager().restartLoader(TOTAL_SIZE_LOADER, null, this);
			break;
		case DAYS_LEFT:
			Integer daysLeft = (Integer) data;
			// A negative day count leaves the current text unchanged.
			if (daysLeft >= 0)
				mDaysLeftView.setText(String.format(
						getString(R.string.settings_daysleft), daysLeft));
			break;

		default:
			break;
		}
	};

	/**
	 * Nothing is released here; the views keep their last text.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
	}

	/**
	 * AccountManager callback for removeAccount. It does not read the future's result, so it shows
	 * the toast, finishes the activity and starts it again with the same intent whether or not
	 * removal succeeded.
	 */
	@Override
	public void run(AccountManagerFuture accountManagerFuture) {

		Toast.makeText(getActivity(), "Logout action", Toast.LENGTH_SHORT)
				.show();
		Intent intent = getActivity().getIntent();
		getActivity().finish();
		startActivity(intent);
	}

}
