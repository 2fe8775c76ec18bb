/*
 * Runs the main mining dashboard. It reads a per-user record under "mining" and one under "users"
 * in Firebase Realtime Database, then shows the balance, speed, referral points and a countdown.
 * It writes new records when the user starts a 12-hour mining session, spends a referral point on
 * a 30-day double-speed booster, or earns a rewarded-ad reward. Each of those handlers writes to
 * the database and then calls setUpDashboard, which re-reads everything. Fields such as
 * databaseTotalCurrency are filled by the dashboard read and reused by the start handler. AppLovin
 * MAX interstitial, rewarded and native ads report to this activity, and each started session
 * schedules an AlarmManager broadcast.
 */
package com.fenletro.dvtc.MainClasses

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.applovin.sdk.AppLovinSdk
import com.google.android.material.card.MaterialCardView
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.fenletro.dvtc.ModelClasses.MiningModel
import com.fenletro.dvtc.ModelClasses.SignUpModel
import com.fenletro.dvtc.ModelClasses.StaticClass
import com.fenletro.dvtc.OfflineNotifications.MyAlarm
import com.fenletro.dvtc.R

import io.supercharge.shimmerlayout.ShimmerLayout

import java.text.DecimalFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit

import kotlin.math.pow

/**
 * Serves as the listener for both the interstitial and the rewarded ad, so every MaxAdListener
 * callback below can come from either ad type.
 */
class MainActivity : AppCompatActivity(), MaxAdListener, MaxRewardedAdListener {

    private lateinit var dvcValue: TextView
    private lateinit var dvcSpeedValue: TextView
    private lateinit var currentReferralPoints: TextView
    private lateinit var boost: TextView
    private lateinit var share: TextView
    private lateinit var miningShimmer: ShimmerLayout
    private lateinit var referralShimmer: ShimmerLayout
    /**
     * Its text also acts as state: the boost handler only goes ahead when it reads exactly "Start
     * Mining", which the countdown's onFinish writes.
     */
    lateinit var timeRemaining: TextView
    lateinit var mc2: MaterialCardView
    private lateinit var dvcTimeIcon: TextView
    private lateinit var auth: FirebaseAuth
    /**
     * Referral points as the string stored in the database; set only by the "users" listener in
     * setUpDashboard and parsed as an integer by the boost handler.
     */
    private lateinit var myReferralPoints: String
    /**
     * Stays null until the referral listener delivers a record, and the share button does nothing
     * while it is null.
     */
    private var myReferralCode: String? = null
    /**
     * Speed string of the current mining record, e.g. "0.01" or "0.02"; the boost handler checks
     * isInitialized before comparing it.
     */
    lateinit var currentSpeedValue: String

    //add coins from ads
    private lateinit var coinsAd: TextView
    /**
     * Balance and speed from the last mining record read; the start handler adds 12 hours of speed
     * to them, so with no record the defaults give 0.0 + 12 * 0.01 = 0.12.
     */
    var databaseTotalCurrency = 0.0
    var databaseTotalCurrencySpeed = 0.01
    /**
     * Booster window in epoch seconds; copied unchanged into the record written when mining
     * starts, so the new record keeps the booster window.
     */
    var databaseBoosterStartTime = 0.0
    var databaseBoosterEndTime = 0.0
    /**
     * True until a mining record with an end timestamp is seen; while true the dashboard leaves
     * the start card enabled.
     */
    private var firstEntry: Boolean = true

    //Ads
    private var retryAttempt = 0.0

    private lateinit var interstitialAd: MaxInterstitialAd
    private lateinit var nativeAdLoader: MaxNativeAdLoader
    /**
     * The native ad currently shown; it is destroyed when a newer one replaces it and in
     * onDestroy.
     */
    private var nativeAd: MaxAd? = null
    private lateinit var nativeAdLayout: FrameLayout
    private lateinit var nativeAdView: MaxNativeAdView

    private lateinit var rewardedAd: MaxRewardedAd

    //topBar
    private lateinit var topBarAction: TextView
    private lateinit var topBarTitle: TextView
    private lateinit var back: TextView

    /**
     * Reference and listener of the persistent referral subscription, kept so both can be removed
     * before a new one is added and in onDestroy.
     */
    private var referralReference: DatabaseReference? = null
    private var referralListener: ValueEventListener? = null
    /**
     * Countdown for the running session, kept so a refresh can cancel the old one before starting
     * another.
     */
    private var miningTimer: CountDownTimer? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        //TopBar
        setUpTopBar()


        // init binds the views and auth that setUpDashboard uses, so it has to run first.
        init()
        setUpDashboard()

        // The mediation provider is set before initializeSdk; the callback is empty, so the ad
        // loads below do not wait for initialization to finish.
        AppLovinSdk.getInstance(this).mediationProvider = "max"
        AppLovinSdk.getInstance(this).initializeSdk {}

        nativeAdLayout = findViewById(R.id.native_ad_layout)
        // Maps each native ad asset to a view id in the native_ad_layout resource; the loader
        // fills these views when an ad arrives.
        val binder = MaxNativeAdViewBinder.Builder(R.layout.native_ad_layout)
            .setTitleTextViewId(R.id.title_text_view)
            .setBodyTextViewId(R.id.body_text_view)
            .setAdvertiserTextViewId(R.id.advertiser_text_view)
            .setIconImageViewId(R.id.icon_image_view)
            .setMediaContentViewGroupId(R.id.media_view_container)
            .setOptionsContentViewGroupId(R.id.options_view)
            .setCallToActionButtonId(R.id.cta_button)
            .build()

        nativeAdView = MaxNativeAdView(binder, this)

        nativeAdLoader = MaxNativeAdLoader("YOUR_NATIVE_AD_UNIT_ID", this)
        nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
            override fun onNativeAdLoaded(
                nativeAdView: MaxNativeAdView?,
                ad: MaxAd
            ) {
                // The previous ad is destroyed before the reference is replaced, so only one
                // native ad is held at a time. The layout's children are then swapped for the view
                // passed into this callback, whose parameter shadows the nativeAdView field.
                if (nativeAd != null) {
                    nativeAdLoader.destroy(nativeAd)
                }
                nativeAd = ad
                nativeAdLayout.removeAllViews()
                nativeAdLayout.addView(nativeAdView)
            }

            override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {

            }

            override fun onNativeAdClicked(ad: MaxAd) {

            }

            override fun onNativeAdExpired(nativeAd: MaxAd?) {

            }
        })

        showAd()

        // Booster purchase. Three gates run in order: no session running (the timer text is "Start
        // Mining"), a nonzero referral point count, and a signed-in user. The first two show their
        // own alert when they fail.
        boost.setOnClickListener {

            if("Start Mining" == timeRemaining.text){
                if(Integer.parseInt(myReferralPoints) != 0){
                    val currentUser = auth.currentUser
                    if(currentUser != null){
                        // A one-time read of users/<uid>, separate from the persistent referral
                        // listener.
                        val reference = FirebaseDatabase.getInstance().getReference("users").child(currentUser.uid)
                        reference.addListenerForSingleValueEvent(object :
                            ValueEventListener {
                            override fun onDataChange(dataSnapshot: DataSnapshot) {

                                // Walks the user's fields to find "referralPoints". The check on
                                // currentSpeedValue limits the booster to users at the base speed
                                // "0.01", so a second booster cannot start while one runs.
                                for (ds in dataSnapshot.children) {

                                    if (ds.key.toString() == "referralPoints") {
                                        if(::currentSpeedValue.isInitialized && currentSpeedValue == "0.01"){
                                            //availing this opportunity
                                            var points = Integer.parseInt(ds.value.toString())
                                            // The count comes fresh from the snapshot rather than
                                            // from myReferralPoints. It is written back as a
                                            // string like the other stored values, e.g. "3"
                                            // becomes "2".
                                            points -= 1
                                            //Subtract 1 point
                                            reference.child(ds.key.toString()).setValue(points.toString())

                                            //Change the speed starttimestamp endtimestamp
                                            val startTimeStamp = Timestamp.now().seconds
                                            // 30 * 24 * 60 * 60 = 2,592,000 seconds are added to
                                            // the current epoch seconds.
                                            val endTimestamp = (30*24*60*60) + startTimeStamp // for 30 days
                                            val miningReference = FirebaseDatabase.getInstance().getReference("mining").child(currentUser.uid)
                                            // Speed and both booster timestamps are stored as
                                            // strings; setUpDashboard resets them to "0.01", "0.0"
                                            // and "0.0" once the end time has passed.
                                            miningReference.child("currencySpeed").setValue("0.02")
                                            miningReference.child("boosterStartTimeStamp").setValue(startTimeStamp.toString())
                                            miningReference.child("boosterEndTimeStamp").setValue(endTimestamp.toString())

                                            //Congratulations! alert dialog
                                            StaticClass.alertDialog(this@MainActivity,"Congrats!", "Your mining speed is set to double for month. Keep visiting app and enjoy mining @ 0.02 / hr.","")
                                            setUpDashboard()

                                        } else {
                                            StaticClass.alertDialog(this@MainActivity,"Alert", "You can't avail this opportunity right now!","")
                                        }
                                    }
                                }
                            }

                            override fun onCancelled(databaseError: DatabaseError) {

                            }
                        })
                    }
                } else {
                    //Can't avail this
                    StaticClass.alertDialog(this,"Alert", "Sorry, Not enough points to boost mining speed. Share app to get more extra points and double up mining speed for a month.","")
                }
            } else {
                //Alert
                StaticClass.alertDialog(this,"Alert", "Try to boost speed when mining is not active!","")
            }



        }

        // Starts a 12-hour session. An interstitial load begins first and shows itself from
        // onAdLoaded. The card is disabled at once so repeated taps cannot write twice; it is
        // enabled again if the read is cancelled, or by the dashboard when the session ends.
        mc2.setOnClickListener{

            createInterstitialAd()

            val currentUser = auth.currentUser
            if(currentUser != null){
                mc2.isEnabled = false

                //Get current database total currency etc.
                val myRef = FirebaseDatabase.getInstance().getReference("mining").child(currentUser.uid)
                val readData = object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // With no mining record, the in-memory fields keep their values, which for
                        // a new user are the defaults 0.0 and 0.01.
                        if(dataSnapshot.exists()) {

                            val model = dataSnapshot.getValue(MiningModel::class.java)
                            if(model?.totalCurrency != null) databaseTotalCurrency = model.totalCurrency.toDouble()
                            if(model != null && model.currencySpeed != null){
                                Log.d("currencySpeed",model.currencySpeed.toString())
                                databaseTotalCurrencySpeed = model.currencySpeed.toDouble()
                                databaseBoosterStartTime = model.boosterStartTimeStamp.toDouble()
                                databaseBoosterEndTime = model.boosterEndTimeStamp.toDouble()
                            }
                        }

                        // Credits the whole session up front, e.g. a total of 1.0 at speed 0.02
                        // becomes 1.0 + 12 * 0.02 = 1.24. While the session runs, the dashboard
                        // subtracts the same amount again for display.
                        databaseTotalCurrency += (12 * databaseTotalCurrencySpeed)
                        Log.d("databaseTotalCurrency",databaseTotalCurrency.toString())
                        // Reached only when the sum is exactly 0.0, i.e. a zero balance with a
                        // zero speed; the balance then starts at 0.12.
                        if(databaseTotalCurrency == 0.0){
                            databaseTotalCurrency += 0.12
                        }
                        val startTimeStamp = Timestamp.now().seconds
                        val endTimestamp = 43200 + startTimeStamp // for 12 hours
                        // setValue replaces the whole record, so every field, including the
                        // booster window, is passed again here.
                        val model = MiningModel(currentUser.uid,startTimeStamp.toString(), endTimestamp.toString(), databaseTotalCurrency.toString(), databaseTotalCurrencySpeed.toString(), databaseBoosterStartTime.toString(), databaseBoosterEndTime.toString())

                        // The alarm and refresh run only after the write succeeds, so the
                        // dashboard reads the new end timestamp and starts the countdown.
                        myRef.setValue(model).addOnSuccessListener {
                            //create an alarm here or update in alarm also
                            setAlarm()
                            setUpDashboard()

                        }

                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                        println("The read failed: " + databaseError.code)
                        // Re-enables the card so the user can try again after a failed read.
                        mc2.isEnabled = true
                    }
                }
                myRef.addListenerForSingleValueEvent(readData)


            }


        }

    }

    /**
     * Binds the shared top bar: back is hidden here and the action opens SettingsActivity.
     */
    private fun setUpTopBar() {
        //TopBar
        topBarAction = findViewById(R.id.top_bar_action)
        topBarTitle = findViewById(R.id.top_bar_title)
        back = findViewById(R.id.back)
        back.visibility = View.GONE
        topBarTitle.text = "DVC eCurrency"
        topBarAction.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
    }

    /**
     * Binds views, gets the FirebaseAuth instance, wires the share and reward buttons and starts
     * loading the first rewarded ad.
     */
    private fun init() {
        dvcValue = findViewById(R.id.dvc_value)
        dvcSpeedValue = findViewById(R.id.dvc_speed_value)
        currentReferralPoints = findViewById(R.id.current_referral_points)
        miningShimmer = findViewById(R.id.shimmer_layout)
        referralShimmer = findViewById(R.id.shimmer_layout1)
        mc2 = findViewById(R.id.mc2)
        dvcTimeIcon = findViewById(R.id.dvc_time_icon)
        timeRemaining = findViewById(R.id.time_remaining)
        mc2.isEnabled = false //for dynamic change making true after initializing database values
        auth = FirebaseAuth.getInstance()
        boost = findViewById(R.id.boost)
        share = findViewById(R.id.share)
        // The shared text carries the user's referral code and the app's store link; a tap before
        // the code is loaded does nothing.
        share.setOnClickListener {
            if(myReferralCode!=null){
                val share = Intent()
                share.action = Intent.ACTION_SEND
                share.type = "text/plain"
                share.putExtra(Intent.EXTRA_TEXT, "SignUp using this code "+myReferralCode+" and get extra points.\nClick here to install the app.\n" + "https://play.google.com/store/apps/details?id=com.fenletro.dvtc")
                startActivity(Intent.createChooser(share, "Share app and get extra points"))
            }
        }

        //for coins Ad
        coinsAd = findViewById(R.id.coinsAd)
        coinsAd.visibility = View.VISIBLE

        createRewardedAd()

        // Taps while no rewarded ad is loaded are ignored; the reward itself is credited in
        // onUserRewarded.
        coinsAd.setOnClickListener {
            if(rewardedAd.isReady){
                rewardedAd.showAd()
            }
        }
    }

    /**
     * Refreshes all dashboard values with two requests. A one-time read of mining/<uid> covers
     * balance, speed and session timing, and a persistent listener is re-registered on users/<uid>
     * for referral data. Each shimmer stops when its callback ends. With no signed-in user nothing
     * is read and both shimmers keep running.
     */
    fun setUpDashboard() {
        miningShimmer.startShimmerAnimation()
        referralShimmer.startShimmerAnimation()
        val currentUser = auth.currentUser
        if (currentUser != null) {
            //for start time and end time of mining
            val database = FirebaseDatabase.getInstance()
            val miningRef = database.getReference("mining").child(currentUser.uid)

            val readMining = object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {

                    //for first time entry unlocks mining btn
                    if(!dataSnapshot.exists()){
                        firstEntry = true
                        mc2.isEnabled = true
                    }
                    if(dataSnapshot.exists()){

                        val model = dataSnapshot.getValue(MiningModel::class.java)
                        if(model!=null){
                            if(model.endTimeStamp !=null){
                                dvcSpeedValue.text = "+ "+model.currencySpeed
                                currentSpeedValue = model.currencySpeed

                                //for booster
                                databaseBoosterEndTime = model.boosterEndTimeStamp.toDouble()


                                Log.d("databaseBoosterEndTime","${databaseBoosterEndTime}\n${Timestamp.now().seconds}")
                                when {
                                    // An expired booster, whose end time is earlier than now, is
                                    // reset to base speed. With no booster the stored end time is
                                    // "0.0", so this branch runs on every refresh and rewrites the
                                    // same base values.
                                    databaseBoosterEndTime < Timestamp.now().seconds -> {
                                        //End the booster for mining
                                        //Change the currency
                                        val miningReference = FirebaseDatabase.getInstance().getReference("mining").child(currentUser.uid)
                                        miningReference.child("currencySpeed").setValue("0.01")
                                        miningReference.child("boosterStartTimeStamp").setValue("0.0")
                                        miningReference.child("boosterEndTimeStamp").setValue("0.0")

                                    }
                                }


                                // "#.##" keeps at most two decimals and drops trailing zeros, e.g.
                                // 1.10 shows as "1.1"; "#.####" keeps up to four.
                                val df = DecimalFormat("#.##")
                                val df1 = DecimalFormat("#.####")

                                //for online and offline mode changing values
                                if(model.endTimeStamp.toLong()>Timestamp.now().seconds){
                                    //offline mode
                                    val currentTimeStamp = Timestamp.now().seconds
                                    val startTimeStamp = model.startTimeStamp.toLong()
                                    val timelapseHours = (currentTimeStamp-startTimeStamp)/3600
                                    dvcValue.text= df.format(model.totalCurrency.trim().toDouble()-(12*model.currencySpeed.trim().toDouble())+(timelapseHours*model.currencySpeed.trim().toDouble()))
                                    Log.d("tagged", timelapseHours.toString())
                                } else {
                                    //online mode
                                    dvcValue.text= df.format(model.totalCurrency.toDouble())
                                }
                                // Uses the stored total, not the adjusted figure shown above; e.g.
                                // a total of 10 gives 10 * 0.05, shown as "0.5".
                                findViewById<TextView>(R.id.dvceInEuro).text= "Euro Amount: " + df1.format(model.totalCurrency.toDouble() * 0.05) + " Euros"

                                // When now equals the end time exactly, the else branch runs with
                                // a zero-length countdown, whose onFinish enables the card at
                                // once.
                                if(Timestamp.now().seconds > model.endTimeStamp.toLong()){

                                    mc2.isEnabled = true
                                    firstEntry = false
                                } else {
                                    firstEntry = false
                                    // Caches the record's values for the start handler and
                                    // disables the card for the rest of the session.
                                    databaseTotalCurrency = model.totalCurrency.toDouble()
                                    databaseTotalCurrencySpeed = model.currencySpeed.toDouble()
                                    mc2.isEnabled = false
                                    mc2.setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.yellow))
                                    // Remaining session time in milliseconds, e.g. an end 3,725 s
                                    // away gives 3,725,000.
                                    val millisInFuture = (model.endTimeStamp.toLong() - Timestamp.now().seconds) * 1000

                                    // Cancelling the earlier timer keeps two countdowns from
                                    // writing to the same label after repeated refreshes.
                                    miningTimer?.cancel()
                                    miningTimer = object: CountDownTimer(millisInFuture, 1000) {
                                        override fun onTick(millisUntilFinished: Long) {
                                            // Hours are total hours, and minutes and seconds
                                            // subtract the larger unit. For example, 3,725,000 ms
                                            // gives 1 h, 62 - 60 = 2 m and 3,725 - 3,720 = 5 s,
                                            // shown as "01h : 02m : 05sec".
                                            timeRemaining.text = String.format(
                                                "%02dh : %02dm : %02dsec",
                                                TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                                                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                                        TimeUnit.HOURS.toMinutes(
                                                            TimeUnit.MILLISECONDS.toHours(
                                                                millisUntilFinished
                                                            )
                                                        ),
                                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                                        TimeUnit.MINUTES.toSeconds(
                                                            TimeUnit.MILLISECONDS.toMinutes(
                                                                millisUntilFinished
                                                            )
                                                        )
                                            )
                                        }

                                        override fun onFinish() {
                                            // This exact text is what the boost handler checks
                                            // for.
                                            timeRemaining.text = "Start Mining"
                                            mc2.isEnabled = true
                                            mc2.setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.primaryTextColor))
                                        }
                                    }.start()
                                }


                            }
                        }

                        // Also true when the record exists but has no end timestamp or cannot be
                        // read as MiningModel, since firstEntry then keeps its earlier value.
                        if(firstEntry){
                            mc2.isEnabled = true
                        }
                    }

                    miningShimmer.stopShimmerAnimation()
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    Log.w("CheckChildD", "onCancelled", databaseError.toException())
                    miningShimmer.stopShimmerAnimation()
                }
            }
            miningRef.addListenerForSingleValueEvent(readMining)

            //for referral points
            val ref = database.getReference("users").child(currentUser.uid)


            // Removing the previous subscription before adding a new one keeps repeated refreshes
            // from stacking listeners on the same node.
            referralListener?.let { referralReference?.removeEventListener(it) }
            referralReference = ref
            referralListener = ref.addValueEventListener(object: ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // The whole user snapshot is mapped to SignUpModel once per child, so each
                    // pass sets the labels from the same data. With no children nothing updates,
                    // but the shimmer still stops. Share and boost are enabled only after a record
                    // is read.
                    for(ds in dataSnapshot.children) {
                        if (ds != null) {
                            val signUpModel = dataSnapshot.getValue(SignUpModel::class.java)
                            if (signUpModel != null) {
                                currentReferralPoints.text = signUpModel.referralPoints
                                myReferralPoints = signUpModel.referralPoints
                                myReferralCode = signUpModel.referralCode
                                share.isEnabled = true
                                boost.isEnabled = true
                            }
                        }
                    }

                    referralShimmer.stopShimmerAnimation()

                }

                override fun onCancelled(error: DatabaseError) {

                    referralShimmer.stopShimmerAnimation()
                }

            })
        }

    }

    /**
     * Schedules a one-shot wake-up broadcast to MyAlarm. The delay comes from the "CustomAlarm"
     * preferences, or is 12 hours when both saved values are 0. Request code 0 with
     * FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so AlarmManager replaces any
     * earlier alarm rather than adding one. Exceptions are logged and otherwise ignored.
     */
    fun setAlarm() {
        try {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(this, MyAlarm::class.java)
            var pendingIntent: PendingIntent?
            try
            {
                pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            }
            catch (e:Exception)
            {
                pendingIntent = null
                Log.d("checkP",e.toString())
            }
            val sharedPreferencesTimer = getSharedPreferences("CustomAlarm", Context.MODE_PRIVATE)
            val hours = sharedPreferencesTimer.getInt("hours", 0)
            val minutes = sharedPreferencesTimer.getInt("minutes", 0)
            if(minutes == 0 && hours == 0){
                //In integer 43_200_000 is 12 hours in milliseconds
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+ (43_200_000), pendingIntent)
            } else {
                // e.g. hours 2 and minutes 30 give 2 * 3,600,000 + 30 * 60,000 = 9,000,000 ms
                // after now. ELAPSED_REALTIME_WAKEUP counts time since boot including sleep, so
                // wall-clock changes do not move the alarm.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+ (hours*3_600_000) +(minutes*60_000), pendingIntent)
            }
        } catch (e: Exception) {
            Log.e("error",e.toString())
        }

    }

    //MaxAds
    private fun createInterstitialAd() {

        // A new interstitial is created on every start tap; it shows itself once onAdLoaded finds
        // it ready.
        interstitialAd = MaxInterstitialAd( "YOUR_INTERSTITIAL_AD_UNIT_ID", this );
        interstitialAd.setListener( this );
        interstitialAd.loadAd();
    }


    /**
     * Called for loads of both the interstitial and the rewarded ad, so the isInitialized and
     * isReady checks decide whether there is an interstitial to show. Any success resets the retry
     * counter.
     */
    override fun onAdLoaded(maxAd: MaxAd) {
        Log.d("adStatus","onAdLoaded")
        if(::interstitialAd.isInitialized && interstitialAd.isReady) {
            interstitialAd.showAd();
        }
        retryAttempt = 0.0
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        Log.d("adStatus","onAdLoadFailed")
        // The delay is 2^min(6, retryAttempt) seconds: 2 s after the first failure, 8 s after the
        // third and 64 s from the sixth on. The delayed call reloads the rewarded ad.
        retryAttempt++
        val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(6.0.coerceAtMost(retryAttempt)).toLong())

        Handler(Looper.getMainLooper()).postDelayed({ rewardedAd.loadAd() }, delayMillis)
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        if(::interstitialAd.isInitialized) interstitialAd.loadAd()
        Log.d("adStatus","onAdDisplayFailed")
    }

    override fun onAdDisplayed(maxAd: MaxAd) {
        Log.d("adStatus","onAdDisplayed")
        // After any ad is shown, the next rewarded ad starts loading so the coins button can have
        // one ready.
        rewardedAd.loadAd()
    }

    override fun onAdClicked(maxAd: MaxAd) {

    }

    override fun onAdHidden(maxAd: MaxAd) {

    }

    private fun createRewardedAd() {
        // Gets the rewarded ad for its unit id, registers this activity as listener and starts the
        // first load.
        rewardedAd = MaxRewardedAd.getInstance( "YOUR_REWARDED_AD_UNIT_ID", this )
        rewardedAd.setListener( this )

        rewardedAd.loadAd()
    }

    /**
     * The reward is credited only when the SDK reports it earned, not when the video starts or
     * completes.
     */
    override fun onUserRewarded(maxAd: MaxAd, maxReward: MaxReward)  {
        addRewardToCurrency()
    }

    @Deprecated("Deprecated in Java")
    override fun onRewardedVideoStarted(maxAd: MaxAd) {

    }

    @Deprecated("Deprecated in Java")
    override fun onRewardedVideoCompleted(maxAd: MaxAd) {

    }

    /**
     * Reads only the "totalCurrency" child as a string, adds 0.01 and writes it back, then
     * refreshes and shows a message. A missing value counts as "0", so the first reward stores
     * 0.01.
     */
    private fun addRewardToCurrency() {
        val currentUser = auth.currentUser
        if(currentUser != null) {
            val ref = FirebaseDatabase.getInstance().getReference("mining").child(currentUser.uid)

            val readData = object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {

                    var currentCoins = (dataSnapshot.getValue(String::class.java) ?: "0").toDouble()
                    currentCoins += 0.01
                    ref.child("totalCurrency").setValue(currentCoins.toString())

                    setUpDashboard()
                    StaticClass.alertDialog(this@MainActivity,"Alert", "Congrats, You earned 0.01 dvtc.","")

                }

                override fun onCancelled(databaseError: DatabaseError) {

                }
            }

            ref.child("totalCurrency").addListenerForSingleValueEvent(readData)
        }
    }

    /**
     * Drops the referral subscription and the countdown so no callback touches views after
     * destroy, then frees the native ad and its loader before super.onDestroy.
     */
    override fun onDestroy() {
        referralListener?.let { referralReference?.removeEventListener(it) }
        miningTimer?.cancel()
        if (nativeAd != null) nativeAdLoader.destroy(nativeAd)
        nativeAdLoader.destroy()
        super.onDestroy()
    }

    /**
     * Requests a native ad into the bound view; onNativeAdLoaded then places it in the layout.
     */
    private fun showAd() {

        nativeAdLoader.loadAd(nativeAdView)

    }
}
