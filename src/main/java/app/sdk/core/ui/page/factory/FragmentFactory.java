/*
 * Maps a page id to a new Fragment by checking, in order, two fixed ids, the password-channel set
 * and the pay-type registry. The first match wins, so an id that belongs to several groups gets
 * the earliest page in that order.
 */
package app.sdk.core.ui.page.factory;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import app.core.pay.ChannelIds;
import app.core.pay.PayTypeRegistry;
import app.sdk.core.ui.page.PayTypePage;

import cn.m4399.recharge.ui.fragment.concrete.card.CardPayFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.WoCfmFragment;
import cn.m4399.recharge.ui.fragment.other.MainFragment;
import cn.m4399.recharge.utils.common.Logger;

/**
 * Builds the page of a page id: 67 is the main page, 80 the SMS captcha confirm page, the game-card
 * channels their card page, and any other id with a loaded pay type is that channel's pay page.
 */
public final class FragmentFactory {
    private FragmentFactory() {
    }

    /**
     * Returns null for an id with no page; the caller ignores it.
     */
    public static Fragment createFragment(int pageId, FragmentActivity host) {
        if (pageId == 67) {
            return new MainFragment();
        }
        if (pageId == 80) {
            return new WoCfmFragment();
        }
        // Checked before the registry: a card channel that also has a registered pay type still
        // gets CardPayFragment, not PayTypePage.
        if (ChannelIds.passwordChannels.contains(pageId)) {
            return new CardPayFragment();
        }
        if (PayTypeRegistry.getById(pageId) != null) {
            return new PayTypePage();
        }
        // Unknown ids are only logged, never thrown; for example an id that is neither 67, 80, a
        // card channel nor a registered type logs and returns null.
        Logger.logVerboseFormat("No page for id: %d", pageId);
        return null;
    }
}
