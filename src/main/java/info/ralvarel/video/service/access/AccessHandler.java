/*
 * Chooses which ActionRunner callback to fire for an item by checking, in order, network state,
 * whether the signed-in account is the demo account, and then the item's access rules. Each call
 * fires at most one callback, and the runner supplied at construction does the actual work or
 * shows the message.
 */
package info.ralvarel.video.service.access;

import android.content.Context;

import info.ralvarel.video.Utils;
import info.ralvarel.video.data.SettingsWrapper;
import info.ralvarel.video.service.authorization.DiamondAuthUtils;
import info.ralvarel.video.service.pojo.AudioItem;
import info.ralvarel.video.service.pojo.MediaItem;

public class AccessHandler {

    private ActionRunner mRunner;
    private Context mContext;

    public AccessHandler(ActionRunner runner, Context context) {
        this.mRunner = runner;
        this.mContext = context;
    }

    /**
     * Being offline overrides everything else. A demo user is blocked only from non-free items. A
     * regular user gets access while the stored days stay above zero or the item is free: days 0
     * with a free item still reaches processAcess.
     */
    public void handleAccess(MediaItem item) {
        if (Utils.isOnline()) {
            if (DiamondAuthUtils.isDemo(mContext) && !item.isFree()) {
                mRunner.processDemo();
            } else {
                int remainingDays = SettingsWrapper.getInstance(mContext).getDays();
                if (remainingDays > 0 || item.isFree()) {
                    mRunner.processAcess();
                } else {
                    mRunner.processSubscribe();
                }
            }
        } else {
            mRunner.processNoInternet();
        }
    }

    /**
     * Demo users are blocked from every audio item here, whatever its price. Otherwise a paid item
     * gets access and an unpaid one prompts a subscription.
     */
    public void handleAccess(AudioItem item) {
        if (Utils.isOnline()) {
            if (DiamondAuthUtils.isDemo(mContext)) {
                mRunner.processDemo();
            } else {
                if (item.isPaid()) {
                    mRunner.processAcess();
                } else {
                    mRunner.processSubscribe();
                }
            }
        } else {
            mRunner.processNoInternet();
        }
    }

    /**
     * This reverses handleAccess for audio: an item not yet paid goes to processAcess, while an
     * already paid item fires no callback at all.
     */
    public void handleAccessBuy(AudioItem item) {
        if (Utils.isOnline()) {
            if (DiamondAuthUtils.isDemo(mContext)) {
                mRunner.processDemo();
            } else {
                if (!item.isPaid()) {
                    mRunner.processAcess();
                }
            }
        } else {
            mRunner.processNoInternet();
        }
    }

}
