/*
 * Stand-in for the Google Mobile Ads SDK, which no package registry serves: only the members the
 * app calls. Loads always succeed and call back on the main thread; nothing is fetched or shown.
 */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
