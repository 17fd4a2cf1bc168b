/*
 * Holds one account's whitelisted users as a list field with a getter and setter; the list is null
 * until it is set, since nothing initializes it.
 */
package drarotro.follow.unfollow.Pojo;

import java.util.List;

import drarotro.follow.unfollow.requests.payload.InstagramUserSummary;

/**
 * The whitelisted users of one account, kept as JSON by MyPreferences.
 */
public class WhiteList {

    private List<InstagramUserSummary> iSummary;

    public List<InstagramUserSummary> getiSummary() {
        return iSummary;
    }

    public void setiSummary(List<InstagramUserSummary> iSummary) {
        this.iSummary = iSummary;
    }
}
