/*
 * Wraps the stored accounts in one object; the list starts empty, so a new instance can be
 * appended to without a null check.
 */
package drarotro.follow.unfollow.Pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored accounts, kept as JSON by MyPreferences.
 */
public class AccountList {

    private List<MyAccount> myAccounts = new ArrayList<>();

    public List<MyAccount> getMyAccounts() {
        return myAccounts;
    }

    public void setMyAccounts(List<MyAccount> myAccounts) {
        this.myAccounts = myAccounts;
    }
}
