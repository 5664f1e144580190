package ads;

public interface AdIdProvider {

    public String getId();

    /**
     * True until the provider's first ad has loaded.
     */
    public boolean isFirstLoad();

    public void setFirstLoad(boolean value);

    /**
     * Starts loading a rewarded ad from this provider; the result goes to the listener.
     */
    public void startLoad(RewardedAdLoadListener listener);

    /**
     * The rewarded ad of this provider's last successful load.
     */
    public RewardedAd getRewardedAd();
}
