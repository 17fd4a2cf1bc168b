/*
 * Adapts ItemTouchHelper to a swipe-to-act gesture. getMovementFlags allows only left swipes and
 * no drags, onChildDraw records which row is being dragged and how far, and onSwiped clears that
 * record before it hands the adapter position to SwipeControllerActions. onDraw is public and is
 * not an ItemTouchHelper callback, so the owner has to call it with the canvas to paint the strip
 * from the recorded state.
 */
package drarotro.follow.unfollow;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

/**
 * Swiping a row to the left calls onRightClicked with its position. While the row is dragged,
 * onDraw paints a labelled strip in the space it leaves.
 */
public class SwipeController extends ItemTouchHelper.Callback {

    private final SwipeControllerActions buttonsActions;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RecyclerView.ViewHolder currentItemViewHolder;
    private float swipedX;

    public SwipeController(SwipeControllerActions buttonsActions) {
        this.buttonsActions = buttonsActions;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // No drag flags and LEFT as the only swipe flag, so right swipes and reordering never
        // start.
        return makeMovementFlags(0, ItemTouchHelper.LEFT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        currentItemViewHolder = null;
        buttonsActions.onRightClicked(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // dX is negative while the row moves left; at zero or above, the row is back in place and
        // no strip is drawn.
        currentItemViewHolder = dX < 0 ? viewHolder : null;
        swipedX = dX;
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    public void onDraw(Canvas c) {
        if (currentItemViewHolder == null) return;
        View item = currentItemViewHolder.itemView;
        // The strip reaches leftwards from the row's right edge by the drag distance: with a right
        // edge at 1080 and dX of -300, it covers 780 to 1080.
        RectF strip = new RectF(item.getRight() + swipedX, item.getTop(), item.getRight(), item.getBottom());
        paint.setColor(ContextCompat.getColor(item.getContext(), R.color.green));
        c.drawRect(strip, paint);
        paint.setColor(ContextCompat.getColor(item.getContext(), R.color.white));
        // The text is a third of the row's height, and adding a third of that to the strip's
        // centre puts the baseline so the label sits near the middle: a 150 px row gives 50 px
        // text and a baseline about 16.7 px below centre.
        paint.setTextSize(item.getHeight() / 3f);
        paint.setTextAlign(Paint.Align.CENTER);
        c.drawText(item.getContext().getString(R.string.whitelist), strip.centerX(),
                strip.centerY() + paint.getTextSize() / 3, paint);
    }
}
