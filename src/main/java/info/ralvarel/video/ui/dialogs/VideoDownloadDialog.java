/*
 * Offers a choice between high and low quality and passes the media id from the fragment arguments
 * to DownloadHelper, with a flag for the chosen quality. The dialog must be made through
 * newInstance, because onCreateDialog reads the id from the arguments bundle that it sets.
 */
package info.ralvarel.video.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import info.ralvarel.video.R;
import info.ralvarel.video.data.DownloadHelper;

/**
 * Диалоговое окно выбора качества скачивания
 *
 */
public class VideoDownloadDialog extends DialogFragment {

    private static final String KEY_MEDIA_ID = "key_name";
    private Dialog dialog;
    private Long mMediaId;

    public static VideoDownloadDialog newInstance(long mediaId) {
        VideoDownloadDialog dialog = new VideoDownloadDialog();
        Bundle b = new Bundle();
        b.putLong(KEY_MEDIA_ID, mediaId);
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Read on each dialog creation, so the id is restored from the saved arguments when the
        // fragment is recreated.
        mMediaId = getArguments().getLong(KEY_MEDIA_ID);
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

        final CharSequence items[] = {
                getString(R.string.high_quality),
                getString(R.string.low_quality),};
        b.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // which is the index into items: 0 is high quality (flag true), 1 is low quality
                // (flag false).
                switch (which) {
                    case 0:
                        DownloadHelper.getInstance(getActivity()).downloadRequest(mMediaId, true);
                        break;
                    case 1:
                        DownloadHelper.getInstance(getActivity()).downloadRequest(mMediaId, false);
                        break;
                }
            }
        });

        dialog = b.create();

        return dialog;
    }
}
