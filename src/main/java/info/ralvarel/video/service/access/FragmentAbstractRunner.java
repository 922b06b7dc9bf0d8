/*
 * Shared base for runners hosted by a Fragment. It keeps the item and fragment and supplies the
 * offline, demo and subscription responses, leaving processAcess to subclasses.
 */
package info.ralvarel.video.service.access;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import info.ralvarel.video.R;
import info.ralvarel.video.service.pojo.MediaItem;
import info.ralvarel.video.ui.activities.InteractActivity;
import info.ralvarel.video.ui.dialogs.DemoRegDialog;

public abstract class FragmentAbstractRunner implements ActionRunner {

    protected MediaItem item;
    protected Fragment fragment;

    protected FragmentAbstractRunner(MediaItem item, Fragment fragment) {
        this.item = item;
        this.fragment = fragment;
    }

    @Override
    public void processNoInternet() {
        // The fragment must be attached, since its activity is the toast context.
        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.inet_disabled), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void processDemo() {
        DialogFragment dg = new DemoRegDialog();
        // Uses the fragment's own fragment manager rather than the activity's support manager that
        // the activity runners use.
        dg.show(fragment.getFragmentManager(), "demoDialog");
    }

    @Override
    public void processSubscribe() {
        // Title and message come from the same access resources as the activity-hosted runners.
        InteractActivity.errorDialog(fragment.getActivity(), fragment.getString(R.string.access_dialog_title), fragment.getString(R.string.access_dialog_test));
    }

}
