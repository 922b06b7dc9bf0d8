/*
 * Asks for high or low playback quality, stops the audio player service, then opens
 * VideoPlayerActivity with the link for that choice. newInstance packs title, author and both
 * links into the arguments. onCreateDialog reads them back into fields, and the item click uses
 * those fields.
 */
package info.ralvarel.video.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import info.ralvarel.video.R;
import info.ralvarel.video.service.PlayerService;
import info.ralvarel.video.ui.activities.VideoPlayerActivity;

/**
 * Диалоговое окно выбора качества воспроизведения видео
 *
 */
public class VideoPlayDialog extends DialogFragment {

    private static final String KEY_HQLINK = "key_hqlink";
    private static final String KEY_LQLINK = "key_lqlink";
    private static final String KEY_NAME = "key_name";
    private static final String KEY_AUTHOR = "key_author";
    /**
     * Fixed URI sent as PlayerService's URI extra together with the stop command.
     */
    private static final String DUMMY_URI = "http://storage.example/audio/84588321.mp3";
    private Dialog dialog;
    private String mHqLink;
    private String mLqLink;
    private String mName;
    private String mAuthor;

    public static VideoPlayDialog newInstance(String name, String author, String hqLink, String lqLink) {
        VideoPlayDialog dialog = new VideoPlayDialog();
        Bundle b = new Bundle();
        b.putString(KEY_NAME, name);
        b.putString(KEY_AUTHOR, author);
        b.putString(KEY_HQLINK, hqLink);
        b.putString(KEY_LQLINK, lqLink);
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // All four values come from the arguments, so they are restored when the fragment is
        // recreated; a missing key yields null.
        mName = getArguments().getString(KEY_NAME);
        mAuthor = getArguments().getString(KEY_AUTHOR);
        mHqLink = getArguments().getString(KEY_HQLINK);
        mLqLink = getArguments().getString(KEY_LQLINK);

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

        // The order of these entries sets the which index handled in the click listener.
        final CharSequence items[] = {
                getString(R.string.high_quality),
                getString(R.string.low_quality),};
        b.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // One intent carries the name, author and URI extras plus the command, and is used
                // for both the start and the stop call.
                Intent intent = new Intent(getActivity(), PlayerService.class);
                intent.putExtra(PlayerService.KEY_NAME, mName);
                intent.putExtra(PlayerService.KEY_AUTHOR, mAuthor);
                intent.putExtra(PlayerService.KEY_URI, DUMMY_URI);

                // Sends the stop command to the audio player service and then stops it, so audio
                // playback ends before the video player opens.
                getActivity().startService(intent.putExtra(PlayerService.KEY_COMMAND, PlayerService.COMMAND_STOP));
                getActivity().stopService(intent);

                // which follows the order of items: 0 opens the high-quality link, 1 the
                // low-quality one.
                switch (which) {
                    case 0:
                        VideoPlayerActivity.start(getActivity(), mHqLink);
                        break;
                    case 1:
                        VideoPlayerActivity.start(getActivity(), mLqLink);
                        break;
                }
            }
        });

        dialog = b.create();

        return dialog;
    }
}
