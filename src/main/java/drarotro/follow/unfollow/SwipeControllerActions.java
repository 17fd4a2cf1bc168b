/*
 * Receives the adapter position of a row that SwipeController saw swiped to the left.
 */
package drarotro.follow.unfollow;

public interface SwipeControllerActions {

    void onRightClicked(int position);
}
