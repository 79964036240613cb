package com.selrivex.chargejuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

import LanlaVio.CFPaymentMethod;
import LanlaVio.CFWallet;
import LanlaVio.LanlaVio_2;
import host.Host;
import standin.StandInServer;

/** Menu row Payments: wallets, add funds, transactions, reservations, cards, adding a card. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentsTest extends AppTestBase {

    @After
    public void unpaid() {
        ReflectionHelpers.setStaticField(com.braintreepayments.api.Card.class, "paid", false);
        ReflectionHelpers.setStaticField(StandInServer.class, "paid", false);
    }

    @Test
    public void walletsTabListsWalletsAndSetsTheDefault() throws Exception {
        LPPaymentsActivity payments = openPayments(JANE, JANE_PASSWORD);
        LPWalletsFragment wallets = fragment(payments, LPWalletsFragment.class);
        ExpandableListView list = wallets.expandableListView;
        waitForText(list, "Holiday wallet");
        assertEquals("[Main wallet, 50.15 EUR, Holiday wallet, 5.0 EUR]", texts(list).toString());
        assertTrue(marked(row(list, "Main wallet")));
        assertFalse(marked(row(list, "Holiday wallet")));

        tapRow(list, "Holiday wallet");
        assertEquals("[Main wallet, 50.15 EUR, Holiday wallet, 5.0 EUR, Add funds, Set as default]", texts(list).toString());
        tap(list.findViewById(R.id.buttonSetDefault));
        waitForText(list, "Holiday wallet", 0);
        assertEquals("[Holiday wallet, 5.0 EUR, Main wallet, 50.15 EUR]", texts(list).toString());
        assertTrue(marked(row(list, "Holiday wallet")));
        assertFalse(marked(row(list, "Main wallet")));
    }

    @Test
    public void addFundsChargesTheChosenCardAndTheWalletGrows() throws Exception {
        LPPaymentsActivity payments = openPayments(JANE, JANE_PASSWORD);
        ExpandableListView list = fragment(payments, LPWalletsFragment.class).expandableListView;
        waitForText(list, "Main wallet");
        tapRow(list, "Main wallet");
        tap(list.findViewById(R.id.buttonAddFunds));
        final LPAddFundsActivity addFunds = next(payments, LPAddFundsActivity.class);
        assertEquals("Visa Number: 1111, Expires: 12/2030", texts(addFunds.findViewById(R.id.spinnerPaymentMethods)).get(0));

        // Billing answers unpaid: the card is declined, the screen stays, the wallet is unchanged.
        ((EditText) addFunds.findViewById(R.id.editTextAmount)).setText("25");
        tap(addFunds.findViewById(R.id.buttonSubmit));
        waitFor("the decline", shows("Funds not added"));
        assertFalse(addFunds.isFinishing());

        ReflectionHelpers.setStaticField(StandInServer.class, "paid", true);
        tap(addFunds.findViewById(R.id.buttonSubmit));
        waitFor("the funds added", shows("Funds added"));
        waitFor("the add-funds screen to close", new Callable<Boolean>() {
            public Boolean call() {
                return addFunds.isFinishing();
            }
        });
        pull(fragment(payments, LPWalletsFragment.class).swipeRefreshLayout);
        waitForText(list, "75.15 EUR");
    }

    @Test
    public void transactionsAndReservationsTabsPageTheUsersEntries() throws Exception {
        LPPaymentsActivity payments = openPayments(JANE, JANE_PASSWORD);
        LPTransactionsFragment transactions = fragment(payments, LPTransactionsFragment.class);
        selectTab(payments, 1);
        waitForText(transactions.listView, "Top-up from Visa **** 1111");
        assertEquals("-9.85 EUR", texts(transactions.listView).get(0));
        assertEquals("Charging session S1", texts(transactions.listView).get(1));
        assertEquals("60.00 EUR", texts(transactions.listView).get(3));

        ReflectionHelpers.setStaticField(StandInServer.class, "paid", true);
        for (int i = 1; i <= 9; i++) {
            topUp("W2", i, "EUR");
        }
        pull(transactions.swipeRefreshLayout);
        final ListView list = transactions.listView;
        waitFor("a page of ten", new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == 11;
            }
        });
        list.setSelection(10);
        waitForText(list, "10 / 11");
        assertEquals("Load more transactions", texts(row(list, "10 / 11")).get(0));
        tapRow(list, "10 / 11");
        list.setSelection(10);
        waitForText(list, "60.00 EUR");
        assertEquals(11, list.getCount());
        assertFalse(texts(list).contains("Load more transactions"));

        selectTab(payments, 2);
        LPReservationsFragment reservations = fragment(payments, LPReservationsFragment.class);
        waitForText(reservations.listView, "Charging session S1");
        assertEquals("20.00 EUR", texts(reservations.listView).get(0));
    }

    @Test
    public void cardsTabShowsCardsAndSetsDefaultAndDeletes() throws Exception {
        LPPaymentsActivity payments = openPayments(JANE, JANE_PASSWORD);
        addCard("tokencc_MasterCard_4444_01_2031");
        selectTab(payments, 3);
        LPPaymentMethodsFragment cards = fragment(payments, LPPaymentMethodsFragment.class);
        final ListView list = cards.listView;
        waitForText(list, "**** **** **** 4444");
        assertEquals("[**** **** **** 1111, 12/2030, **** **** **** 4444, 01/2031]", texts(list).toString());
        assertTrue(marked(row(list, "**** **** **** 1111")));
        assertFalse(marked(row(list, "**** **** **** 4444")));
        assertIcon(R.mipmap.bt_visa, row(list, "12/2030"));
        assertIcon(R.mipmap.bt_mastercard, row(list, "01/2031"));

        tapRow(list, "**** **** **** 4444");
        tap(row(list, "01/2031").findViewById(R.id.buttonSetDefault));
        waitForText(list, "**** **** **** 4444", 0);
        assertTrue(marked(row(list, "**** **** **** 4444")));
        assertFalse(marked(row(list, "**** **** **** 1111")));

        tapRow(list, "**** **** **** 1111");
        View delete = row(list, "12/2030").findViewById(R.id.buttonDeleteMethod);
        int dialogs = ShadowDialog.getShownDialogs().size();
        long now = SystemClock.uptimeMillis();
        delete.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        delete.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, -delete.getWidth(), 5, 0));
        assertEquals("a release off the button deletes nothing", dialogs, ShadowDialog.getShownDialogs().size());
        tap(delete);
        waitFor("the Visa card gone", new Callable<Boolean>() {
            public Boolean call() {
                return !texts(list).contains("12/2030");
            }
        });
        assertEquals("[**** **** **** 4444, 01/2031]", texts(list).toString());
    }

    @Test
    public void addCardFormatsAsTypedAndTheUnpaidStandInDeclines() throws Exception {
        LPPaymentsActivity payments = openPayments(JANE, JANE_PASSWORD);
        selectTab(payments, 3);
        LPPaymentMethodsFragment cards = fragment(payments, LPPaymentMethodsFragment.class);
        waitForText(cards.listView, "12/2030");
        tap(cards.getView().findViewById(R.id.buttonAddMethod));
        LPAddPaymentMethodActivity add = next(payments, LPAddPaymentMethodActivity.class);
        String[] prefixes = {"55", "37", "6011"};
        int[] icons = {R.mipmap.bt_mastercard, R.mipmap.bt_amex, R.mipmap.bt_discover};
        for (int i = 0; i < prefixes.length; i++) {
            ((EditText) add.findViewById(R.id.editTextCardNumber)).setText("");
            type(add, R.id.editTextCardNumber, prefixes[i]);
            assertIcon(icons[i], add.findViewById(R.id.imageViewCard));
        }
        ((EditText) add.findViewById(R.id.editTextCardNumber)).setText("");
        EditText number = type(add, R.id.editTextCardNumber, "4111111111111111");
        assertEquals("4111 1111 1111 1111", number.getText().toString());
        assertIcon(R.mipmap.bt_visa, add.findViewById(R.id.imageViewCard));
        assertEquals("12/30", type(add, R.id.editTextExpirationDate, "1230").getText().toString());
        type(add, R.id.editTextCSCCode, "123");
        tap(add.findViewById(R.id.buttonSubmit));
        waitFor("the declined card", shows("The card was declined."));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Card not added"));
        assertFalse(add.isFinishing());
    }

    // ---- rules these jobs rest on ----

    /** The gap: a first card added from the wallets tab is offered by Add funds. */
    @Test
    public void withoutACardAddFundsLeadsToAddingOneThenCharges() throws Exception {
        LPPaymentsActivity payments = openPayments("john@example.com", "secret34");
        ExpandableListView list = fragment(payments, LPWalletsFragment.class).expandableListView;
        waitForText(list, "20.0 EUR");
        tapRow(list, "Wallet");
        tap(list.findViewById(R.id.buttonAddFunds));
        waitFor("the notice", shows("Please add a payment method first."));
        final LPAddPaymentMethodActivity add = next(payments, LPAddPaymentMethodActivity.class);

        ReflectionHelpers.setStaticField(com.braintreepayments.api.Card.class, "paid", true);
        ReflectionHelpers.setStaticField(StandInServer.class, "paid", true);
        type(add, R.id.editTextCardNumber, "5555555555554444");
        type(add, R.id.editTextExpirationDate, "0131");
        type(add, R.id.editTextCSCCode, "123");
        tap(add.findViewById(R.id.buttonSubmit));
        waitFor("the card added", shows("Card added"));
        waitFor("the add-card screen to close", new Callable<Boolean>() {
            public Boolean call() {
                return add.isFinishing();
            }
        });

        tap(list.findViewById(R.id.buttonAddFunds));
        LPAddFundsActivity addFunds = next(payments, LPAddFundsActivity.class);
        assertEquals("MasterCard Number: 4444, Expires: 01/2031", texts(addFunds.findViewById(R.id.spinnerPaymentMethods)).get(0));
        ((EditText) addFunds.findViewById(R.id.editTextAmount)).setText("10");
        tap(addFunds.findViewById(R.id.buttonSubmit));
        waitFor("the funds added", shows("Funds added"));
        pull(fragment(payments, LPWalletsFragment.class).swipeRefreshLayout);
        waitForText(list, "30.0 EUR");

        selectTab(payments, 3);
        waitForText(fragment(payments, LPPaymentMethodsFragment.class).listView, "**** **** **** 4444");
    }

    @Test
    public void addFundsInAnotherCurrencyFailsAndKeepsTheScreen() throws Exception {
        LPPaymentsActivity payments = openPayments(JANE, JANE_PASSWORD);
        ExpandableListView list = fragment(payments, LPWalletsFragment.class).expandableListView;
        waitForText(list, "Main wallet");
        tapRow(list, "Main wallet");
        tap(list.findViewById(R.id.buttonAddFunds));
        LPAddFundsActivity addFunds = next(payments, LPAddFundsActivity.class);
        int dialogs = ShadowDialog.getShownDialogs().size();
        tap(addFunds.findViewById(R.id.buttonSubmit));
        assertEquals("no amount sends nothing", dialogs, ShadowDialog.getShownDialogs().size());
        ((EditText) addFunds.findViewById(R.id.editTextAmount)).setText("25");
        ((Spinner) addFunds.findViewById(R.id.spinnerCurrency)).setSelection(1);
        tap(addFunds.findViewById(R.id.buttonSubmit));
        waitFor("the failure", shows("Funds not added"));
        Host.settle(1600);
        assertFalse(addFunds.isFinishing());
        final SwipeRefreshLayout layout = fragment(payments, LPWalletsFragment.class).swipeRefreshLayout;
        pull(layout);
        waitFor("the wallets again", new Callable<Boolean>() {
            public Boolean call() {
                return !layout.isRefreshing();
            }
        });
        assertEquals("50.15 EUR", texts(row(list, "Main wallet")).get(1));

        LPSharedManager.sharedManager().paymentMethods.clear();
        LPAddFundsActivity withoutCards = start(LPAddFundsActivity.class, addFunds.getIntent());
        ((EditText) withoutCards.findViewById(R.id.editTextAmount)).setText("25");
        dialogs = ShadowDialog.getShownDialogs().size();
        tap(withoutCards.findViewById(R.id.buttonSubmit));
        assertEquals("no payment method sends nothing", dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aUserWithoutPaymentsSeesTheEmptyViews() throws Exception {
        LPPaymentsActivity payments = openPayments("maria@example.com", "secret56");
        String[] empty = {"No wallets", "No transactions", "No reservations", "No payment methods"};
        for (int tab = 0; tab < empty.length; tab++) {
            selectTab(payments, tab);
            waitForText(payments.findViewById(R.id.viewPagerPayments), empty[tab]);
        }
    }

    // ---- helpers ----

    private LPPaymentsActivity openPayments(String email, String password) throws Exception {
        ActivityController<LPLocationsActivity> launcher = Robolectric.buildActivity(LPLocationsActivity.class, new Intent(Intent.ACTION_MAIN)).setup().visible();
        LPLocationsActivity app = launcher.get();
        launcher.pause().stop();
        logIn(email, password);
        launcher.restart().start().resume();
        tap(app.getActionBar().getCustomView().findViewById(R.id.imageButtonLeft));
        ExpandableListView menu = ((LPMenuActivity) app.leftFrag).expandableListView;
        menu.setSelectedGroup(2);
        Host.settle(100);
        int position = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0));
        menu.performItemClick(menu.getChildAt(position - menu.getFirstVisiblePosition()), position, 0);
        return next(app, LPPaymentsActivity.class);
    }

    /** The screen that the given one started, started as Android would. */
    private static <T extends Activity> T next(final Activity from, Class<T> type) throws Exception {
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                return startedFrom(from) != null;
            }
        });
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    private static void selectTab(LPPaymentsActivity payments, int index) throws Exception {
        payments.getActionBar().getTabAt(index).select();
        Host.settle(100);
    }

    private static EditText type(Activity activity, int id, String text) {
        EditText field = (EditText) activity.findViewById(id);
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
        return field;
    }

    /** A tap on the list's row that shows the text, as the list hands it on. */
    private static void tapRow(AbsListView list, String text) throws Exception {
        Host.settle(50);
        View row = row(list, text);
        int position = list.getFirstVisiblePosition() + list.indexOfChild(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Host.settle(50);
    }

    private static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text + ": " + texts(list));
    }

    /** Whether the row's status dot has the app's green (the default one). */
    private static boolean marked(View row) {
        Bitmap dot = ((BitmapDrawable) row.findViewById(R.id.viewStatus).getBackground()).getBitmap();
        return dot.getPixel(dot.getWidth() / 2, dot.getHeight() / 2) == row.getResources().getColor(R.color.green_chargejuice);
    }

    private static void assertIcon(int mipmap, View view) {
        ImageView image = view instanceof ImageView ? (ImageView) view : (ImageView) view.findViewById(R.id.imageViewCard);
        assertEquals(mipmap, Shadows.shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    /**
     * A finger pulling the list down from its top. The layout then shows its spinner and calls
     * its listener when the spinner's animation ends; Robolectric draws no frames, so that last
     * step is handed on here.
     */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, 5 + 60 * i, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 605, 0));
        assertTrue(layout.isRefreshing());
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    private static Callable<Boolean> shows(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text);
            }
        };
    }

    private static void waitForText(View view, String text) throws Exception {
        waitForText(view, text, -1);
    }

    /** Waits until the view shows the text (at the given index among its texts, or anywhere). */
    private static void waitForText(final View view, final String text, final int index) throws Exception {
        waitFor(text, new Callable<Boolean>() {
            public Boolean call() {
                List<String> texts = texts(view);
                return index < 0 ? texts.contains(text) : texts.size() > index && texts.get(index).equals(text);
            }
        });
    }

    private static String token() {
        return LPSharedManager.sharedManager().getStoredCredential().accessToken;
    }

    /** A top-up through the app's client, as Add funds sends it. */
    private static void topUp(String wallet, long amount, String currency) throws Exception {
        final boolean[] done = {false};
        LPSharedManager.sharedManager().chargeFunctions.addWalletFunds(wallet, "braintree", "card-U1-1", amount, currency, token(), new LanlaVio_2.CFWalletListener() {
            public void successful(CFWallet wallet) {
                done[0] = true;
            }

            public void failure(Throwable error) {
            }
        });
        waitFor("the top-up", new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
    }

    /** A card saved through the app's client from a nonce, as the add-card screen sends it. */
    private static void addCard(String nonce) throws Exception {
        final boolean[] done = {false};
        LPSharedManager.sharedManager().chargeFunctions.addPaymentMethod("braintree", nonce, token(), new LanlaVio_2.CFPaymentMethodListener() {
            public void successful(CFPaymentMethod method) {
                done[0] = true;
            }

            public void failure(Throwable error) {
            }
        });
        waitFor("the card", new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
    }

    private static <T extends Fragment> T fragment(LPPaymentsActivity payments, Class<T> type) {
        for (Fragment f : payments.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static List<String> texts(View view) {
        return Host.visibleTexts(view);
    }
}
