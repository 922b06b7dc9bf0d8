/*
 * Shows one audio item, rating and buying, with data taken from the local content provider by id.
 * onCreate reads the id from the intent or saved state and starts three loaders: the local cursor,
 * web info and premium days. When the web-info or rating loader finishes, the cursor loader
 * restarts, and its result fills the views and sets item. Buying starts in AccessHandler, then the
 * billing flow, then PurchTask registers the purchase with the server. The purchase is then
 * consumed, and on success the row is marked paid through mQueryHandler, whose completion reloads
 * the cursor.
 */
package info.ralvarel.video.ui.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import info.ralvarel.video.R;
import info.ralvarel.video.Utils;
import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.data.ProjectionConstants;
import info.ralvarel.video.data.SettingsWrapper;
import info.ralvarel.video.service.access.AccessActionFactory;
import info.ralvarel.video.service.access.AccessHandler;
import info.ralvarel.video.service.access.ActionRunner;
import info.ralvarel.video.service.pojo.AudioItem;
import info.ralvarel.video.service.purchase.IabHelper;
import info.ralvarel.video.service.purchase.IabResult;
import info.ralvarel.video.service.purchase.Inventory;
import info.ralvarel.video.service.purchase.Purchase;
import info.ralvarel.video.service.syncronization.synchelper.AccessSyncHelper;
import info.ralvarel.video.ui.dialogs.DemoRegDialog;
import info.ralvarel.video.ui.loaders.AudioInfoLoader;
import info.ralvarel.video.ui.loaders.DaysLeftLoader;
import info.ralvarel.video.ui.loaders.RatingAudioLoader;

import java.text.SimpleDateFormat;

public class AudioActivity extends InteractActivity implements LoaderManager.LoaderCallbacks {

	/**
	 * Intent extra key for the audio id; also the key under which onSaveInstanceState stores it.
	 */
	public final static String KEY_AUDIO_ID = "audioid";

	/**
	 * Loader ids; each one has a case in onCreateLoader and onLoadFinished.
	 */
	private static final int LOADER_MEDIA_INFO = 1;
	private static final int LOADER_RATING_WEB = 3;
	private static final int LOADER_MEDIA_INFO_WEB = 4;
	private static final int LOADER_PREMIUM = 6;

	/**
	 * -1 means no id yet; onCreate calls finish when the id is still negative after reading the
	 * intent and saved state.
	 */
	private long mAudioId = -1;

	AsyncQueryHandler mQueryHandler;

	private View mDescriptionGroup;

	private TextView mTextViewDuration;
	private TextView mTextViewCount;
	private TextView mTextViewDate;
	private TextView mTextViewAuthor;
	private TextView mTextViewDescription;
	private ImageView mImageView;
	private View mImagePlay;
	private TextView mRatingView;
	private ImageView mRatingIcon;
	
	private ImageView mArrowImage;

	private ImageButton mPlusButton;
	private ImageButton mMinusButton;
	ImageLoader mImageLoader;

	private Button mPurchButon;

	/**
	 * Built from the latest cursor row; it stays null until LOADER_MEDIA_INFO delivers a row, and
	 * the purchase, author and play click handlers read it.
	 */
	AudioItem item;

	public static void start(Activity from, long mediaID) {
		Intent intent = new Intent();
		intent.setClass(from, AudioActivity.class);
		intent.putExtra(KEY_AUDIO_ID, mediaID);
		from.startActivity(intent);
	}

	/**
	 * An empty description (before the first load, or for an item without one) hides the whole
	 * description block.
	 */
	private void checkElementsVisibility() {
		if (TextUtils.isEmpty(mTextViewDescription.getText())) {
			mDescriptionGroup.setVisibility(View.GONE);
		}
		else {
		    mDescriptionGroup.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getResources().getBoolean(R.bool.lockvertical)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.screen_audio_info);

		initPlayerLayouts();

		mImageLoader = ImageLoader.getInstance();

		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}

		mQueryHandler = new AsyncQueryHandler(getContentResolver()) {
			@Override
			protected void onUpdateComplete(int token, Object cookie, int result) {
				super.onUpdateComplete(token, cookie, result);
				getContentResolver().notifyChange(
						ContentUris.withAppendedId(MediaProviderMetaData.AUDIO_URI, mAudioId), null);
			}

		};

		setTitle("");

		mDescriptionGroup = findViewById(R.id.description_group);

		mTextViewDuration = (TextView) findViewById(R.id.textViewDuration);
		mTextViewCount = (TextView) findViewById(R.id.textViewCount);
		mTextViewDate = (TextView) findViewById(R.id.textViewDate);
		mTextViewAuthor = (TextView) findViewById(R.id.textViewAuthor);


		mTextViewDescription = (TextView) findViewById(R.id.textViewDescription);

		mImageView = (ImageView) findViewById(R.id.imageView);
		mImagePlay = findViewById(R.id.imagePlay);

		mPurchButon = (Button) findViewById(R.id.buy_button);

		mPlusButton = (ImageButton) findViewById(R.id.plusButton);
		mMinusButton = (ImageButton) findViewById(R.id.minusButton);

		mRatingView = (TextView) findViewById(R.id.ratingView);
		mRatingIcon = (ImageView) findViewById(R.id.ratingImage);
		
        mArrowImage = (ImageView) findViewById(R.id.imageView10);
        mArrowImage.setImageResource(R.drawable.down);

		// This handler replaces the one created above; after the ispaid update it notifies
		// AUDIO_URI and restarts the cursor loader, so the buy and play controls switch.
		mQueryHandler = new AsyncQueryHandler(getContentResolver()) {
			@Override
			protected void onUpdateComplete(int token, Object cookie, int result) {
				super.onUpdateComplete(token, cookie, result);
				getContentResolver().notifyChange(MediaProviderMetaData.AUDIO_URI, null);
				// The bundle is not read for this loader; onCreateLoader builds the URI from the
				// mAudioId field.
				Bundle b = new Bundle();
				b.putLong("mediaId", mAudioId);
				getSupportLoaderManager().restartLoader(LOADER_MEDIA_INFO, b, AudioActivity.this)
						.forceLoad();
			}

		};
		
		checkElementsVisibility();

		// toggles between the collapsed and the fully expanded description
		mTextViewDescription.setOnClickListener(new View.OnClickListener() {

			@Override
	        public void onClick(View view) {
				// A null tag means collapsed (4 lines, down arrow); the tag is set to true while
				// expanded.
				if (mTextViewDescription.getTag() == null) {
					mTextViewDescription.setMaxLines(Integer.MAX_VALUE);
		            mArrowImage.setImageResource(R.drawable.up);
					mTextViewDescription.setTag(true);
				} else {
					mTextViewDescription.setMaxLines(4);
					mTextViewDescription.setTag(null);
					mArrowImage.setImageResource(R.drawable.down);
				}
            }
		});
		
		mPlusButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Voting needs the network; when offline it only toasts and leaves both buttons
				// visible.
				if (!Utils.isOnline()) {
					Toast.makeText(AudioActivity.this, R.string.inet_disabled, Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Both buttons are hidden before the request, so a second vote can't be sent from
				// this screen; this one sends +1.
				mMinusButton.setVisibility(View.GONE);
				mPlusButton.setVisibility(View.GONE);
				mRatingIcon.setVisibility(View.VISIBLE);
				runRateLoader((byte) 1);
				
			}
		});
		
		mMinusButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (!Utils.isOnline()) {
					Toast.makeText(AudioActivity.this, R.string.inet_disabled, Toast.LENGTH_SHORT).show();
					return;
				}
				mMinusButton.setVisibility(View.GONE);
				mPlusButton.setVisibility(View.GONE);
				mRatingIcon.setVisibility(View.VISIBLE);
				// Same as the plus button but sends -1.
				runRateLoader((byte) -1);
				
			}
		});
		
        // AccessHandler picks one of these callbacks; processAcess disables the buy button and
        // starts the billing flow for the audio SKU with RC_REQUEST.
        ActionRunner runner = new ActionRunner() {

			@Override
			public void processAcess() {
				mPurchButon.setEnabled(false);
				mHelper.launchPurchaseFlow(AudioActivity.this, "audio_item", RC_REQUEST,
						mPurchaseFinishedListener, "");
			}

			@Override
			public void processNoInternet() {
				Toast.makeText(AudioActivity.this, getString(R.string.inet_disabled), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void processDemo() {
				DialogFragment dialogFragment = new DemoRegDialog();
				dialogFragment.show(getSupportFragmentManager(), "demoDialog");
			}

			@Override
			public void processSubscribe() {
				errorDialog(AudioActivity.this,
						getString(R.string.access_dialog_title),
						getString(R.string.access_dialog_test));
				
			}

		};
		
		mPurchButon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Passes the item from the latest cursor load.
				new AccessHandler(runner, AudioActivity.this).handleAccessBuy(item);
				
			}
		});

		// The intent extra is used first; saved state is read only when the extra is missing or
		// negative.
		mAudioId = getIntent().getLongExtra(KEY_AUDIO_ID, -1);

		if (mAudioId < 0 && savedInstanceState != null) {
			mAudioId = savedInstanceState.getLong(KEY_AUDIO_ID, -1);
		}

		if (mAudioId < 0) {
			finish();
		}

		// The cursor loader starts normally; forceLoad makes the web-info and premium loaders run
		// right away.
		getSupportLoaderManager().initLoader(LOADER_MEDIA_INFO, null, this);
		Bundle b = new Bundle();
		b.putLong("mediaId", mAudioId);
		Loader webLoader = getSupportLoaderManager().initLoader(LOADER_MEDIA_INFO_WEB, b, this);
		webLoader.forceLoad();

		Loader premiumLoader = getSupportLoaderManager().initLoader(LOADER_PREMIUM, null, this);
		premiumLoader.forceLoad();

		// Billing setup ends in an inventory query, which re-enables the buy button when no old
		// purchase is pending.
		initPurchConfig();

	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper handles its own request results; other results go to the superclass.
		if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	static final String TAG = "AudioActivity";

	static final String SKU_AUDIO = "audio_item";

	/**
	 * Request code for the purchase flow, matched by the helper in onActivityResult.
	 */
	static final int RC_REQUEST = 10001;

	IabHelper mHelper;
	
	/**
	 * Purchase waiting to be consumed: set after a successful purchase and cleared by either
	 * consume listener.
	 */
	private Purchase activePurch = null;

	/**
	 * A failed purchase re-enables the buy button; a successful one is kept in activePurch and
	 * registered with the server by PurchTask.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				Toast.makeText(AudioActivity.this, getString(R.string.purchases_error_pl), Toast.LENGTH_SHORT).show();
				mPurchButon.setEnabled(true);
				return;
			} else {
				activePurch = purchase;
				new PurchTask().execute();
			}
		}
	};

	/**
	 * An audio purchase still in the inventory is consumed with a listener that does nothing, and
	 * the button stays as it was; otherwise the buy button is enabled.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (mHelper == null) {
				return;
			}

			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			// a purchase left over from an earlier attempt is consumed so it can be bought again
			Purchase audioPurch = inventory.getPurchase(SKU_AUDIO);
			if (audioPurch != null) {
				if (mHelper != null) {
					// Ends the helper's current async operation before starting the consume from
					// inside this callback.
					mHelper.flagEndAsync();
				}

				mHelper.consumeAsync(audioPurch, mConsumeOldErrorFinishedListener);
				return;
			} else {
				mPurchButon.setEnabled(true);
			}
		}

	};

	/**
	 * Runs after the server accepted the purchase: writes ispaid=1 for this row, and the update
	 * completion reloads the view.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			activePurch = null;
			
			Toast.makeText(AudioActivity.this, R.string.audio_purchases_ok, Toast.LENGTH_SHORT).show();
			ContentValues cv = new ContentValues();
			cv.put("ispaid", 1);
			mQueryHandler.startUpdate(0, null, ContentUris.withAppendedId(MediaProviderMetaData.AUDIO_URI, mAudioId),
					cv, null, null);
		}
	};
	
	/**
	 * Runs when server registration failed: the purchase is consumed on this path too, an alert is
	 * shown, and the row is reloaded.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeErrorFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			activePurch = null;
			
			alert(getString(R.string.audio_purchases_error));
			 Bundle b = new Bundle();
			 b.putLong("mediaId", mAudioId);
			getSupportLoaderManager().restartLoader(LOADER_MEDIA_INFO, b, AudioActivity.this)
					.forceLoad();
		}
	};
	
	/**
	 * Used only for leftover purchases found in the inventory; nothing follows the consume.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeOldErrorFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
		}
	};

	/**
	 * Creates the helper and starts setup; a failed setup shows an error dialog and skips the
	 * inventory query.
	 */
	private void initPurchConfig() {
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		mHelper = new IabHelper(this, base64EncodedPublicKey);

		mHelper.enableDebugLogging(true);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result) {

				if (!result.isSuccess()) {
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				if (mHelper == null)
					return;

				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}


	/**
	 * Adds an "Error: " prefix and shows the text in the same dialog as alert.
	 */
	void complain(String message) {
		alert("Error: " + message);
	}

	/**
	 * Plain dialog with the message and a single OK button that just closes it.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}

	/**
	 * If a rating loader already exists it is restarted, because initLoader would reuse the old
	 * one and ignore the new bundle; for example, a -1 vote after an earlier +1 still sends -1.
	 */
	private void runRateLoader(byte rating) {
		Bundle bundle = new Bundle();
		bundle.putLong("mediaId", mAudioId);
		bundle.putByte("rating", rating);

		Loader webLoader = null;

		if (getSupportLoaderManager().getLoader(LOADER_RATING_WEB) != null) {
			webLoader = getSupportLoaderManager().restartLoader(LOADER_RATING_WEB, bundle, this);
		} else {
			webLoader = getSupportLoaderManager().initLoader(LOADER_RATING_WEB, bundle, this);
		}
		webLoader.forceLoad();
	}

	/**
	 * Maps each loader id to its loader; an unknown id returns null.
	 */
	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		AsyncTaskLoader loader = null;
		switch (id) {
		case LOADER_RATING_WEB:
			loader = new RatingAudioLoader(this, args);
			break;
		case LOADER_MEDIA_INFO:
			// The URI comes from mAudioId; args are ignored here.
			Uri uri = ContentUris.withAppendedId(MediaProviderMetaData.AUDIO_URI, mAudioId);
			loader = new CursorLoader(this, uri, ProjectionConstants.AUDIO_LIST_PROJECTION, null, null, null);
			break;
		case LOADER_PREMIUM:
			loader = new DaysLeftLoader(this);
			break;
		case LOADER_MEDIA_INFO_WEB:
			loader = new AudioInfoLoader(this, args);
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader loader, final Object data) {
		switch (loader.getId()) {

		case LOADER_PREMIUM:
			// The loader's data isn't read; a negative day count from settings opens the access
			// dialog.
			int bonusDays = SettingsWrapper.getInstance(this).getDays();
			if (bonusDays < 0) {
				errorDialog(this, getString(R.string.access_dialog_title), getString(R.string.access_dialog_test));
			}
			break;
		case LOADER_MEDIA_INFO:
			Cursor cursor = (Cursor) data;
			// An empty cursor leaves every view unchanged.
			if (cursor.moveToFirst()) {
				item = AudioItem.getFromCursor(cursor);
				// Formats the date as zero-padded day.month.year.
				String date = new SimpleDateFormat("dd.MM.yyyy").format(item.getDate());
				setTitle(item.getName());
				mTextViewDuration.setText(item.getDurationInTimeFormat());
				mTextViewCount.setText(String.valueOf(item.getVisitCount()));
				mTextViewDate.setText(date);

				mTextViewAuthor.setText(item.getAuthorName());

				// inline images are stripped from the description
				if (!TextUtils.isEmpty(item.getDescription())) {
					// Non-greedy removal of img tags before the HTML is rendered: "a<img src=x>b"
					// becomes "ab".
					mTextViewDescription.setText((Html.fromHtml(item.getDescription().replaceAll("\\<img.*?>",""))));
				} 
				
				mTextViewAuthor.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Clicks are ignored unless the author id is positive.
						if (item.getAuthorId() > 0) {
							AuthorActivity.start(AudioActivity.this, item.getAuthorId());
						}
					}
				});

				// A positive own rating hides the vote buttons and shows the rating icon; any
				// other value offers voting again.
				if (item.getMyRating() > 0) {
					mPlusButton.setVisibility(View.GONE);
					mMinusButton.setVisibility(View.GONE);
					mRatingIcon.setVisibility(View.VISIBLE);
				} else {
					mPlusButton.setVisibility(View.VISIBLE);
					mMinusButton.setVisibility(View.VISIBLE);
					mRatingIcon.setVisibility(View.GONE);
				}

				mRatingView.setText(String.valueOf(item.getRating()));

				checkElementsVisibility();


                // Unpaid: the buy button is shown, the play overlay is hidden and the image click
                // is removed. Paid: the image plays through AccessHandler with the AUDIO action
                // runner.
                if (!item.isPaid()) {
					mPurchButon.setVisibility(View.VISIBLE);
					mImagePlay.setVisibility(View.INVISIBLE);
					mImageView.setOnClickListener(null);
				} else {
					mPurchButon.setVisibility(View.INVISIBLE);
					mImagePlay.setVisibility(View.VISIBLE);
					mImageView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							new AccessHandler(AccessActionFactory.getActionRunner(AccessActionFactory.Actions.AUDIO, AudioActivity.this, item), AudioActivity.this).handleAccess(item);
						}
					});
				}


			}
			break;
		case LOADER_RATING_WEB:
			// The rating result itself isn't read; restarting the cursor loader re-reads the local
			// row.
			getSupportLoaderManager().restartLoader(LOADER_MEDIA_INFO, null, this);
			break;
		case LOADER_MEDIA_INFO_WEB:
			getSupportLoaderManager().restartLoader(LOADER_MEDIA_INFO, null, this);
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the id so a recreated activity can fall back to it.
		outState.putLong(KEY_AUDIO_ID, mAudioId);
	}

	/**
	 * In the background, takes the token of the first account of the app's type and calls
	 * buyAudio. It returns 0 only when the server answers 0, otherwise null. onPostExecute then
	 * consumes the purchase with the success or error listener.
	 */
	class PurchTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			Integer result = null;
			String mAcc = null;
			String mPass = null;
			AccountManager am = AccountManager.get(AudioActivity.this);
			Account[] accs = am.getAccountsByType(MediaProviderMetaData.AUTHORITY);
			// No account, or a failed token request, leaves result null, and the error consume
			// path follows.
			if (accs != null && accs.length > 0) {
				Account acc = accs[0];
				mAcc = acc.name;
				try {
					mPass = am.blockingGetAuthToken(acc, MediaProviderMetaData.AUTHORITY, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// null signals failure; 0 from the server marks a registered purchase
			if (mAcc != null && mPass != null) {
				int res = AccessSyncHelper.buyAudio(mAcc, mPass, mAudioId);

				if (res == 0) {
					result = res;
				}
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// With no pending purchase there is nothing to consume.
			if (activePurch != null) {
				if (result == null) {
					mHelper.consumeAsync(activePurch, mConsumeErrorFinishedListener);
				} else {
					mHelper.consumeAsync(activePurch, mConsumeFinishedListener);
				}
			}
		}

	}
}
