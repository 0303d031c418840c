/*
 * Shows AdMob banner, interstitial and rewarded ads, and falls back to self-hosted banner images
 * and popups described by a JSON feed. Constructing an AdAdmob (only when MainActivity.ADMOD is 1)
 * starts retrieveData on first use. retrieveData fetches the feed, fills the static ad unit IDs,
 * flags and paired image/link lists, and may show a self-hosted banner and popup right away;
 * init_ads then starts the ad kinds chosen by the ad type. The fullscreen and reward counters keep
 * their counts in shared preferences and choose between an AdMob load and a self-hosted popup,
 * depending on verifyInstallerId and on whether an ID is known. The static Activity act used for
 * ID preferences is set only by the constructor, so one instance must be built before the counter
 * and banner methods read or save IDs.
 */
package com.solrezo.compass;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members except the constructor, init_ads and BannerAd are static, so every caller shares the
 * same IDs, lists, dialog and popup.
 */
public class AdAdmob {
    /**
     * readJSON sets these IDs from the feed's admob_banner, admob_interstitial and admob_reward
     * entries, and IS_DEBUG 1 replaces them with fixed values. The show methods save a non-null ID
     * to preferences or, when it is null, restore the saved one, so a later run that misses the
     * feed still has an ID.
     */
    public static String BANNER_ID;
    public static String INTERSTITIAL_ID;
    public static String REWARD_ID;
    /**
     * Read only by verifyInstallerId. As an unset static int it starts at 0, which makes that
     * check pass for any installer until the feed's playstoreads entry is "1".
     */
    public static int VERIFY_ID;
    /**
     * Set only in the constructor and used as the Context for every ID preference read and write
     * in the counter and banner methods.
     */
    private static Activity act;
    private static AdRequest adRequest_banner;
    private static AdRequest adRequest_interstitial;
    private static AdRequest adRequest_reward;
    private static RewardedAd mRewardedAd; //contains a video ad which provides rewards to the user
    /**
     * Holds the latest banner view: BannerAd creates a new one on each call, and its failure
     * callback destroys whichever view this field holds at that moment.
     */
    public static AdView mAdView;
    /**
     * Static, so the close button's listener dismisses whichever popup this field holds when it is
     * tapped.
     */
    public static PopupWindow popupWindow;
    private static SharedPreferences adsPref;


    /**
     * Built-in feed addresses; retrieveData reads the address from the ads_url preference and
     * passes affiliatesURL2 as its default.
     */
    public static final String affiliatesURL = "http://ads.example/apps/compass/server/affiliates/getimage.php";
    public static final String affiliatesURL2 = "https://ads.example/apps/compass/server/affiliates/getimage.php";
    /**
     * readJSON fills these self-hosted ad lists in pairs, so the same index in a redirect list and
     * its image list describes one ad. Every pick draws an index from the redirect list's size and
     * reads both lists with it. readJSON appends to them, so a later parse adds its entries after
     * the earlier ones.
     */
    public static List<String> redirectBannerURLList = new ArrayList<>();
    public static List<String> imageBannerURLList = new ArrayList<>();
    public static List<String> redirectPopUpURLList = new ArrayList<>();
    public static List<String> imagePopUpURLList = new ArrayList<>();

    static SharedPreferences sharedPreferences;
    /**
     * Shared loading dialog: Ad_Popup replaces it on each call, and the AdMob load and show
     * callbacks dismiss whatever dialog this field holds then.
     */
    static ProgressDialog ProgressDialog;

    /**
     * Threshold for the stored fullscreen/reward count. With 1, the first call after a fresh
     * install only raises the count from 0 to 1, and each later call shows an ad.
     */
    private static final int adCounter = 1;
    private static final String Count_Ads = "Count_Ads";
    private static final String All_Count_Ads = "All_Count_Ads";


    // Ad Type
    static int NONE = 0;
    /**
     * Passed to the constructor to mean "use adMODE", the mode chosen by the feed's admode entry.
     */
    static int DEFAULT_ADS = -1;
    /**
     * NONE above has the same value 0, so an ad type of NONE takes the same branch in init_ads as
     * ALL_ADS.
     */
    static int ALL_ADS = 0;
    static int BANNER_FULLSCREEN_ADS = 1;
    static int BANNER_DISPLAY_ADS = 2;
    static int BANNER_ADS = 3;
    static int FULLSCREEN_ADS = 4;
    static int REWARD_ADS = 5;
    /**
     * init_ads has no branch for this value, so an ad type of 6 sets up no ads after initializing
     * the SDK.
     */
    static int DRAWER_ADS = 6;


    /**
     * Feed values 0, 1 and 2 map straight onto ALL_ADS, BANNER_FULLSCREEN_ADS and
     * BANNER_DISPLAY_ADS, and readJSON turns any other admode text into 1. Until a feed sets it,
     * the default 2 means banner plus navigation drawer ads.
     */
    private static int adMODE = 2;

    /**
     * Callback for granting a reward. RewardsAds_Counter calls rewardFun when the user earns an
     * AdMob reward, after show_self_reward_ad finds at least one popup, or at once when ADMOD is
     * not 1; the constructor passes it through to init_ads for REWARD_ADS.
     */
    public interface Fun
    {
        public void rewardFun();

    }

    //create the constructor
    public AdAdmob(Activity activity, int adType, Fun fun) {
        // With ADMOD not 1 the constructor does nothing at all, not even storing the activity.
        if(MainActivity.ADMOD == 1) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            adsPref = PreferenceManager.getDefaultSharedPreferences(activity);
            act = activity;

            // All three IDs are null until the feed, a debug override or a saved preference sets
            // one, so the feed is fetched first. Both Handler posts run on the constructing
            // thread's looper: the fetch starts after 1 s, and init_ads runs 5 s after that
            // whether or not the feed has arrived, in which case the show methods use saved IDs or
            // self-hosted ads.
            if (BANNER_ID==null && INTERSTITIAL_ID==null && REWARD_ID==null) {
            final int type = adType;
                // Fetch the ad configuration first, then set up the ads once it has had time to arrive
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        //initialize retrieveData class
                        new retrieveData(activity).execute();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                // The type is copied into a final local so the delayed Runnable
                                // can read it. DEFAULT_ADS (-1) is resolved here, 6 s after
                                // construction, so an admode entry from the fresh feed applies if
                                // it arrived in time.
                                init_ads(activity, type == -1 ? adMODE : type, fun);
                            }
                        }, 5000);
                    }
                }, 1000);
            } else {
                // IDs are already known, so ads are set up at once, and -1 takes the adMODE left
                // by the earlier feed read.
                init_ads(activity, adType == -1 ? adMODE : adType, fun);

            }
        }


    }

    /**
     * Precedence makes this (installer non-null and listed) OR VERIFY_ID == 0. With VERIFY_ID 0
     * every install passes; with 1, only installs whose installer package is one of the two listed
     * names pass, and a null installer fails. Passing lets callers use AdMob, while failing makes
     * most of them use only self-hosted ads.
     */
    static boolean verifyInstallerId(Context context) {
        // A list with valid installers package name
        List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));

        // The package name of the app that has installed your app
        final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());

        // true if your app has been downloaded from Play Store, or if the check is switched off
        return installer != null && validInstallers.contains(installer) || AdAdmob.VERIFY_ID==0;
    }



    /**
     * Shows a cancelable, indeterminate loading dialog with the ad_loading text and keeps it in
     * the static ProgressDialog field, where the AdMob load and show callbacks find it to dismiss
     * it.
     */
    private static void Ad_Popup(Context c){

        ProgressDialog = android.app.ProgressDialog.show(c, "", c.getResources().getString(R.string.ad_loading), true);

        ProgressDialog.setCancelable(true);
        ProgressDialog.show();
    }

    /**
     * Count_Ads and All_Count_Ads live in preferences through MainActivity's helpers and read as 0
     * when never written. Count_Ads is shared by the fullscreen and reward counters, so one of
     * them resetting it to 1 also affects the other.
     */
    public static void setCount_Ads(Context c, int val){
        MainActivity.putPref(c, Count_Ads, val);
    }

    public static int getCount_Ads(Context c){
        return MainActivity.getPref(c, Count_Ads, 0);
    }

    public static void setAllCount_Ads(Context c,int val){
        MainActivity.putPref(c,All_Count_Ads,val);
    }

    public static int getAllCount_Ads(Context c){
        return MainActivity.getPref(c,All_Count_Ads,0);
    }

    /**
     * Once the shared count has reached 1, this shows an interstitial on each call: with a stored
     * 0, the first call only stores 1, and each later call stores 1 again and shows an ad.
     * Verified installs load an AdMob interstitial when an ID can be found, and show a self-hosted
     * popup otherwise or when the load fails. Unverified installs get only the popup, and that
     * path does not raise the count.
     */
    public static void FullscreenAd_Counter(final Activity c) {
        if (MainActivity.ADMOD == 1) {
            int AdCounter = getCount_Ads(c);
            if (verifyInstallerId(c)) {
                if(MainActivity.IS_DEBUG==1)
                {
                    // With IS_DEBUG 1 this fixed ID replaces any feed value, and the next branch
                    // then saves it to preferences as well.
                    INTERSTITIAL_ID="ca-app-pub-3940256099942544/1033173712";
                }

                // A null ID means neither the feed nor the debug override set it, so the last
                // saved one is restored; a non-null ID is saved so a later run that misses the
                // feed can reuse it. An empty or blank saved value leaves the ID null.
                if (INTERSTITIAL_ID == null) {

                    String interstitial_id = MainActivity.getPref(act, "interstitial_id", "");
                    if (!interstitial_id.trim().equals("")) {
                        INTERSTITIAL_ID = interstitial_id;
                    }
                } else {
                    MainActivity.putPref(act, "interstitial_id", INTERSTITIAL_ID);
                }
                if (AdCounter >= adCounter) {
                    setCount_Ads(c, 1);
                    try {

                        if (INTERSTITIAL_ID != null) {
                            // The dialog is shown before the asynchronous load and both callbacks
                            // dismiss it. The catch swallows any exception thrown while starting
                            // the load, and by then the count has already been reset to 1.
                            Ad_Popup(c);
                            adRequest_interstitial = new AdRequest.Builder().build();

                            InterstitialAd.load(c, INTERSTITIAL_ID, adRequest_interstitial,
                                    new InterstitialAdLoadCallback() {
                                        @Override
                                        public void onAdLoaded(InterstitialAd interstitialAd) {
                                            // The ad is shown on the Activity captured at call
                                            // time as soon as it loads, and no reference to it is
                                            // kept.
                                            interstitialAd.show(c);
                                            ProgressDialog.dismiss();
                                        }

                                        @Override
                                        public void onAdFailedToLoad(LoadAdError loadAdError) {

                                            ProgressDialog.dismiss();
                                            // A failed AdMob load switches to a random self-hosted
                                            // popup, which only logs if the feed supplied no
                                            // popups.
                                            show_self_interstitial_ad(c);
                                        }
                                    });
                        } else {
                            show_self_interstitial_ad(c);
                        }
                    } catch (Exception e) {

                    }
                } else {
                    AdCounter++;
                    setCount_Ads(c, AdCounter);
                }
            } else {
                if (AdCounter >= adCounter) {
                    setCount_Ads(c, 1);
                    show_self_interstitial_ad(c);
                }
            }
        }
    }

    /**
     * Interval variant with its own All_Count_Ads counter: an ad is due when the stored count is a
     * multiple of intervalcount, and the count rises by one on every call, shown or not.
     * Unverified installs get no ad here, only the increment.
     */
    public static void FullscreenAd_Counter_Input(final Activity c, int intervalcount) {
        if (MainActivity.ADMOD == 1) {

            int Countervalue = getAllCount_Ads(c);


            if (verifyInstallerId(c)) {
                if(MainActivity.IS_DEBUG==1)
                {
                    INTERSTITIAL_ID="ca-app-pub-3940256099942544/1033173712";
                }
                if (INTERSTITIAL_ID == null) {

                    String interstitial_id = MainActivity.getPref(act, "interstitial_id", "");
                    if (!interstitial_id.trim().equals("")) {
                        INTERSTITIAL_ID = interstitial_id;
                    }
                } else {
                    MainActivity.putPref(act, "interstitial_id", INTERSTITIAL_ID);
                }

                Log.d("AD_COUNT",Integer.toString(Countervalue));

                // With intervalcount 3, calls that read stored counts 0, 1, 2, 3, 4 show ads on
                // the reads of 0 and 3, so the first call after a fresh install already shows one.
                // intervalcount must be non-zero, because 0 throws ArithmeticException here before
                // the count is saved.
                if (Countervalue % intervalcount == 0) {
                    try {

                        if (INTERSTITIAL_ID != null) {
                            Ad_Popup(c);
                            adRequest_interstitial = new AdRequest.Builder().build();

                            InterstitialAd.load(c, INTERSTITIAL_ID, adRequest_interstitial,
                                    new InterstitialAdLoadCallback() {
                                        @Override
                                        public void onAdLoaded(InterstitialAd interstitialAd) {
                                            interstitialAd.show(c);
                                            ProgressDialog.dismiss();
                                        }

                                        @Override
                                        public void onAdFailedToLoad(LoadAdError loadAdError) {

                                            ProgressDialog.dismiss();
                                            show_self_interstitial_ad(c);
                                        }
                                    });
                        } else {
                            show_self_interstitial_ad(c);
                        }
                    } catch (Exception e) {

                    }
                }
            }

            // Runs after every outcome inside the ADMOD check, including unverified installs and
            // swallowed exceptions, so the interval keeps advancing.
            setAllCount_Ads(c, Countervalue + 1);
        }
    }



    /**
     * Rewarded counterpart of FullscreenAd_Counter, sharing the Count_Ads counter and the same ID
     * lookup under reward_id. rewardFun runs from the earned-reward callback, after a self-hosted
     * popup, or directly when ADMOD is not 1. It does not run on a call that only raises the
     * count, or when the popup list is empty.
     */
    public static void RewardsAds_Counter(final Activity c, final Fun rewardfun) {
        if (MainActivity.ADMOD == 1) {
            int AdCounter = getCount_Ads(c);
            if (verifyInstallerId(c)) {
                if(MainActivity.IS_DEBUG==1)
                {
                    REWARD_ID="ca-app-pub-3940256099942544/5224354917";
                }
                if (REWARD_ID == null) {

                    String reward_id = MainActivity.getPref(act, "reward_id", "");
                    if (!reward_id.trim().equals("")) {
                        REWARD_ID = reward_id;
                    }
                } else {
                    MainActivity.putPref(act, "reward_id", REWARD_ID);
                }
                if (AdCounter >= adCounter) {
                    setCount_Ads(c, 1);
                    try {

                        if (REWARD_ID != null) {
                            Ad_Popup(c);
                            // The SDK is initialized again before each rewarded load, because this
                            // public method can run without init_ads having initialized it.
                            MobileAds.initialize(c);
                            adRequest_reward = new AdRequest.Builder().build();


                            RewardedAd.load(c, REWARD_ID, adRequest_reward, new RewardedAdLoadCallback() {
                                @Override
                                public void onAdFailedToLoad(LoadAdError loadAdError) {
                                    // A failed load clears the stored ad and switches to a
                                    // self-hosted popup, which also grants the reward when a popup
                                    // exists.
                                    mRewardedAd = null;
                                    ProgressDialog.dismiss();
                                    show_self_reward_ad(c,rewardfun);
                                }

                                @Override
                                public void onAdLoaded(RewardedAd rewardedAd) {
                                    mRewardedAd = rewardedAd;
                                    // The content callback is set before show, so the loading
                                    // dialog is dismissed once the ad appears, fails to appear or
                                    // is closed, and mRewardedAd is cleared after showing.
                                    mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                        @Override
                                        public void onAdShowedFullScreenContent() {
                                            // Called when ad is shown.
                                            mRewardedAd = null;
                                            ProgressDialog.dismiss();
                                        }

                                        @Override
                                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                                            // Called when ad fails to show.
                                            ProgressDialog.dismiss();
                                        }

                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                            // Called when ad is dismissed.
                                            mRewardedAd = null;
                                            ProgressDialog.dismiss();

                                        }
                                    });

                                    // show runs directly inside onAdLoaded, so the ad appears as
                                    // soon as it finishes loading. rewardFun runs only from the
                                    // earned-reward callback, so closing the ad before the reward
                                    // is earned grants nothing.
                                    mRewardedAd.show(c, new OnUserEarnedRewardListener() {
                                        @Override
                                        public void onUserEarnedReward(RewardItem rewardItem) {

                                            // Handle the reward.
                                            int rewardAmount = rewardItem.getAmount();
                                            String rewardType = rewardItem.getType();
                                            rewardfun.rewardFun();

                                        }
                                    });
                                }
                            });
                        } else {
                            show_self_reward_ad(c,rewardfun);
                        }
                    } catch (Exception e) {

                    }
                } else {
                    // On this call neither an ad nor the reward happens: a stored 0 becomes 1, and
                    // the next call finds the count at 1 and shows an ad.
                    AdCounter++;
                    setCount_Ads(c, AdCounter);
                }
            } else {
                // Unverified installs get only the self-hosted popup, and only once the count has
                // reached 1; this path does not raise the count.
                if (AdCounter >= adCounter) {
                    setCount_Ads(c, 1);
                    show_self_reward_ad(c,rewardfun);
                }
            }
        }else
        {
            // With ADMOD not 1 no ad is involved, and the reward is granted at once.
            rewardfun.rewardFun();
        }
    }


    /**
     * Shows a random self-hosted popup in place of an AdMob interstitial. It needs ADMOD 1 and at
     * least one popup from the feed, and otherwise only logs.
     */
    static void show_self_interstitial_ad(Activity activity)
    {
        if(MainActivity.ADMOD == 1 && redirectPopUpURLList.size() >0) {

                    int displayPOPUP = AdAdmob.NONE;
                    Random rand = new Random();
                    // The index is drawn from the redirect list's size and used on both lists,
                    // relying on readJSON having filled them in pairs; with one popup, nextInt(1)
                    // always gives 0.
                    final int rand_num = rand.nextInt(redirectPopUpURLList.size());
                    String imgURL = imagePopUpURLList.get(rand_num);
                    String gotoURL = redirectPopUpURLList.get(rand_num);

                    try {
                        displayPOPUP(activity, imgURL, gotoURL, displayPOPUP);
                    } catch (Exception exc) {
                        Log.e("DISP", "Display popup error " + exc);
                    }

        }
        else
        {
            Log.d("TAG", "The interstitial ad wasn't ready yet.");
        }
    }

    /**
     * Same pick as show_self_interstitial_ad, but with a reward: with no popups, nothing is shown
     * and nothing is granted.
     */
    static void show_self_reward_ad(Activity activity,Fun rewardfun)
    {
        if(MainActivity.ADMOD == 1 && redirectPopUpURLList.size() >0) {

                int displayPOPUP = AdAdmob.NONE;
                Random rand = new Random();
                final int rand_num = rand.nextInt(redirectPopUpURLList.size());
                String imgURL = imagePopUpURLList.get(rand_num);
                String gotoURL = redirectPopUpURLList.get(rand_num);

                try {
                    displayPOPUP(activity, imgURL, gotoURL, displayPOPUP);
                } catch (Exception exc) {
                    Log.e("DISP", "Display popup error " + exc);
                }
                // rewardFun runs even when displayPOPUP threw, because the catch above swallows
                // the error.
                rewardfun.rewardFun();
        }
        else
        {
            Log.d("TAG", "The reward ad wasn't ready yet.");
        }
    }

    /**
     * Builds a modal popup over the activity's main_id view, holding the ad image and a close
     * button; tapping the image opens gotoURL with ACTION_VIEW.
     */
    private static void displayPOPUP(Activity activity, String imgURL, String gotoURL, int popupflag) {
        Log.d("JSON_POP",imgURL);
        View v = activity.findViewById(R.id.main_id);
        // Without the main_id view there is no anchor for showAtLocation, so nothing is shown.
        if(v==null)
        {
            return;
        }

            LayoutInflater layoutInflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customView = layoutInflater.inflate(R.layout.popup,null);
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Sizes come from the display: a 1080 x 2340 screen gives width round(972.0) = 972 and
            // picwidth round(729.0) = 729. The popup is made width by width, a 972 x 972 square,
            // and the image is resized to 729 x 729.
            int height = (int) Math.round(dm.heightPixels * 0.9);
            int width = (int) Math.round(dm.widthPixels * 0.9);
            int picheight = (int) Math.round(height * 0.75);
            int picwidth = (int) Math.round(width * 0.75);

            popupWindow = new PopupWindow(customView,width,width,true);

            popupWindow.showAtLocation(v, Gravity.CENTER,0,0);

            // Dim the window behind the popup
            View container;
            // When a background is set, PopupWindow wraps the content in an extra background view,
            // so the window's root view is one level higher. That root's layout params are the
            // window's own, which is what the dimming below needs.
            if (popupWindow.getBackground() == null)
            {
                container = (View) popupWindow.getContentView().getParent();
            } else
            {
                container = (View) popupWindow.getContentView().getParent().getParent();
            }

            WindowManager wm = (WindowManager) popupWindow.getContentView().getContext().getSystemService((Context.WINDOW_SERVICE));
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) container.getLayoutParams();
            // FLAG_DIM_BEHIND with dimAmount 0.8, on a scale from 0 (no dimming) to 1 (fully
            // dark), darkens the activity behind the popup. updateViewLayout applies this to the
            // window that is already shown.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            layoutParams.dimAmount = 0.8f;
            wm.updateViewLayout(container, layoutParams);


            Button CloseButton = customView.findViewById(R.id.btnTest2);
            CloseButton.setBackgroundColor(0xffff6900);
            CloseButton.setTextColor(0xffffffff);

            ImageView imageViewPOPUP = customView.findViewById(R.id.imgTest2);

            // Picasso loads the image asynchronously into a picwidth square, so the popup appears
            // first and the image fills in afterwards.
            Picasso.get().load(imgURL).resize(picwidth,picwidth).into(imageViewPOPUP);

            imageViewPOPUP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(gotoURL));
                    activity.startActivity(intent);
                }
            });

            CloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                }
            });



            // Returning true consumes touches outside the popup, so an outside tap does not
            // dismiss it even though outside touches are enabled below; by touch, only the close
            // button closes it.
            popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        return true;
                    }
                    return false;
                }
            });


            // Focus, outside touch and the transparent background are set after the popup is
            // already shown, so update() is needed to apply them to the live window.
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            popupWindow.update();

            Log.d("JSON_IMGPOPUP", imgURL);

    }

    /**
     * Fills the drawer's imgTest3 image with a random self-hosted banner that links to its
     * redirect URL. The drawer is looked up by nav_view, and nothing happens when it or imgTest3
     * is missing or the feed supplied no banners.
     */
    private static void displayNAVAD(NavigationView navView, Activity activity){
        if(MainActivity.ADMOD == 1) {
            if(redirectBannerURLList.size() >0)
            {

                // Instantiate a Random Class to generate random image and link...
                Random rand = new Random();
                int rand_num = rand.nextInt(redirectBannerURLList.size());

                String imgURL = imageBannerURLList.get(rand_num);
                String gotoURL = redirectBannerURLList.get(rand_num);
                NavigationView v = activity.findViewById(R.id.nav_view);
                if (v == null) return;
                // The image is resized to 95 percent of the drawer's current width by 150 pixels:
                // a 611-pixel drawer gives 580 x 150, the cast dropping the .45.
                int width = (int) (v.getWidth() * 0.95);

                ImageView imageView = activity.findViewById(R.id.imgTest3);
                if(imageView!=null) {

                    Picasso.get().load(imgURL).resize(width, 150).into(imageView);


                    imageView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(gotoURL));
                            activity.startActivity(intent);
                        }
                    });
                }

            }

        }
    }

    /**
     * Loads a self-hosted banner into the activity's imgTest view at full screen width by 150
     * pixels, and makes a tap open gotoURL. The activity must contain imgTest, since the view is
     * used without a null check.
     */
    private static void fetchIMG(Activity activity, String imgURL, String gotoURL ) {

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;

        ImageView imageView = activity.findViewById(R.id.imgTest);
        Picasso.get().load(imgURL).resize(width,150).into(imageView);


        Log.d("JSON_IMGVIEW",imageView.toString());


        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(gotoURL));
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Background task that downloads the ad feed, or uses the saved copy, in doInBackground.
     * onPostExecute, on the UI thread, then parses it, sets the static IDs, flags and lists, and
     * shows self-hosted ads where AdMob is not used.
     */
    static class retrieveData extends AsyncTask<String, String, String> {

        //needs  a string variable that will store JSON

        String json, admob_banner, admob_interstitial, admob_reward, playstoreads, randomstoreid, visituslink;
        /**
         * Reassigned on each attempt, so the finally block disconnects only the last connection
         * opened.
         */
        HttpURLConnection urlConnection = null; //for HTTP Requests
        int index=0;

        String imgURL;
        String gotoURL;

        List<String> redirectURLList = new ArrayList<>();
        List<String> imageURLList = new ArrayList<>();
        List<String> adTypeList = new ArrayList<>();

        /**
         * These shadow the static lists of the same names. readJSON fills these per-run lists,
         * appends them to the static ones, and uses these copies for its own banner and popup
         * picks.
         */
        List<String> redirectBannerURLList = new ArrayList<>();
        List<String> imageBannerURLList = new ArrayList<>();
        List<String> redirectPopUpURLList = new ArrayList<>();
        List<String> imagePopUpURLList = new ArrayList<>();

        Activity activity;
        public retrieveData(Activity activity) {
            this.activity=activity;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        /**
         * Tries the preference address up to three times: a first request, a second when the first
         * returns a status other than 200 or 201, and one more when either of those throws. The
         * saved adsIDs text becomes the result only when that last attempt throws; a response that
         * is not 200/201 leaves the result empty.
         */
        @Override
        protected String doInBackground(String... args) {
            //From here, we will establish connection with the URL
            //Build a BufferReader that will read the JSON
            //store it in the JSON variable

            StringBuilder result = new StringBuilder();
            try {

                try
                {
                    // The body is read line by line with the line breaks dropped, which JSON
                    // parsing does not need.
                    urlConnection = (HttpURLConnection) new URL(MainActivity.getPref(activity, "ads_url", AdAdmob.affiliatesURL2)).openConnection();

                    int responseCode = urlConnection.getResponseCode();

                    if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED){
                        BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));


                        String line;
                        while ((line = reader.readLine()) != null) {
                            result.append(line);

                            Log.d("JSONLINE",line);
                        }
                        reader.close();
                    }
                    else {
                        // A non-success status is retried once against the same preference
                        // address.
                        urlConnection = (HttpURLConnection) new URL(MainActivity.getPref(activity, "ads_url", AdAdmob.affiliatesURL2)).openConnection();

                        responseCode = urlConnection.getResponseCode();

                        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                            BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                            String line;
                            while ((line = reader.readLine()) != null) {
                                result.append(line);
                            }
                            reader.close();
                        }
                    }
                }
                catch (Exception e)
                {
                    try
                    {
                        // Text read before the exception is discarded, so a partial response is
                        // not mixed with the retry.
                        result.setLength(0);
                        urlConnection = (HttpURLConnection) new URL(MainActivity.getPref(activity, "ads_url", AdAdmob.affiliatesURL2)).openConnection();

                        int responseCode = urlConnection.getResponseCode();

                        if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED){
                            BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                            String line;
                            while ((line = reader.readLine()) != null) {
                                result.append(line);
                            }
                            reader.close();
                        }
                    }
                    catch (Exception e2)
                    {
                        // Fall back to the last saved ad configuration
                        String adsIDs = MainActivity.getPref(activity,"adsIDs","");
                        // A blank saved copy leaves json null, so the code below turns the empty
                        // result into json.
                        if(!adsIDs.trim().equals("")) {
                            this.json=adsIDs;
                        } else {
                            e2.printStackTrace();
                        }
                    }
                }
            }
            finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            Log.d("JSON", result.toString());
            // When the network path ran, its text is saved unless it is empty, so a failed status
            // code keeps the saved copy for later runs.
            if(this.json==null)
            {
                this.json=result.toString();
                if (result.length() > 0) MainActivity.putPref(activity, "adsIDs", this.json);
            }
            return this.json;
        }

        @Override
        protected void onPostExecute(String json) {


            // When the network path ran, this already holds the text just fetched, because
            // doInBackground saved it first unless it was empty.
            String adsIDs = MainActivity.getPref(activity,"adsIDs","");

            // readJSON handles JSONException itself, so this catch re-parses the saved copy only
            // when some other exception escapes, and that second parse appends its entries to the
            // lists again.
            try {

                readJSON(json);

            }
            catch (Exception e)
            {
                if(adsIDs!=null && !adsIDs.equals("")) {
                    readJSON(adsIDs);
                }
            }


        }

        /**
         * Expects a JSON array of objects, each with url, img_path and ad_type. ad_type decides
         * what url means: an ad link for banner and popup entries, an AdMob unit ID, a 0/1 flag,
         * or text for the app. The self-hosted lists reach the static ones only after the whole
         * array parses, because a missing key throws JSONException out of the loop into the catch
         * at the end.
         */
        private void readJSON(String jsondata)
        {
            Log.d("JSONSTRING",jsondata);
            try
            {
                JSONArray jsonResultArray = new JSONArray(jsondata);
                for (int i = 0; i < jsonResultArray.length(); i++)
                {
                    // Every entry is first recorded in the general lists, so img_path is required
                    // even for entries such as admode that use only url.
                    JSONObject jObject = jsonResultArray.getJSONObject(i);

                    redirectURLList.add(jObject.getString("url"));
                    imageURLList.add(jObject.getString("img_path"));
                    adTypeList.add(jObject.getString("ad_type"));
                    if (jObject.getString("ad_type").equals("banner"))
                    {
                        redirectBannerURLList.add(jObject.getString("url"));
                        imageBannerURLList.add(jObject.getString("img_path"));
                    }
                    else  if (jObject.getString("ad_type").equals("popup"))
                    {
                        redirectPopUpURLList.add(jObject.getString("url"));
                        imagePopUpURLList.add(jObject.getString("img_path"));
                    }
                    else  if (jObject.getString("ad_type").equals("admob_banner"))
                    {

                        // The chained assignment sets the static ID and this run's own copy; the
                        // checks after the loop read the copies, so they reflect only this feed.
                        BANNER_ID  = admob_banner = jObject.getString("url");

                    }
                    else  if (jObject.getString("ad_type").equals("admob_interstitial"))
                    {

                        INTERSTITIAL_ID  = admob_interstitial = jObject.getString("url");
                    }
                    else  if (jObject.getString("ad_type").equals("admob_reward"))
                    {

                        REWARD_ID   = admob_reward = jObject.getString("url");
                    }
                    else  if (jObject.getString("ad_type").equals("playstoreads"))
                    {

                        // Only the exact text "1" switches installer verification on; any other
                        // value, including "true", turns it off.
                        playstoreads = jObject.getString("url");
                        if(playstoreads.equals("1")) {
                            VERIFY_ID = 1;
                        } else {
                            VERIFY_ID=0;
                        }
                        Log.d("VERIFY_ID",String.valueOf(VERIFY_ID));
                    }
                    else  if (jObject.getString("ad_type").equals("randomstoreid"))
                    {

                        randomstoreid = jObject.getString("url");
                        if(randomstoreid.equals("1")) {
                            MainActivity.RANDOM_STORE_ID=1;
                        } else {
                            MainActivity.RANDOM_STORE_ID = 0;
                        }
                        Log.d("RANDOM_STORE_ID",String.valueOf(MainActivity.RANDOM_STORE_ID));
                    }
                    else  if (jObject.getString("ad_type").equals("visituslink"))
                    {

                        visituslink = jObject.getString("url");
                        MainActivity.VISIT_US = visituslink;
                        Log.d("VISIT_US",MainActivity.VISIT_US);
                    }
                    else  if (jObject.getString("ad_type").equals("admode"))
                    {

                        // Example: "2" gives adMODE 2 (BANNER_DISPLAY_ADS), while "7" or "" gives
                        // 1; the result applies to constructors that pass DEFAULT_ADS.
                        randomstoreid = jObject.getString("url");
                        if(randomstoreid.equals("0")) {
                            adMODE = 0;
                        } else if(randomstoreid.equals("1")) {
                           adMODE = 1;
                        } else if(randomstoreid.equals("2")) {
                            adMODE = 2;
                        } else {
                            adMODE = 1;
                        }
                        Log.d("AD_MODE",String.valueOf(adMODE));
                    }
                    else  if (jObject.getString("ad_type").equals("weatherapiid"))
                    {

                        MainActivity.WEATHER_API_ID = jObject.getString("url");
                        Log.d("WEATHER_API_ID",MainActivity.WEATHER_API_ID);
                    }
                }

                // The static lists are appended to rather than replaced, so they keep entries from
                // any earlier parse in this process.
                AdAdmob.redirectBannerURLList.addAll(redirectBannerURLList);
                AdAdmob.imageBannerURLList.addAll(imageBannerURLList);
                AdAdmob.redirectPopUpURLList.addAll(redirectPopUpURLList);
                AdAdmob.imagePopUpURLList.addAll(imagePopUpURLList);

                // With no AdMob banner unit in this feed, or an unverified install, a random
                // self-hosted banner goes into imgTest at once. The test reads this run's
                // admob_banner copy, not BANNER_ID, so an ID from preferences or the debug
                // override does not prevent it.
                if(admob_banner==null || admob_banner.equals("") || !verifyInstallerId(activity)) {
                    if(redirectBannerURLList.size()>0)
                    {

                        // Instantiate a Random Class to generate random image and link...
                        Random rand = new Random();
                        index = rand.nextInt(redirectBannerURLList.size());

                        imgURL = imageBannerURLList.get(index);
                        gotoURL = redirectBannerURLList.get(index);

                        //Banner Logic
                        Log.d("JSON_IMG", imgURL);
                        Log.d("JSON_URL", gotoURL);

                        fetchIMG(activity,imgURL,gotoURL);



                        index = rand.nextInt(redirectBannerURLList.size());

                        imgURL = imageBannerURLList.get(index);
                        gotoURL = redirectBannerURLList.get(index);

                    }
                }

                // Likewise, a popup is shown straight after the feed loads when the feed has no
                // AdMob interstitial unit or the install is unverified, without any counter being
                // consulted.
                if(admob_interstitial==null || admob_interstitial.equals("") || !verifyInstallerId(activity)) {
                    if (redirectPopUpURLList.size()>0) {
                        //Popup
                        Random rand = new Random();
                        index = rand.nextInt(redirectPopUpURLList.size());

                        imgURL = imagePopUpURLList.get(index);
                        gotoURL = redirectPopUpURLList.get(index);

                        // Display the popup image if the activity is not finishing
                        // No popup is attached to an activity that is already finishing.
                        if(!activity.isFinishing()) {
                            int displayPOPUP = AdAdmob.NONE;

                            try {
                                displayPOPUP(activity, imgURL, gotoURL, displayPOPUP);
                            } catch (Exception exc) {
                                Log.e("DISP", "Display popup error " + exc);
                            }

                        }

                    }
                }

            }
            catch (JSONException e)
            {
                Log.e("JSON Parser", "Error parsing data " + e);
            }
        }

    }

    /**
     * Initializes the Mobile Ads SDK without waiting for its completion callback, then starts the
     * ad kinds for AD_TYPE. The mapping is: 0 banner, fullscreen and drawer; 1 banner and
     * fullscreen; 2 banner and drawer; 3 banner; 4 fullscreen; 5 rewarded; any other value
     * nothing.
     */
    private void init_ads(Activity activity,int AD_TYPE,Fun fun){
        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

    // Banner setups need a RelativeLayout with id banner in the activity, since BannerAd adds
    // views to it without a null check.
    if(AD_TYPE==ALL_ADS){
        // Call all ads
         RelativeLayout layout = activity.findViewById(R.id.banner);
         BannerAd(layout ,activity);

        FullscreenAd_Counter(activity);

        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        displayNAVAD(navigationView,activity);

    }else if(AD_TYPE==BANNER_FULLSCREEN_ADS){
        // Call banner and fullscreen ads
        RelativeLayout layout = activity.findViewById(R.id.banner);
        BannerAd(layout ,activity);
        FullscreenAd_Counter(activity);

    }else if(AD_TYPE==BANNER_DISPLAY_ADS){
        // call banner and display navigator ads
        RelativeLayout layout = activity.findViewById(R.id.banner);
        BannerAd(layout,activity);

        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        displayNAVAD(navigationView,activity);

    }else if(AD_TYPE==BANNER_ADS){
        // call banner ads
        RelativeLayout layout = activity.findViewById(R.id.banner);
        BannerAd(layout,activity);

    }else if(AD_TYPE==FULLSCREEN_ADS) {
        // call fullscreen ad
         FullscreenAd_Counter(activity);

    }
    else if(AD_TYPE==REWARD_ADS){
        // call Reward Ads
        RewardsAds_Counter(activity,fun);
    }
    }

/**
 * Puts an AdMob banner into Ad_Layout when the install passes verification and an ID can be found:
 * the debug value, the feed value or the saved banner_id. Otherwise, or when the AdMob load fails,
 * a random self-hosted banner goes into imgTest. Does nothing when ADMOD is not 1.
 */
public void BannerAd(RelativeLayout Ad_Layout, Activity activity){
    if(MainActivity.ADMOD == 1){

        if (verifyInstallerId(activity)) {
            if(MainActivity.IS_DEBUG==1)
            {
                BANNER_ID="ca-app-pub-3940256099942544/6300978111";
            }
            if (BANNER_ID == null) {

                String banner_id = MainActivity.getPref(act, "banner_id", "");
                if (!banner_id.trim().equals("")) {
                    BANNER_ID = banner_id;
                }
            } else {
                MainActivity.putPref(act, "banner_id", BANNER_ID);
            }

            if (BANNER_ID != null) {



                // A new AdView is created and added to Ad_Layout on every call, and mAdView points
                // at the newest one.
                mAdView = new AdView(activity);
                mAdView.setAdSize(AdSize.BANNER);
                mAdView.setAdUnitId(BANNER_ID);

                adRequest_banner = new AdRequest.Builder().build();

                mAdView.loadAd(adRequest_banner);
                Ad_Layout.addView(mAdView);

                // The listener is attached after loadAd. It shows the layout when an ad loads and
                // hides it when the user opens the ad or the load fails.
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        Ad_Layout.setVisibility(View.VISIBLE);
                        super.onAdLoaded();
                        Log.e("ddddd","dddd");

                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        Ad_Layout.setVisibility(View.INVISIBLE);
                        Log.e("ddddd1","dddd");

                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        // Code to be executed when an ad request fails.
                        super.onAdFailedToLoad(adError);
                        // On failure the view is destroyed and the self-hosted banner goes into
                        // imgTest, a separate view from Ad_Layout, which stays hidden.
                        mAdView.destroy();
                        Ad_Layout.setVisibility(View.INVISIBLE);
                        Log.e("ddddd2","dddd" + adError.getMessage());

                        // Fall back to a self-hosted banner
                        if(redirectBannerURLList.size()>0)
                        {

                            // Instantiate a Random Class to generate random image and link...
                            Random rand = new Random();
                            int index = rand.nextInt(redirectBannerURLList.size());

                            String imgURL = imageBannerURLList.get(index);
                            String gotoURL = redirectBannerURLList.get(index);

                            //Banner Logic
                            Log.d("JSON_IMG", imgURL);
                            Log.d("JSON_URL", gotoURL);

                            fetchIMG(activity,imgURL,gotoURL);
                        }
                    }
                });
            } else {
                // No ID could be found even on a verified install, so only the self-hosted banner
                // is used.
                if(redirectBannerURLList.size()>0)
                {

                    // Instantiate a Random Class to generate random image and link...
                    Random rand = new Random();
                    int index = rand.nextInt(redirectBannerURLList.size());

                    String imgURL = imageBannerURLList.get(index);
                    String gotoURL = redirectBannerURLList.get(index);

                    //Banner Logic
                    Log.d("JSON_IMG", imgURL);
                    Log.d("JSON_URL", gotoURL);

                    fetchIMG(activity,imgURL,gotoURL);

                }

            }
        } else {
            // Unverified installs skip AdMob entirely and use the self-hosted banner when the feed
            // supplied one.
            if(redirectBannerURLList.size()>0)
            {

                // Instantiate a Random Class to generate random image and link...
                Random rand = new Random();
                int index = rand.nextInt(redirectBannerURLList.size());

                String imgURL = imageBannerURLList.get(index);
                String gotoURL = redirectBannerURLList.get(index);

                //Banner Logic
                Log.d("JSON_IMG", imgURL);
                Log.d("JSON_URL", gotoURL);

                fetchIMG(activity,imgURL,gotoURL);

            }
        }
    }
}
}
