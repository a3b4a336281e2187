/*
 * Checks which indexes LockManager reports as unlocked, based on the purchase list string and the
 * purchases list held in AppState, and that asking to unlock a locked index posts a CodeMessage on
 * the default EventBus. LockManager and AppState are shared singletons, so state set by one test
 * is still there in the next unless it is undone. forgetPurchases undoes it after every test.
 */
package com.ralsato.ghostlens.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralsato.ghostlens.AppState;
import com.ralsato.ghostlens.payload.CodeMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockManagerTest {

    /**
     * Records the code of each CodeMessage it receives while registered. It is registered only
     * around the call under test, so posts made elsewhere are not recorded.
     */
    public static class Screen {
        final List<Integer> codes = new ArrayList<>();

        @Subscribe
        public void onGenericEvent(CodeMessage message) {
            codes.add(message.getCode());
        }
    }

    /**
     * Clears both purchase sources and the rated flag after each test, so a purchase made in one
     * test cannot unlock indexes in a later one.
     */
    @After
    public void forgetPurchases() {
        AppState.getInstance().setPurchaseList(null);
        AppState.getInstance().setPurchases(new ArrayList<String>());
        LockManager.getInstance().rated = false;
    }

    @Test
    public void unpaidOpensOnlyTheFreeCategoryAndAsksForThePurchase() {
        LockManager locks = LockManager.getInstance();
        // With rated set to true and nothing bought, only index 0 is open.
        locks.rated = true;
        assertTrue(locks.isUnlocked(0));
        assertFalse(locks.isUnlocked(1));
        assertFalse(locks.isUnlocked(2));

        Screen screen = new Screen();
        EventBus.getDefault().register(screen);
        try {
            locks.requestUnlock(2, RuntimeEnvironment.getApplication());
        } finally {
            EventBus.getDefault().unregister(screen);
        }
        // Exactly one CodeMessage with code 0 is expected; a second post or a different code fails
        // this list comparison.
        assertEquals(List.of(0), screen.codes);
    }

    @Test
    public void storedPurchaseOpensEveryCategory() {
        // The purchase is stored as the product id followed by a semicolon, the same form as the
        // list in the next test.
        new SettingsStore().setPurchaseList(AppState.getInstance().getProductId() + ";").apply();
        LockManager locks = LockManager.getInstance();
        assertTrue(locks.isUnlocked(1));
        assertTrue(locks.isUnlocked(2));
    }

    @Test
    public void otherProductsOrRestoredOwnershipDecide() {
        AppState state = AppState.getInstance();
        // A list naming only another product keeps index 1 locked. Adding the product id to the
        // purchases list alone then unlocks it.
        state.setPurchaseList("unlock_all_old;");
        assertFalse(LockManager.getInstance().isUnlocked(1));
        state.setPurchases(List.of(state.getProductId()));
        assertTrue(LockManager.getInstance().isUnlocked(1));
    }
}
