/*
 * Drives a single-screen time-lapse calculator, plus the ads and the in-app purchase that removes
 * them. The user ticks two of four checkboxes (image count, interval, shooting duration, clip
 * duration), types those two values, and presses calculate to fill in the other two and the
 * estimated storage size. The checkbox listeners share the numCheckedBox counter, and
 * detectMaxCheckedBox uses it to keep at most two boxes active; the image-count and clip-duration
 * boxes also block each other. A billing connection started in onCreate reads owned purchases into
 * the static isPremiumPurchased flag, which hides the banner and stops interstitials.
 * Interstitials are shown on every eighth calculation, counted across launches in shared
 * preferences.
 */
package com.dalverex.timelapsecalculator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own purchase listener, so every billing flow it launches reports back
 * through onPurchasesUpdated.
 */
public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    // google in-app related declarations
    private BillingClient billingClient;
    /**
     * Shared helper, used here only to show short messages through print.
     */
    static Utilities utilities = new Utilities();
    /**
     * The single product identifier queried, bought and matched against owned purchases.
     */
    static String inAppItemPremium = "com.dalverex.timelapse.calculator.premium";
    /**
     * Set only by a successful billing setup; purchaseItem refuses to start a purchase until it is
     * true.
     */
    boolean isConnectedToGooglePlay = false;
    /**
     * Holds just the premium product after onCreate adds it, and is passed to purchaseItem
     * unchanged.
     */
    List<String> skuList = new ArrayList<>();

    /**
     * Created once in onCreate and reused for every acknowledgement handlePurchase sends.
     */
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener;

    /**
     * Static, so it lasts as long as the process rather than one activity instance, and is not
     * saved anywhere; each new process starts false until the billing query resets it.
     */
    public static boolean isPremiumPurchased = false;
    /**
     * Premium icon; updatePremiumState swaps its image once ownership is confirmed.
     */
    ImageView imageViewPremium;

    /**
     * Number of the four calculation checkboxes currently ticked, kept up to date by their
     * listeners and passed to detectMaxCheckedBox.
     */
    int numCheckedBox  = 0;
    /**
     * Loaded from preferences in onCreate and saved after each calculation, so the interstitial
     * rhythm carries over between launches.
     */
    int calcCount = 0;  //count number of times "calculate" has been clicked

    AdView mAdView;
    private InterstitialAd mInterstitialAd;

    /**
     * Default shared preferences, read in onCreate and written by the calculate button.
     */
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calculator_layout2_new);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Missing key on a fresh install gives 0, so the first calculation meets the every-eighth
        // condition.
        calcCount = preferences.getInt("calcCount", 0);

        //need to hide the default android toolbar
        getSupportActionBar().hide();

        //first the stuff that's required for in-app billing
        skuList.add(inAppItemPremium);

        // Pending purchases must be enabled on the builder or build() fails; setListener(this)
        // routes purchase results to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        // The listener must exist before connectToGooglePlay, because a successful connection can
        // lead to purchases being acknowledged.
        acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                utilities.print("Purchase acknowledged", getApplicationContext());
            }
        };
        // Asynchronous; the flag and premium state change later, in onBillingSetupFinished, not
        // before the next line runs.
        connectToGooglePlay();

        //next few lines are what's required for admob interstitial
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}});

        // The interstitial starts loading now so one may be ready by the first calculate click;
        // onAdClosed loads the next one.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        // In a fresh process the billing query has not answered yet, so the banner loads here and
        // updatePremiumState hides it later if premium is owned.
        if(!isPremiumPurchased)
            mAdView.loadAd(adRequest);

        imageViewPremium = findViewById(R.id.imageViewPremium);

        // get the references of all required elements on the screen
        final CheckBox numImageCheckboxView = findViewById(R.id.numImagesCheckBox);
        // These views are captured as final locals so the anonymous listeners below can use them.
        final CheckBox intervalCheckboxView = findViewById(R.id.intervalCheckbox);
        final CheckBox shootingCheckboxView = findViewById(R.id.shootingCheckbox);
        final CheckBox timelapseCheckboxView = findViewById(R.id.timelapseCheckbox);

        final EditText calcNumImageEditText = findViewById(R.id.numImages);
        final EditText calcIntervalEditText = findViewById(R.id.interval);
        final EditText calcShootingEditText = findViewById(R.id.shootingDuration);
        final EditText calcTimelapseEditText = findViewById(R.id.timelapseDuration);
        final Button calcButton = findViewById(R.id.calcTimelapse);

        //make sure only two of the four parts are selected at any time
        //also need to highlight and select the checked box's relative EditText

        numImageCheckboxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Ticking image count disables the clip-duration box, because image count and clip
                // duration determine each other through the frame rate.
                if(isChecked)
                {
                    numCheckedBox++;
                    // setChecked(false) fires the clip-duration listener only if that box was
                    // ticked, and that listener then decrements the counter itself.
                    timelapseCheckboxView.setChecked(false);
                    timelapseCheckboxView.setEnabled(false);
                    calcTimelapseEditText.setEnabled(false);
                    timelapseCheckboxView.setTextColor(Color.parseColor("#5b5b5b")); //mark gray both checkBox text and user input fields
                    // Moves focus and opens the keyboard on the field belonging to the box just
                    // ticked.
                    requestEditTextFocus(calcNumImageEditText);
                    detectMaxCheckedBox(numImageCheckboxView, intervalCheckboxView, shootingCheckboxView, timelapseCheckboxView, calcNumImageEditText, calcIntervalEditText, calcShootingEditText, calcTimelapseEditText, numCheckedBox);
                }
                else
                {
                    // Unticking frees clip duration again; detectMaxCheckedBox then re-enables the
                    // other boxes, since the count is now below two.
                    numCheckedBox--;
                    timelapseCheckboxView.setEnabled(true); //user's able to click the timelapseCheckbox again
                    calcTimelapseEditText.setEnabled(true);
                    detectMaxCheckedBox(numImageCheckboxView, intervalCheckboxView, shootingCheckboxView, timelapseCheckboxView, calcNumImageEditText, calcIntervalEditText, calcShootingEditText, calcTimelapseEditText, numCheckedBox);
                }
            }
        });

        // Mirror of the image-count listener: clip duration and image count are mutually
        // exclusive.
        timelapseCheckboxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked)
                {
                    numCheckedBox++;
                    numImageCheckboxView.setChecked(false);
                    numImageCheckboxView.setEnabled(false);
                    calcNumImageEditText.setEnabled(false);
                    numImageCheckboxView.setTextColor(Color.parseColor("#5b5b5b"));
                    requestEditTextFocus(calcTimelapseEditText);
                    detectMaxCheckedBox(numImageCheckboxView, intervalCheckboxView, shootingCheckboxView, timelapseCheckboxView, calcNumImageEditText, calcIntervalEditText, calcShootingEditText, calcTimelapseEditText, numCheckedBox);
                }
                else
                {
                    numCheckedBox--;
                    numImageCheckboxView.setEnabled(true);
                    calcNumImageEditText.setEnabled(true);
                    detectMaxCheckedBox(numImageCheckboxView, intervalCheckboxView, shootingCheckboxView, timelapseCheckboxView, calcNumImageEditText, calcIntervalEditText, calcShootingEditText, calcTimelapseEditText, numCheckedBox);
                }
            }
        });

        // Interval and shooting duration have no partner to block; they only update the count and
        // focus, and detectMaxCheckedBox does the rest.
        intervalCheckboxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked)
                {
                    numCheckedBox++;
                    requestEditTextFocus(calcIntervalEditText);
                    detectMaxCheckedBox(numImageCheckboxView, intervalCheckboxView, shootingCheckboxView, timelapseCheckboxView, calcNumImageEditText, calcIntervalEditText, calcShootingEditText, calcTimelapseEditText, numCheckedBox);
                }
                else
                {
                    numCheckedBox--;
                    detectMaxCheckedBox(numImageCheckboxView, intervalCheckboxView, shootingCheckboxView, timelapseCheckboxView, calcNumImageEditText, calcIntervalEditText, calcShootingEditText, calcTimelapseEditText, numCheckedBox);
                }
            }
        });

        shootingCheckboxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {
                    numCheckedBox++;
                    requestEditTextFocus(calcShootingEditText);
                    detectMaxCheckedBox(numImageCheckboxView, intervalCheckboxView, shootingCheckboxView, timelapseCheckboxView, calcNumImageEditText, calcIntervalEditText, calcShootingEditText, calcTimelapseEditText, numCheckedBox);
                }
                else
                {
                    numCheckedBox--;
                    detectMaxCheckedBox(numImageCheckboxView, intervalCheckboxView, shootingCheckboxView, timelapseCheckboxView, calcNumImageEditText, calcIntervalEditText, calcShootingEditText, calcTimelapseEditText, numCheckedBox);
                }
            }
        });

        //references for the file size inputs and the reset button
        Button resetButton = findViewById(R.id.resetConf);
        final CheckBox jpgCheckboxView = findViewById(R.id.jpegCheckbox);
        final CheckBox rawCheckboxView = findViewById(R.id.rawCheckbox);
        final EditText jpgEditText = findViewById(R.id.jpegSize);
        final EditText rawEditText = findViewById(R.id.rawSize);
        final TextView totalSizeTextView = findViewById(R.id.totalSize);

        // Checked once at startup; users who already have the intervalometer app never see
        // interstitials in this session.
        boolean isInstalled = isPackageInstalled("com.dalverex.intervalometer", getApplicationContext().getPackageManager());  //check if user has intervalometer installed in the device

        // max 3 digit for set shooting duration / interval and time lapse duration; 5 digit for num images
        calcNumImageEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        // Image count may have up to five digits (at most 99999); the three duration fields allow
        // at most 999.
        calcIntervalEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        calcShootingEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        calcTimelapseEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});

        // max 2 digit for rec'd file size for both JPG and RAW
        jpgEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        // Per-image sizes allow at most 99 each.
        rawEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});

        // click calc button to calculate and output the result
        calcButton.setOnClickListener(new View.OnClickListener() {
            // Order per click: maybe show an ad, hide the keyboard, calculate, then count the
            // click. Because the count is checked before it grows, clicks with stored counts 0, 8,
            // 16 show an ad, which are the first, ninth and seventeenth clicks overall.
            @Override
            public void onClick(View v) {
                // load interstitial on speific points of the user's journey
                if ((calcCount % 8 == 0) && (!isPremiumPurchased) && !isInstalled)
                {
                    // If the ad has not finished loading, this slot is skipped, and the next
                    // chance comes eight clicks later.
                    if (mInterstitialAd.isLoaded())
                    {
                       mInterstitialAd.show();
                    }
                }

                // Errors from hiding the keyboard (for example, no focused view) are caught and
                // printed so the calculation still runs.
                try
                {
                    hideSoftKeyboard(MainActivity.this);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                //the "magic" happens here
                calculate(numImageCheckboxView, intervalCheckboxView, shootingCheckboxView, timelapseCheckboxView, calcNumImageEditText, calcIntervalEditText, calcShootingEditText, calcTimelapseEditText, jpgCheckboxView, rawCheckboxView, jpgEditText, rawEditText, totalSizeTextView);
                // apply writes asynchronously. The counter goes up even when calculate only showed
                // the warning toast.
                SharedPreferences.Editor editor = preferences.edit();
                calcCount++;
                editor.putInt("calcCount", calcCount);
                editor.apply();
            }
        });

        // Reset clears the text and the size label but leaves the checkbox selection as it is.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetAllEditTextFields(calcNumImageEditText, calcIntervalEditText, calcShootingEditText, calcTimelapseEditText, jpgEditText, rawEditText, totalSizeTextView);
            }
        });

        ImageView intervalometerImageView = findViewById(R.id.imageViewintevalometer);
        ImageView timelabImageView = findViewById(R.id.imageViewTimelab);
        Button websiteButton = findViewById(R.id.buttonWebsite);

        // open related link of app on play store or open app if exist on device
        intervalometerImageView.setOnClickListener(new View.OnClickListener() {
            // openApp launches the app if it is installed, otherwise opens its store page.
            @Override
            public void onClick(View v) {
                openApp("com.dalverex.intervalometer");
            }
        });

        timelabImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openApp("com.dalverex.timelab");
            }
        });

        // The browsable category keeps the view intent to apps that can open web links.
        websiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse("https://www.photo-apps.example"));
                startActivity(intent);
            }
        });

        // The premium dialog is built once and reused by the premium icon and after every closed
        // interstitial.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Premium purchase");
        builder.setMessage("Premium removes all ads");
        builder.setCancelable(true);
        builder.setPositiveButton("Purchase", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                purchaseItem(skuList);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Created here so the ad listener further down can also show it.
        final AlertDialog alertDialog = builder.create();

        // open premium dialog
        imageViewPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Owners go straight to the purchase flow, which billing answers with its
                // already-owned response; everyone else first sees the dialog.
                if (isPremiumPurchased)
                    purchaseItem(skuList);
                else
                    alertDialog.show();
            }
        });

        // Only onAdClosed does anything; the other callbacks are empty hooks.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded()
            {
                // on load events
            }

            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                // on loading error events
            }

            @Override
            public void onAdOpened()
            {
                // on open ads
            }

            @Override
            public void onAdLeftApplication()
            {
                // on leaving the app by clicking ads
            }

            // Closing an interstitial reloads the next ad so it is ready eight calculations later,
            // then offers premium.
            @Override
            public void onAdClosed()
            {
                // events on closing ads
                Toast.makeText(getApplicationContext(), "Ads closed", Toast.LENGTH_SHORT).show();
                // load the next interstitial for the next point of the user's journey
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                // Premium is offered right after each interstitial the user has just dismissed.
                alertDialog.show();
            }

            @Override
            public void onAdClicked()
            {
                // on clicking ads events
            }
        });
    }

    /**
     * When installed but no launch intent is returned (a package without a launcher activity),
     * nothing happens.
     */
    private void openApp(String packageName) {
        boolean isInstalled = isPackageInstalled(packageName, getApplicationContext().getPackageManager());
        if (isInstalled) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                // We found the activity now start the activity
                startActivity(intent);
            }
        } else {
            // not installed, bring user to the Play Store page
            Intent intent = new Intent();
            // The store page address is built by appending the package name to the details link.
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            startActivity(intent);
        }
    }

    /**
     * Package lookup with no flags; its only purpose is to find out whether the package exists.
     */
    private boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        boolean found = true;
        try {
            packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The package manager signals an unknown package by throwing, so the exception is the
            // "not installed" answer.
            found = false;
        }
        return found;
    }

    /**
     * Both fields must be non-empty and at least 1. Blank fails before parsing, so "" and "0" are
     * both rejected. Zero is rejected because the results divide by these values.
     */
    private boolean isValidValues(EditText val1, EditText val2)
    {
        int val1Num, val2Num;

        String getter = val1.getText().toString();
        // matches("") is true only for an empty string.
        if (getter.matches(""))
            return false;
        else
            val1Num = Integer.parseInt(getter);

        getter = val2.getText().toString();
        if (getter.matches(""))
            return false;
        else
            val2Num = Integer.parseInt(getter);

        // Example: "300" and "5" pass; "300" and "0" fail.
        return !(val1Num < 1 || val2Num < 1);
    }

    /**
     * Called from the checkbox listeners so a newly ticked field is ready to type into.
     */
    public void requestEditTextFocus(EditText editText)
    {
        editText.requestFocus();
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard even when the system would not do so on its own.
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    //hide the keyboard of the currently focused view
    public static void hideSoftKeyboard(Activity activity)
    {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Uses the window token of the focused view; calculate is called after this only because
        // the caller catches any exception.
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Paints a checkbox and its field green.
     */
    private void checkedState(CheckBox checkBox, EditText editText)
    {
        checkBox.setTextColor(Color.parseColor("#00ff00"));
        editText.setTextColor(Color.parseColor("#00ff00"));
    }

    /**
     * Paints a checkbox and its field black.
     */
    private void uncheckedState(CheckBox checkBox, EditText editText)
    {
        checkBox.setTextColor(Color.parseColor("#000000"));
        editText.setTextColor(Color.parseColor("#000000"));
    }

    //reset all EditText upon user click resetConf button
    private void resetAllEditTextFields(EditText numImages, EditText intervalDuration, EditText shootingDuration, EditText timelapseDuration, EditText jpgSize, EditText rawSize, TextView totalSize)
    {
        // Clears the contents of the editable buffers; length filters and enabled states are left
        // as they are.
        numImages.getText().clear();
        intervalDuration.getText().clear();
        shootingDuration.getText().clear();
        timelapseDuration.getText().clear();
        jpgSize.getText().clear();
        rawSize.getText().clear();
        // The size label returns to the text from the string resource, not to an empty string.
        totalSize.setText(R.string.totalSize);
    }

    /**
     * Multiplies the per-image size of the ticked formats by the image count. Units follow the
     * output labels: megabytes, shown as gigabytes once the total reaches 1000.
     */
    private void calculateSpaceRequired(int numImages, CheckBox jpgCheckBox, CheckBox rawCheckBox, EditText jpgEditText, EditText rawEditText, TextView totalSize)
    {
        int jpgSpace = 0, rawSpace = 0, totalSpace;

        // An unticked format adds nothing. A ticked format with an empty field uses the size from
        // its string resource.
        if (jpgCheckBox.isChecked())
        {
            String getter = jpgEditText.getText().toString();
            if (getter.matches(""))
            {
                getter = getResources().getString(R.string.defaultJPG);
            }
            jpgSpace = Integer.parseInt(getter);  //jpgSpace holds the value input in jpgEditText
        }

        if (rawCheckBox.isChecked())
        {
            String getter = rawEditText.getText().toString();
            if (getter.matches(""))
            {
                getter = getResources().getString(R.string.defaultRAW);
            }
            rawSpace = Integer.parseInt(getter);
        }

        // Example: JPG 8 and RAW 25 with 20 images give 33 × 20 = 660, shown as 660MB.
        totalSpace = (jpgSpace + rawSpace) * numImages;
        String totalSpaceMB = String.valueOf(totalSpace) + "MB";
        // Uses decimal units, so 1000 MB switches to GB and not 1024.
        if (totalSpace >= 1000)
        {
            // Divides by 1000.0, so 8 + 25 with 300 images gives 9900 → 9.9GB; the product itself
            // is still int arithmetic.
            double totalSpaceGB = (jpgSpace + rawSpace) * numImages / 1000.0;
            totalSpaceMB = String.valueOf(totalSpaceGB) + "GB";
        }

        totalSize.setText(totalSpaceMB);
    }

    /**
     * Only called after isValidValues has accepted the field, so the text is a non-empty run of
     * digits limited by the field's length filter.
     */
    private int getIntFromEditText(EditText editText)
    {
        return Integer.parseInt(editText.getText().toString());
    }

    /**
     * Picks the branch by which two boxes are ticked and fills the other two fields using integer
     * arithmetic (fractions are dropped). The factor 60 converts between interval and
     * shooting-duration units. Image count and clip-duration seconds are linked through the frame
     * rate. Image count with clip duration has no branch because those boxes exclude each other.
     * With fewer than two ticked, no branch matches and nothing changes.
     */
    private void calculate(CheckBox numImageCheckboxView, CheckBox intervalCheckboxView, CheckBox shootingCheckboxView, CheckBox timelapseCheckboxView, EditText calcNumImageEditText, EditText calcIntervalEditText, EditText calcShootingEditText, EditText calcTimelapseEditText, CheckBox jpgCheckboxView, CheckBox rawCheckBox, EditText jpgEditText, EditText rawEditText, TextView totalSizeTextView)
    {
        int outVal1, outVal2;
        // Frame-rate radio buttons are looked up on each call instead of being passed in.
        RadioButton frameRate24 = findViewById(R.id.frameRate24);
        RadioButton frameRate30 = findViewById(R.id.frameRate30);
        RadioButton frameRate60 = findViewById(R.id.frameRate60);
        int frameRate;

        //frame rate falls back to 1 when no radio button is selected
        if (frameRate24.isChecked()) frameRate = 24;
        else if (frameRate30.isChecked()) frameRate = 30;
        else if (frameRate60.isChecked()) frameRate = 60;
        else frameRate = 1;

        // Images and interval: shooting = interval × images / 60 and clip = images / frame rate.
        // Example: 300 images at 5 with 24 fps give 1500 / 60 = 25 and 300 / 24 = 12.
        if ((numImageCheckboxView.isChecked()) && (intervalCheckboxView.isChecked()))
        {
            if (isValidValues(calcNumImageEditText, calcIntervalEditText))
            {
                outVal1 = getIntFromEditText(calcNumImageEditText);
                outVal2 = getIntFromEditText(calcIntervalEditText) * outVal1 / 60;
                setResultEditText(outVal2, calcShootingEditText, outVal1 / frameRate, calcTimelapseEditText);
                calculateSpaceRequired(outVal1, jpgCheckboxView, rawCheckBox, jpgEditText, rawEditText, totalSizeTextView);
            } else
            {
                // The same centered toast appears in each branch when either input is blank or
                // zero.
                String toastText = "Please enter non-zero values";
                Toast toast= Toast.makeText(this, toastText,Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else if ((numImageCheckboxView.isChecked()) && (shootingCheckboxView.isChecked()))
        {
            // Images and shooting duration: interval = 60 × shooting / images. Example: 25 and 300
            // give 1500 / 300 = 5; 7 and 300 give 420 / 300 = 1 after truncation.
            if (isValidValues(calcNumImageEditText, calcShootingEditText))
            {
                outVal1 = getIntFromEditText(calcNumImageEditText);
                outVal2 = 60 * getIntFromEditText(calcShootingEditText) / outVal1;
                setResultEditText(outVal2, calcIntervalEditText, outVal1 / frameRate, calcTimelapseEditText);
                calculateSpaceRequired(outVal1, jpgCheckboxView, rawCheckBox, jpgEditText, rawEditText, totalSizeTextView);
            } else
            {
                String toastText = "Please enter non-zero values";
                Toast toast= Toast.makeText(this, toastText,Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else if ((intervalCheckboxView.isChecked()) && (shootingCheckboxView.isChecked()))
        {
            // Interval and shooting duration: images = 60 × shooting / interval, and the clip
            // length comes from that image count. Example: interval 5 and shooting 25 at 24 fps
            // give 300 images and 12.
            if (isValidValues(calcIntervalEditText, calcShootingEditText))
            {
                outVal1 = getIntFromEditText(calcIntervalEditText);
                outVal2 = 60 * getIntFromEditText(calcShootingEditText) / outVal1;
                // The clip length is derived from the computed image count, not the typed values.
                setResultEditText(outVal2, calcNumImageEditText, outVal2 / frameRate, calcTimelapseEditText);
                calculateSpaceRequired(outVal2, jpgCheckboxView, rawCheckBox, jpgEditText, rawEditText, totalSizeTextView);
            } else
            {
                String toastText = "Please enter non-zero values";
                Toast toast= Toast.makeText(this, toastText,Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else if ((intervalCheckboxView.isChecked()) && (timelapseCheckboxView.isChecked()))
        {
            // Interval and clip duration: images = clip × frame rate, shooting = interval × images
            // / 60. Example: interval 5, clip 10 at 24 fps give 240 images and 1200 / 60 = 20.
            if (isValidValues(calcIntervalEditText, calcTimelapseEditText))
            {
                outVal1 = getIntFromEditText(calcIntervalEditText);
                outVal2 = getIntFromEditText(calcTimelapseEditText) * frameRate;
                // The multiplication runs before the division by 60, so less precision is lost to
                // truncation.
                setResultEditText(outVal2, calcNumImageEditText, outVal1 * outVal2 / 60, calcShootingEditText);
                calculateSpaceRequired(outVal2, jpgCheckboxView, rawCheckBox, jpgEditText, rawEditText, totalSizeTextView);
            } else
            {
                String toastText = "Please enter non-zero values";
                Toast toast= Toast.makeText(this, toastText,Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else if ((shootingCheckboxView.isChecked()) && (timelapseCheckboxView.isChecked()))
        {
            // Shooting and clip duration: images = clip × frame rate, interval = 60 × shooting /
            // images. Example: shooting 20, clip 10 at 24 fps give 240 images and 1200 / 240 = 5.
            if (isValidValues(calcShootingEditText, calcTimelapseEditText))
            {
                outVal1 = getIntFromEditText(calcShootingEditText);
                outVal2 = getIntFromEditText(calcTimelapseEditText) * frameRate;
                // Validation keeps clip ≥ 1, and the frame rate is at least 1, so the divisor is
                // never zero here.
                setResultEditText(outVal2, calcNumImageEditText, 60 * outVal1 / outVal2, calcIntervalEditText);
                calculateSpaceRequired(outVal2, jpgCheckboxView, rawCheckBox, jpgEditText, rawEditText, totalSizeTextView);
            } else
            {
                String toastText = "Please enter non-zero values";
                Toast toast= Toast.makeText(this, toastText,Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * Writes two results into the computed fields. Each field's filters are saved, removed, and
     * restored around the write.
     */
    private void setResultEditText(int outValText1, EditText calcOtherEditText1, int outValText2, EditText calcOtherEditText2)
    {
        // The length filters limit typed input only; a longer result is set with them lifted.
        InputFilter[] filters1 = calcOtherEditText1.getFilters();
        InputFilter[] filters2 = calcOtherEditText2.getFilters();
        calcOtherEditText1.setFilters(new InputFilter[0]);
        calcOtherEditText2.setFilters(new InputFilter[0]);
        calcOtherEditText1.setText(String.valueOf(outValText1));
        calcOtherEditText2.setText(String.valueOf(outValText2));
        // Restoring the saved filters keeps the length limits for anything the user types next.
        calcOtherEditText1.setFilters(filters1);
        calcOtherEditText2.setFilters(filters2);
    }

    /**
     * Takes the count as a parameter instead of reading the field, so callers pass numCheckedBox
     * after updating it. At two or more, every unticked box and its field is disabled and grayed.
     * Below two, availability is restored, apart from the image-count/clip-duration exclusion.
     */
    private void detectMaxCheckedBox( CheckBox numImageCheckBoxView, CheckBox intervalCheckBoxView, CheckBox shootingCheckBoxView, CheckBox timelapseCheckBoxView, EditText calcNumImageEditText, EditText calcIntervalEditText, EditText calcShootingEditText, EditText calcTimelapseEditText, int numBeingChecked )
    {
        if (numBeingChecked < 2)    //less than two CheckBox are being checked, mark all unchecked CheckBox available
        {
            // Clip duration is re-enabled only when image count is unticked, which keeps the
            // exclusion in place.
            if (!numImageCheckBoxView.isChecked())
            {
                timelapseCheckBoxView.setEnabled(true);
                timelapseCheckBoxView.setTextColor(Color.parseColor("#000000"));
                calcTimelapseEditText.setEnabled(true);
            }

            // Likewise, image count is re-enabled only when clip duration is unticked.
            if (!timelapseCheckBoxView.isChecked())
            {
                numImageCheckBoxView.setEnabled(true);
                numImageCheckBoxView.setTextColor(Color.parseColor("#000000"));
                calcNumImageEditText.setEnabled(true);
            }

            // Interval and shooting duration have no exclusion partner, so below two they are
            // always re-enabled.
            intervalCheckBoxView.setEnabled(true);
            intervalCheckBoxView.setTextColor(Color.parseColor("#000000"));
            shootingCheckBoxView.setEnabled(true);
            shootingCheckBoxView.setTextColor(Color.parseColor("#000000"));
            calcIntervalEditText.setEnabled(true);
            calcShootingEditText.setEnabled(true);
        }
        else    //two CheckBox are checked, mark all unchecked CheckBox as unavailable
        {
            // Each unticked box is grayed and locked so a third box cannot be ticked.
            if (!numImageCheckBoxView.isChecked())
            {
                numImageCheckBoxView.setEnabled(false);
                calcNumImageEditText.setEnabled(false);
                numImageCheckBoxView.setTextColor(Color.parseColor("#5b5b5b"));
            }

            if (!intervalCheckBoxView.isChecked())
            {
                intervalCheckBoxView.setEnabled(false);
                calcIntervalEditText.setEnabled(false);
                intervalCheckBoxView.setTextColor(Color.parseColor("#5b5b5b"));
            }

            if (!shootingCheckBoxView.isChecked())
            {
                shootingCheckBoxView.setEnabled(false);
                calcShootingEditText.setEnabled(false);
                shootingCheckBoxView.setTextColor(Color.parseColor("#5b5b5b"));
            }

            if (!timelapseCheckBoxView.isChecked())
            {
                timelapseCheckBoxView.setEnabled(false);
                calcTimelapseEditText.setEnabled(false);
                timelapseCheckBoxView.setTextColor(Color.parseColor("#5b5b5b"));
            }
        }
    }

    /**
     * A null list leaves the state untouched. Otherwise the flag is recomputed from scratch, so it
     * is true only if some purchase carries the premium product.
     */
    private void updatePremiumState(List<Purchase> purchases)
    {
        if (purchases != null)
        {
            // Reset first, so a list without the premium product clears a previously set flag.
            isPremiumPurchased = false;
            for (Purchase purchase : purchases) {
                if (purchase.getSku().equals(inAppItemPremium)) {
                    isPremiumPurchased = true;
                }
            }
            // Only ownership changes the UI; losing premium does not restore the icon or the
            // banner here.
            if (isPremiumPurchased)
            {
                imageViewPremium.setImageResource(R.drawable.premiumon);
                // Hides the banner only while it is visible; the ad view stays in the layout but
                // takes no space.
                if(mAdView.getVisibility() == View.VISIBLE)
                {
                    if (mAdView != null) {
                        mAdView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    //get purchased item from in-app on user's device
    public void getPurchasedItem()
    {
        // Reads the purchases the billing library has on the device and passes them to
        // updatePremiumState. Called after setup succeeds, so the client is connected.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);   //use SkuType.SUBS if you're selling subscriptions
        List<Purchase> purchases = purchasesResult.getPurchasesList();
        updatePremiumState(purchases);
    }

    /**
     * Looks up product details asynchronously, then launches the billing flow. The result of the
     * purchase comes later, in onPurchasesUpdated.
     */
    public void purchaseItem(List<String> skuListToPurchase)
    {
        // Without a successful setup no query is made; the user only sees a message.
        if(isConnectedToGooglePlay)
        {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuListToPurchase).setType(BillingClient.SkuType.INAPP);   // use BillingClient.SkuType.SUBS if selling subscriptions
            // The callback runs later; a non-OK code or a null list ends silently.
            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        if (skuDetailsList != null)
                        {
                            // One billing flow is launched for each product detail returned; with
                            // the single premium product that is one flow.
                            for (SkuDetails skuDetailsToPurchase : skuDetailsList)
                            {
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsToPurchase).build();
                                billingClient.launchBillingFlow(MainActivity.this, billingFlowParams);
                            }
                        }
                    }
                }
            });
        }
        else
        {
            utilities.print("not connected to Google Play", getApplicationContext());
        }
    }

    /**
     * Starts the connection without waiting. Success enables purchasing and refreshes the premium
     * state. A disconnect only shows a message; no reconnect is attempted.
     */
    public void connectToGooglePlay()
    {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any response code other than OK leaves the flag false.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready.
                    isConnectedToGooglePlay = true;
                    getPurchasedItem();
                }
            }
            // After a disconnect the flag is not cleared, so purchaseItem can still try to use the
            // client.
            @Override
            public void onBillingServiceDisconnected() {
                String toastText = "Couldn't connect to Google Play Services";
                utilities.print(toastText, getApplicationContext());
            }
        });
    }

    /**
     * Receives the outcome of every billing flow. OK acknowledges each purchase and refreshes
     * premium state. Cancel, already-owned, and every other code show only a message, so in those
     * cases premium state is not refreshed here.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        String toastText = "";
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            toastText = "Purchase completed";
            utilities.print(toastText, getApplicationContext());
            // The returned list is used directly, so premium turns on without a new query.
            updatePremiumState(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            toastText = "Purchase cancelled";
            utilities.print(toastText, getApplicationContext());
        } else if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
            toastText = "Item already owned";
            utilities.print(toastText, getApplicationContext());
        } else {
            toastText = "Purchase error: Please make sure your device is connected to Google Play online";
            utilities.print(toastText, getApplicationContext());
        }
    }

    /**
     * Only purchases in the PURCHASED state and not yet acknowledged are acknowledged; pending
     * purchases are skipped.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Skipping already-acknowledged purchases avoids sending the same acknowledgement
            // twice; a successful acknowledgement shows the confirmation message.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        }
    }
}
