/*
 * Holds one user's summary as public fields with setters and getters, and treats two summaries as
 * the same user whenever their pk values match. equals and hashCode both look only at pk, so
 * summaries can go into hash sets or serve as map keys to drop duplicates even when the other
 * fields differ. toString lists every field for logging, and the class is Serializable, so all
 * fields travel with the object when it is serialized.
 */
package drarotro.follow.unfollow.requests.payload;

import java.io.Serializable;
import java.util.Objects;

public class InstagramUserSummary implements Serializable {

    public boolean is_verified;
    public String profile_pic_id;
    public boolean is_favorite;
    public boolean is_private;
    public String username;
    /**
     * Numeric id that alone decides equality and the hash code; the other fields play no part in
     * either.
     */
    public long pk;
    public String profile_pic_url;
    public boolean has_anonymous_profile_picture;
    public String full_name;

     public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

     public void setHas_anonymous_profile_picture(boolean has_anonymous_profile_picture) {
        this.has_anonymous_profile_picture = has_anonymous_profile_picture;
    }

     public void setPk(long pk) {
        this.pk = pk;
    }

     public void setProfile_pic_id(String profile_pic_id) {
        this.profile_pic_id = profile_pic_id;
    }

     public void setProfile_pic_url(String profile_pic_url) {
        this.profile_pic_url = profile_pic_url;
    }

     public void setUsername(String username) {
        this.username = username;
    }

     public void set_favorite(boolean is_favorite) {
        this.is_favorite = is_favorite;
    }

     public void set_private(boolean is_private) {
        this.is_private = is_private;
    }

     public void set_verified(boolean is_verified) {
        this.is_verified = is_verified;
    }

     /**
      * Starts with Object's toString, which is the class name, "@", and the hex of hashCode();
      * since hashCode is overridden, that part comes from pk, not from identity.
      */
     public String toString() {
        return "InstagramUserSummary(super=" + super.toString() + ", is_verified=" + this.is_verified() + ", profile_pic_id=" + this.getProfile_pic_id() + ", is_favorite=" + this.is_favorite() + ", is_private=" + this.is_private() + ", username=" + this.getUsername() + ", pk=" + this.getPk() + ", profile_pic_url=" + this.getProfile_pic_url() + ", has_anonymous_profile_picture=" + this.isHas_anonymous_profile_picture() + ", full_name=" + this.getFull_name() + ")";
    }


     public boolean is_verified() {
        return is_verified;
    }

     public String getProfile_pic_id() {
        return profile_pic_id;
    }

     public boolean is_favorite() {
        return is_favorite;
    }

     public boolean is_private() {
        return is_private;
    }

     public String getUsername() {
        return username;
    }

     public long getPk() {
        return pk;
    }

     public String getProfile_pic_url() {
        return profile_pic_url;
    }

     public boolean isHas_anonymous_profile_picture() {
        return has_anonymous_profile_picture;
    }

     public String getFull_name() {
        return full_name;
    }

    @Override
     public int hashCode() {
        // Objects.hash wraps pk in a one-element array, giving 31 + Long.hashCode(pk); it stays
        // consistent with equals because both use only pk.
        return Objects.hash(pk);
    }

    @Override
     public boolean equals(Object aThat) {
        if (this == aThat) return true;
        boolean result;
        if (!(aThat instanceof InstagramUserSummary)) {
            result = false;
        } else {
            InstagramUserSummary summary = (InstagramUserSummary)aThat;
            // Example: two summaries with pk 42 but different usernames compare equal, while the
            // same username with pk 42 and 43 does not.
            if (this.pk != summary.getPk()) {
                result = false;
            } else {
                result = true;
            }
        }

        return result;
    }
}
