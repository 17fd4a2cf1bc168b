/*
 * Immutable record of one signed-in account: the constructor sets every field and only getters
 * follow. TwitterMainActivity builds one per successful sign-in and matches entries by userId to
 * replace an earlier entry for the same user.
 */
package drarotro.follow.unfollow.Pojo;

/**
 * One signed-in account as stored in My Accounts. The password is the OAuth access token and the
 * password secret its token secret.
 */
public class MyAccount {

    private String myUserName;
    private String myFullName;
    private String myPicUrl;
    private String myPassword;
    private String myPasswordSecret;
    /**
     * A boxed Long; TwitterMainActivity compares it against a primitive id, which unboxes it.
     */
    private Long userId;

    public MyAccount(String myUserName, String myFullName, String myPicUrl, String myPassword,
                     String myPasswordSecret, Long userId) {
        this.myUserName = myUserName;
        this.myFullName = myFullName;
        this.myPicUrl = myPicUrl;
        this.myPassword = myPassword;
        this.myPasswordSecret = myPasswordSecret;
        this.userId = userId;
    }

    public String getMyUserName() {
        return myUserName;
    }

    public String getMyFullName() {
        return myFullName;
    }

    public String getMyPicUrl() {
        return myPicUrl;
    }

    public String getMyPassword() {
        return myPassword;
    }

    public String getMyPasswordSecret() {
        return myPasswordSecret;
    }

    public Long getUserId() {
        return userId;
    }
}
