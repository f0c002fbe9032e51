/*
 * Drives MainActivity through Robolectric, starting it from the package's launch intent and then
 * clicking views, typing into fields and reading back text, enabled state, toasts, dialogs and
 * started intents. Each test first resets static premium and billing state, because static fields
 * outlive any one activity. The helpers share the activity field, which launch replaces, so a test
 * can relaunch to start again from empty fields. Billing is steered through BillingClient's static
 * heldPurchases list and serviceReachable flag, and the press counter through the default shared
 * preferences key calcCount.
 */
package com.dalverex.timelapsecalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** What the calculator offers, each through MainActivity as the manifest's launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Opaque text colour a checkbox is expected to show once another choice has disabled it.
     */
    private static final int GREY = 0xff5b5b5b;
    /**
     * Robolectric's application context; its package manager serves both install and the launch
     * intent, and its default preferences hold calcCount.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Replaced by each launch; every helper reads views from whichever activity was started last.
     */
    private MainActivity activity;

    @Before
    public void unpaidStore() {
        // Static fields keep their values across tests in one run, so without this reset a premium
        // purchase or an unreachable service from an earlier test would change how the next launch
        // behaves.
        MainActivity.isPremiumPurchased = false;
        BillingClient.heldPurchases.clear();
        BillingClient.serviceReachable = true;
    }

    private void launch() {
        // The package manager supplies the launch intent, so the activity starts as the manifest's
        // launcher entry would start it.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start, resume and visible, so the layout and
        // its startup work exist before the looper is idled.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
    }

    private static void idle() {
        // Runs tasks posted to the main looper, such as billing callbacks and toasts, so
        // assertions see their effects; click calls it after every press for the same reason.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Sets text without idling; the value is read only when Calculate is pressed.
     */
    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean enabled(int id) {
        return activity.findViewById(id).isEnabled();
    }

    /** Checks the two boxes, types their values, picks the frame rate (0 for none) and presses Calculate. */
    private void calculate(int box1, int field1, String value1, int box2, int field2, String value2, int frameRate) {
        // Boxes are clicked before typing, since checking one disables its opposites and moves
        // focus to its field.
        click(box1);
        click(box2);
        type(field1, value1);
        type(field2, value2);
        if (frameRate != 0) click(frameRate);
        click(R.id.calcTimelapse);
    }

    private Purchase holdPaidPremium() {
        // A purchased premium item with a fixed token; adding it to heldPurchases makes a launch
        // that follows see premium as owned.
        Purchase purchase = new Purchase(MainActivity.inAppItemPremium, "token-1", Purchase.PurchaseState.PURCHASED);
        BillingClient.heldPurchases.add(purchase);
        return purchase;
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package with Robolectric's package manager, so installed-app checks find
        // it; no launcher activity is added.
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private int premiumImage() {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so the image can
        // be matched against R.drawable.premium or premiumon.
        return shadowOf(((ImageView) activity.findViewById(R.id.imageViewPremium)).getDrawable()).getCreatedFromResId();
    }

    private AlertDialog shownDialog() {
        // getLatestAlertDialog still returns a dialog after dismissal, so isShowing filters it out
        // and null means nothing is on screen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void assertBrowsable(String url) {
        // getNextStartedActivity removes the intent from the queue, so each started activity is
        // checked once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void launchShowsCalculatorRequestsBannerAndConnectsBillingUnpaid() {
        launch();
        assertTrue(activity.findViewById(R.id.calcTimelapse).isShown());
        assertFalse(activity.getSupportActionBar().isShowing());
        View banner = activity.findViewById(R.id.adView);
        assertTrue(banner.getBackground() != null && banner.getVisibility() == View.VISIBLE);
        // True because the @Before leaves serviceReachable set.
        assertTrue(activity.isConnectedToGooglePlay);
        assertFalse(MainActivity.isPremiumPurchased);
        assertEquals(R.drawable.premium, premiumImage());
    }

    @Test
    public void twoBoxesAtATimeAndUncheckingFreesThem() {
        launch();
        // Checking images disables time-lapse and moves focus to the images field.
        click(R.id.numImagesCheckBox);
        assertTrue(activity.findViewById(R.id.numImages).isFocused());
        assertFalse(enabled(R.id.timelapseCheckbox) || enabled(R.id.timelapseDuration));
        click(R.id.intervalCheckbox);
        assertFalse(enabled(R.id.shootingCheckbox) || enabled(R.id.shootingDuration));
        assertEquals(GREY, ((CheckBox) activity.findViewById(R.id.shootingCheckbox)).getCurrentTextColor());

        // Unchecking interval frees only shooting; time-lapse stays off while images is still
        // checked, so each box keeps its own exclusion.
        click(R.id.intervalCheckbox);
        assertTrue(enabled(R.id.shootingCheckbox) && enabled(R.id.shootingDuration));
        assertFalse("images still excludes time-lapse", enabled(R.id.timelapseCheckbox));
        click(R.id.numImagesCheckBox);
        assertTrue(enabled(R.id.timelapseCheckbox) && enabled(R.id.timelapseDuration));
    }

    @Test
    public void timeLapseExcludesNumberOfImages() {
        launch();
        // Time-lapse and images exclude each other, just as shooting and interval do.
        click(R.id.timelapseCheckbox);
        assertFalse(enabled(R.id.numImagesCheckBox) || enabled(R.id.numImages));
        click(R.id.shootingCheckbox);
        assertFalse(enabled(R.id.intervalCheckbox));
        click(R.id.shootingCheckbox);
        assertTrue(enabled(R.id.intervalCheckbox));
        assertFalse(enabled(R.id.numImagesCheckBox));
    }

    @Test
    public void calculateFillsTheOtherTwoFieldsAndTheSize() {
        launch();
        click(R.id.jpegCheckbox);
        click(R.id.rawCheckbox);
        type(R.id.jpegSize, "10");
        // 300 images at 5 s is 1500 s, shown as 25 minutes; 300 / 24 fps is 12.5 s, shown as 12;
        // size is (10 + 30) × 300 = 12000 MB, shown as 12.0GB.
        calculate(R.id.numImagesCheckBox, R.id.numImages, "300", R.id.intervalCheckbox, R.id.interval, "5", R.id.frameRate24);
        assertEquals("25", text(R.id.shootingDuration));
        assertEquals("12", text(R.id.timelapseDuration));
        assertEquals("12.0GB", text(R.id.totalSize)); // (10 + default RAW 30) MB × 300

        type(R.id.numImages, "24000"); // results longer than the fields' three typed digits
        // 24000 × 5 s is 120000 s, or 2000 minutes; 24000 / 24 fps is 1000 s.
        click(R.id.calcTimelapse);
        assertEquals("2000", text(R.id.shootingDuration));
        assertEquals("1000", text(R.id.timelapseDuration));
    }

    @Test
    public void everyPairWithItsFrameRate() {
        launch();
        // 25 minutes is 1500 s, and 1500 s over 300 images gives an interval of 5; 300 / 30 fps
        // gives 10 s.
        calculate(R.id.numImagesCheckBox, R.id.numImages, "300", R.id.shootingCheckbox, R.id.shootingDuration, "25", R.id.frameRate30);
        assertEquals("5", text(R.id.interval));
        assertEquals("10", text(R.id.timelapseDuration));

        // Relaunching gives each pair empty fields and freshly enabled boxes.
        launch();
        // 1500 s / 5 s gives 300 images; 300 / 60 fps gives 5 s.
        calculate(R.id.intervalCheckbox, R.id.interval, "5", R.id.shootingCheckbox, R.id.shootingDuration, "25", R.id.frameRate60);
        assertEquals("300", text(R.id.numImages));
        assertEquals("5", text(R.id.timelapseDuration));

        launch();
        // 12 s at one image a second is 12 images; 12 × 5 s is 60 s, shown as 1 minute.
        calculate(R.id.intervalCheckbox, R.id.interval, "5", R.id.timelapseCheckbox, R.id.timelapseDuration, "12", 0);
        assertEquals("12", text(R.id.numImages)); // no frame rate chosen: 1 image a second
        assertEquals("1", text(R.id.shootingDuration));

        launch();
        // 12 s × 24 fps is 288 images; 1500 s / 288 is about 5.2, shown as 5.
        calculate(R.id.shootingCheckbox, R.id.shootingDuration, "25", R.id.timelapseCheckbox, R.id.timelapseDuration, "12", R.id.frameRate24);
        assertEquals("288", text(R.id.numImages));
        assertEquals("5", text(R.id.interval));
    }

    @Test
    public void sizeInMegabytesBelowAThousandAndGigabytesFromIt() {
        launch();
        click(R.id.jpegCheckbox);
        type(R.id.jpegSize, "3");
        type(R.id.rawSize, "20"); // RAW unchecked: not counted
        calculate(R.id.numImagesCheckBox, R.id.numImages, "300", R.id.intervalCheckbox, R.id.interval, "5", 0);
        // 3 MB × 300 = 900 MB, below 1000 so it stays in MB.
        assertEquals("900MB", text(R.id.totalSize));

        type(R.id.jpegSize, "10");
        type(R.id.numImages, "100");
        click(R.id.calcTimelapse);
        // 10 MB × 100 = 1000 MB, the first total shown in GB.
        assertEquals("1.0GB", text(R.id.totalSize));

        type(R.id.jpegSize, ""); // default JPG 25
        click(R.id.calcTimelapse);
        // 25 MB × 100 = 2500 MB, shown as 2.5GB.
        assertEquals("2.5GB", text(R.id.totalSize));
    }

    @Test
    public void missingOrZeroValueShowsCentredToastAndComputesNothing() {
        launch();
        // A zero counts like a blank: the toast appears and no result is written.
        calculate(R.id.numImagesCheckBox, R.id.numImages, "0", R.id.intervalCheckbox, R.id.interval, "5", 0);
        assertEquals("Please enter non-zero values", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
        assertEquals("", text(R.id.shootingDuration));

        // Cleared so the next assertion can only pass on a new toast.
        ShadowToast.reset();
        type(R.id.numImages, "300");
        type(R.id.interval, "");
        click(R.id.calcTimelapse);
        assertEquals("Please enter non-zero values", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.shootingDuration));
    }

    @Test
    public void everyPressIsCountedAndEveryEighthShowsTheInterstitialThenThePremiumDialog() {
        launch();
        // No boxes are checked, yet the press is still counted; at count 0 the interstitial shows,
        // and closing it opens the premium dialog.
        click(R.id.calcTimelapse);
        AlertDialog dialog = shownDialog();
        assertTrue("count 0 shows the interstitial, its close the dialog", dialog != null);
        dialog.dismiss();
        click(R.id.calcTimelapse);
        assertNull(shownDialog());
        // The stored counter rises on each press, even when no values were entered.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(context).getInt("calcCount", 0));
    }

    @Test
    public void interstitialSkippedForPremiumOrWithTheIntervalometerInstalled() {
        holdPaidPremium();
        // At count 8 the interstitial would be due, so only the held premium purchase can explain
        // why nothing shows.
        launchAtCount(8);
        click(R.id.calcTimelapse);
        assertNull(shownDialog());

        BillingClient.heldPurchases.clear();
        // Undone by hand, because @Before runs only once per test.
        MainActivity.isPremiumPurchased = false;
        install("com.dalverex.intervalometer");
        launchAtCount(8);
        click(R.id.calcTimelapse);
        assertNull(shownDialog());
    }

    private void launchAtCount(int calcCount) {
        // commit() writes synchronously, so the count is stored before the activity reads it
        // during launch.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("calcCount", calcCount).commit();
        launch();
    }

    @Test
    public void resetClearsTheFieldsAndTheTotal() {
        launch();
        click(R.id.jpegCheckbox);
        type(R.id.jpegSize, "10");
        type(R.id.rawSize, "20");
        calculate(R.id.numImagesCheckBox, R.id.numImages, "300", R.id.intervalCheckbox, R.id.interval, "5", 0);
        click(R.id.resetConf);
        for (int id : new int[]{R.id.numImages, R.id.interval, R.id.shootingDuration, R.id.timelapseDuration, R.id.jpegSize, R.id.rawSize})
            assertEquals("", text(id));
        // The total returns to its label string, not to empty.
        assertEquals(activity.getString(R.string.totalSize), text(R.id.totalSize));
    }

    @Test
    public void relatedAppMissingOpensItsStorePage() {
        launch();
        // With no intervalometer package installed, the click falls back to a browsable store
        // link.
        click(R.id.imageViewintevalometer);
        assertBrowsable("https://play.google.com/store/apps/details?id=com.dalverex.intervalometer");
    }

    @Test
    public void relatedAppInstalledOpensWithItsLauncherOnly() {
        install("com.dalverex.intervalometer");
        install("com.dalverex.timelab");
        // Only timelab gets a launcher activity to resolve; intervalometer stays installed without
        // one.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.dalverex.timelab");
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.dalverex.timelab";
        launcher.activityInfo.name = "com.dalverex.timelab.Start";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(main, launcher);
        launch();
        click(R.id.imageViewTimelab);
        assertEquals("com.dalverex.timelab.Start", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.imageViewintevalometer);
        assertNull("installed without a launcher: nothing opens", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void websiteButtonOpensTheWebsite() {
        launch();
        click(R.id.buttonWebsite);
        assertBrowsable("https://www.photo-apps.example");
    }

    @Test
    public void premiumDialogPurchaseLaunchesBillingWhichAnswersUnpaid() {
        launch();
        // No purchase is held, so the billing flow answers unpaid and the activity shows its
        // Play-connection error.
        click(R.id.imageViewPremium);
        AlertDialog dialog = shownDialog();
        assertEquals("Premium purchase", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Purchase error: Please make sure your device is connected to Google Play online", ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.isPremiumPurchased);
    }

    @Test
    public void withoutBillingConnectionPurchaseSaysNotConnected() {
        // Set before launch, so the connection attempt at startup fails and shows its toast.
        BillingClient.serviceReachable = false;
        launch();
        assertEquals("Couldn't connect to Google Play Services", ShadowToast.getTextOfLatestToast());
        click(R.id.imageViewPremium);
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The purchase button reports the missing connection instead of starting billing.
        assertEquals("not connected to Google Play", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownerPremiumImageGoesStraightToPurchaseAlreadyOwned() {
        // With premium held, the image skips the dialog and goes straight to a purchase attempt
        // that reports the item as owned.
        holdPaidPremium();
        launch();
        click(R.id.imageViewPremium);
        assertNull(shownDialog());
        assertEquals("Item already owned", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void completedPurchaseIsAcknowledgedAndRemovesTheBanner() {
        launch();
        // Held only after launch, so premium can come only from the onPurchasesUpdated call below,
        // not from startup.
        Purchase purchase = holdPaidPremium();
        activity.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase));
        idle();
        // Acknowledging sets the flag on the same Purchase object the test holds.
        assertTrue(purchase.isAcknowledged());
        assertTrue(ShadowToast.showedToast("Purchase completed"));
        assertTrue(ShadowToast.showedToast("Purchase acknowledged"));
        assertEquals(R.drawable.premiumon, premiumImage());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void cancelledAndAlreadyOwnedResultsShowTheirMessages() {
        launch();
        // A null purchase list goes with these codes; only the message depends on the code, and
        // the image stays unpaid.
        activity.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertEquals("Purchase cancelled", ShadowToast.getTextOfLatestToast());
        activity.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        assertEquals("Item already owned", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.premium, premiumImage());
    }

    @Test
    public void premiumOwnedAtStartTurnsTheImageOnAndHidesTheBanner() {
        // Held before launch, so the startup purchase check alone must turn premium on.
        holdPaidPremium();
        launch();
        assertTrue(MainActivity.isPremiumPurchased);
        assertEquals(R.drawable.premiumon, premiumImage());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }
}
