/*
 * Runs a reward-video ad flow and reports its stages to native game code. Init stores the
 * activity, do_init_after_policy sets up the ad SDK and builds the single loader and load
 * listener, and only then can requestAd run. A successful load stores the ad in mAd and
 * immediately calls playAd, which attaches an interaction listener and shows the ad. Two static
 * flags stop overlapping requests and overlapping playback. Each stage is sent through
 * strategylegion.nativeCall with one of the AD_EVENT codes.
 */
package com.welsavio.strategylegion;

import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;

import com.xiaomi.ad.common.util.MLog;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;
import com.xiaomi.ad.mediation.mimonew.MIMOAdSdkConfig;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdReward;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;

public class XiaomiAd {
    /**
     * Placement id given to the loader in do_init_after_policy; changing it after that call does
     * not affect the loader already created.
     */
    public static String AD_HORIZONTAL_TAG_ID = "YOUR_REWARD_VIDEO_TAG_ID";
    private static final String TAG = "MMApplication";
    /**
     * Activity set by Init and used as the context for SDK init, the loader, toasts and showing
     * the ad, so Init must be called first.
     */
    public static strategylegion g_game;
    /**
     * Holds the most recently loaded ad; playAd and onDestroy read it from here.
     */
    public static MutableLiveData<MMRewardVideoAd> mAd = new MutableLiveData<>();

    public static MutableLiveData<MMAdError> mAdError = new MutableLiveData<>();

    public static MMAdRewardVideo mAdHorRewardVideo;


    public  static MMAdRewardVideo.RewardVideoAdListener mRewardVideoAdListener;

    /**
     * True from requestAd until the load listener reports success or failure, so repeated requests
     * made while a load is pending are ignored.
     */
    public static boolean request_ad_is_going = false;
    /**
     * True from playAd until the ad errors, closes or is skipped; a reward callback alone does not
     * clear it.
     */
    public static boolean play_ad_is_going = false;

    /**
     * Set only at the end of do_init_after_policy; onDestroy checks it so that it skips cleanup
     * when the SDK was never set up.
     */
    public static boolean xiaomiAd_init_finish = false;

    /**
     * Event codes passed to native code as the second nativeCall argument: 0 means load finished
     * (either outcome), 1 means reward, 2 means shown and 3 means closed.
     */
    public static final int AD_EVENT_REQ_AD_FINISH = 0;
    public static final int AD_EVENT_REWARD_GIVEN = AD_EVENT_REQ_AD_FINISH + 1;
    public static final int AD_EVENT_ON_AD_SHOWN = AD_EVENT_REWARD_GIVEN + 1;
    public static final int AD_EVENT_ON_AD_CLOSE = AD_EVENT_ON_AD_SHOWN + 1;

    public static void Init(strategylegion myActivity) {
        g_game = myActivity;
    }

    /**
     * Must run after Init. The SDK init result is only logged, and the loader and listener are
     * created whether or not init succeeds.
     */
    public static void do_init_after_policy() {
        System.out.printf("#### XiaomiAd do_init_after_policy begin\n");

        MiMoNewSdk.init(g_game, "YOUR_MIMO_APP_ID", "Strategy Legion", new MIMOAdSdkConfig.Builder()
                .setDebug(false)
                .setStaging(false)
                .build(), new IMediationConfigInitListener() {
            @Override
            public void onSuccess() {
                MLog.d(TAG, "mediation config init success");
                System.out.printf("#### MiMoNewSdk.init onSuccess\n");
            }

            @Override
            public void onFailed(int reason) {
                MLog.d(TAG, "mediation config init failed");
                System.out.printf("#### MiMoNewSdk.init failed\n");
            }
        });

        mAdHorRewardVideo = new MMAdRewardVideo(g_game, AD_HORIZONTAL_TAG_ID);
        mAdHorRewardVideo.onCreate();

        mRewardVideoAdListener = new MMAdRewardVideo.RewardVideoAdListener() {
            @Override
            public void onRewardVideoAdLoaded(MMRewardVideoAd mmRewardVideoAd) {
                // A null ad counts as a failure: an error with code -100 is recorded, the user is
                // shown a toast, and nothing plays.
                if(mmRewardVideoAd != null){
                    mAd.setValue(mmRewardVideoAd);
                    System.out.printf("#### onRewardVideoAdLoaded success\n");

                    // The request flag is cleared before playAd, so a new request is allowed as
                    // soon as loading ends, independent of playback.
                    request_ad_is_going = false;
                    playAd();
                }else{
                    mAdError.setValue(new MMAdError(-100));
                    System.out.printf("#### onRewardVideoAdLoaded failed p1\n");
                    Toast.makeText(g_game, "请求失败,广告由第三方提供,请稍后再试.", Toast.LENGTH_LONG).show();
                    request_ad_is_going = false;
                }
                // Native code gets AD_EVENT_REQ_AD_FINISH for every load outcome; on success this
                // comes after playAd has already started.
                strategylegion.nativeCall(105, AD_EVENT_REQ_AD_FINISH, "");
            }

            @Override
            public void onRewardVideoAdLoadError(MMAdError mmAdError) {
                mAdError.setValue(mmAdError);
                System.out.printf("#### onRewardVideoAdLoaded failed p2\n");
                Toast.makeText(g_game, "请求失败,广告由第三方提供,请稍后再试.", Toast.LENGTH_LONG).show();
                request_ad_is_going = false;
                strategylegion.nativeCall(105, AD_EVENT_REQ_AD_FINISH, "");
            }
        };

        xiaomiAd_init_finish = true;
        System.out.printf("#### XiaomiAd do_init_after_policy end\n");
    }

    // 请求广告,加载成功后直接播放
    public static void requestAd() {
        // Drops the call while a load is pending; only the load listener clears this flag.
        if (request_ad_is_going) {
            System.out.printf("#### requestAd is going, just return\n");
            return;
        }
        request_ad_is_going = true;
        MMAdConfig adConfig = new MMAdConfig();
        adConfig.supportDeeplink = true;
        adConfig.imageHeight = 1920;
        adConfig.imageWidth = 1080;
        adConfig.viewHeight = 1920;
        adConfig.viewWidth = 1080;
        // Reward details sent with the request: four of the named item for the given user id.
        adConfig.rewardCount = 4;
        adConfig.rewardName = "宝石";
        adConfig.userId = "player";
        adConfig.setRewardVideoActivity(g_game);


        System.out.printf("#### requestAd before load Ad\n");
        // The load is asynchronous; its result arrives in mRewardVideoAdListener, which plays the
        // ad itself.
        mAdHorRewardVideo.load(adConfig, mRewardVideoAdListener);
        System.out.printf("#### requestAd after load Ad\n");
    }

    // 播放缓存中的广告
    public static void playAd() {
        // Ignores a second play while one is already running. It reads mAd, so it expects a loaded
        // ad to be present.
        if (play_ad_is_going) {
            System.out.printf("#### playAd is going, just return\n");
            return;
        }
        play_ad_is_going = true;
        // A new listener is attached on each play. It forwards shown, reward and close events to
        // native code and clears play_ad_is_going when playback ends by error, close or skip.
        mAd.getValue().setInteractionListener(new MMRewardVideoAd.RewardVideoAdInteractionListener() {
            @Override
            public void onAdShown(MMRewardVideoAd mmRewardVideoAd) {
                System.out.printf("#### onAdShown\n");
                strategylegion.nativeCall(105, AD_EVENT_ON_AD_SHOWN, "");
            }

            @Override
            public void onAdClicked(MMRewardVideoAd mmRewardVideoAd) {
                System.out.printf("#### onAdClicked\n");
            }

            @Override
            public void onAdError(MMRewardVideoAd mmRewardVideoAd, MMAdError mmAdError) {
                Toast.makeText(g_game, mmAdError.toString(), Toast.LENGTH_LONG).show();
                System.out.printf("#### onAdError\n");

                play_ad_is_going = false;
            }

            @Override
            public void onAdVideoComplete(MMRewardVideoAd mmRewardVideoAd) {
                System.out.printf("#### onAdVideoComplete\n");
            }

            @Override
            public void onAdClosed(MMRewardVideoAd mmRewardVideoAd) {
                System.out.printf("#### onAdClosed\n");
                strategylegion.nativeCall(105, AD_EVENT_ON_AD_CLOSE, "");

                play_ad_is_going = false;
            }

            @Override
            public void onAdReward(MMRewardVideoAd mmRewardVideoAd, MMAdReward mmAdReward) {
                System.out.printf("#### onAdReward\n");
                strategylegion.nativeCall(105, AD_EVENT_REWARD_GIVEN, "");
            }

            @Override
            public void onAdVideoSkipped(MMRewardVideoAd mmRewardVideoAd) {
                // 广告视频跳过了,注意这个回调不会回传奖励
                System.out.printf("#### onAdVideoSkipped\n");

                // This handler sends no event to native code; it only frees the play flag.
                play_ad_is_going = false;
            }
        });
        System.out.printf("#### playAd before showAd\n");
        mAd.getValue().showAd(g_game);
        System.out.printf("#### playAd after showAd\n");
    }


    // 销毁已加载的广告
    public static void onDestroy() {
        // There is nothing to release before do_init_after_policy has run. Only the last loaded ad
        // is destroyed, and the loader itself is left in place.
        if (!xiaomiAd_init_finish) {
            return;
        }
        System.out.printf("#### XaomiAd onDestroy\n");
        if (mAd.getValue() != null) {
            mAd.getValue().destroy();
        }
    }
}
