/*
 * Shows one author's name, photo and description, loaded by a CursorLoader from the authors
 * content URI for the id passed in the arguments. onCreateView also starts AdditionalRequestTask,
 * which requests the author details through SyncApiHelper using the first account of the app's
 * type; this fragment never reads that request's outcome. Tapping the description toggles it
 * between full length and 12 lines, with an arrow image tracking the state. If the provider
 * returns no row, the host activity is finished.
 */
package info.ralvarel.video.ui.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import info.ralvarel.video.R;
import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.service.syncronization.exception.ApiAuthException;
import info.ralvarel.video.service.syncronization.exception.ApiHttpException;
import info.ralvarel.video.service.syncronization.exception.ApiIOException;
import info.ralvarel.video.service.syncronization.exception.ApiParseException;
import info.ralvarel.video.service.syncronization.synchelper.SyncApiHelper;

import java.io.IOException;

/**
 * информационное окно о лекторе
 *
 */
public class AuthorInfoFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Key used both for the fragment arguments and for the saved instance state.
     */
    public final static String KEY_AUTHOR_ID = "authorid";
    /**
     * Stays 0 when no arguments are given; onCreateLoader appends it to the authors URI as it is.
     */
    private long mAuthorId;
    protected CursorLoader mAuthorCursorLoader;
    private ImageView mImageView;
    private TextView mTextViewDescription;
    private ImageView mArrowImage;

    private ImageLoader mImageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mAuthorId = bundle.getLong(KEY_AUTHOR_ID);
        }

        mImageLoader = ImageLoader.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_author_info, null);

        // Only a negative id from the arguments leads to reading the saved state, with -1 as the
        // fallback when the key is absent.
        if (mAuthorId < 0) {
            mAuthorId = savedInstanceState.getLong(KEY_AUTHOR_ID, -1);
        }

        mTextViewDescription = (TextView) view.findViewById(R.id.textDescr);
        mImageView = (ImageView) view.findViewById(R.id.imageView);
        mArrowImage = (ImageView) view.findViewById(R.id.imageView2);
        mArrowImage.setImageResource(R.drawable.down);

        mTextViewDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag marks the expanded state, null meaning collapsed. The first tap expands
                // to Integer.MAX_VALUE lines with the up arrow, and the next restores 12 lines
                // with the down arrow.
                if (mTextViewDescription.getTag() == null) {
                    mTextViewDescription.setMaxLines(Integer.MAX_VALUE);
                    mTextViewDescription.setTag(true);
                    mArrowImage.setImageResource(R.drawable.up);
                } else {
                    mTextViewDescription.setMaxLines(12);
                    mTextViewDescription.setTag(null);
                    mArrowImage.setImageResource(R.drawable.down);
                }
            }
        });

        // The loader and the background request run independently, so the stored row is shown
        // without waiting for the request.
        getLoaderManager().initLoader(-1, null, this);

        // A new task is started on each onCreateView, so every view creation issues another
        // request.
        AdditionalRequestTask task = new AdditionalRequestTask();
        task.execute();

        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {

        // For id 42 the URI becomes AUTHORS_URI with "/42" appended, addressing a single author
        // row.
        Uri uri = ContentUris.withAppendedId(MediaProviderMetaData.AUTHORS_URI, mAuthorId);
        String[] projection = {"_id", "name", "imagelink", "description"};
        mAuthorCursorLoader = new CursorLoader(getActivity(), uri, projection, null, null, null);
        return mAuthorCursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        // Column indexes are looked up by name and match the projection built in onCreateLoader.
        int indexName = cursor.getColumnIndex("name");
        int indexDescr = cursor.getColumnIndex("description");
        int indexImage = cursor.getColumnIndex("imagelink");

        // Only the first row is read, since the URI targets a single id.
        if (cursor.moveToFirst()) {
            String name = cursor.getString(indexName);
            String descr = cursor.getString(indexDescr);
            String image = cursor.getString(indexImage);

            getActivity().setTitle(name);

            // An empty or null description leaves the text view unchanged.
            if (!TextUtils.isEmpty(descr)) {
                // img tags are stripped before HTML parsing, the lazy .*? stopping at the first
                // '>'; for example "a<img src=x>b" becomes "ab", so no images are inlined.
                mTextViewDescription.setText(Html.fromHtml(descr.replaceAll("\\<img.*?>", "")));
            }

            // The photo is cached in memory and on disk, fades in over 700 ms and shows the grey
            // colour while loading.
            DisplayImageOptions specialOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
                    .displayer(new FadeInBitmapDisplayer(700))
                    .showImageOnLoading(R.color.grey_color)
                    .build();
            mImageLoader.displayImage(image, mImageView, specialOptions);

        } else {
            getActivity().finish();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreateView can recover the id when the arguments do not give a valid
        // one.
        outState.putLong(KEY_AUTHOR_ID, mAuthorId);
    }

    /**
     * Отдельный поток для получения дополнительной информации об авторе через синхронизацию
     */
    private class AdditionalRequestTask extends AsyncTask<Void, Void, Void> {
        // Taken while the fragment is attached: the request may still run after it is detached.
        private final Context mContext = getActivity().getApplicationContext();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Account acc = null;

            AccountManager am = AccountManager.get(mContext);
            Account[] accs = am.getAccountsByType(MediaProviderMetaData.AUTHORITY);
            // The first account of the app's type is used; with none, the request is skipped and
            // the task ends having done nothing.
            if (accs != null && accs.length > 0) {
                acc = accs[0];
            }

            if (acc != null) {

                // Every failure below is printed and swallowed, so the screen shows only what the
                // loader delivers.
                try {

                    // Blocks this background thread until a token is available; true asks the
                    // account manager to notify the user if authentication fails.
                    String authToken = AccountManager.get(mContext).blockingGetAuthToken(acc, MediaProviderMetaData.AUTHORITY, true);
                    SyncApiHelper helper = new SyncApiHelper(mContext, acc.name, authToken);
                    helper.requestAuthorDetail(mAuthorId);
                } catch (OperationCanceledException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (AuthenticatorException e) {
                    e.printStackTrace();
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (ApiIOException e) {
                    e.printStackTrace();
                } catch (ApiHttpException e) {
                    e.printStackTrace();
                } catch (ApiParseException e) {
                    e.printStackTrace();
                } catch (ApiAuthException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }
}
