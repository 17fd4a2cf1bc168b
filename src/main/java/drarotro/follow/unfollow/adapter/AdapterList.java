/*
 * Binds a list of InstagramUserSummary items to rows showing the user name, full name, a 100x100
 * picture and a badge that appears only for verified users. Every row shares two caller-supplied
 * listeners: one on the remove icon and one on the whole row for opening the profile. Each
 * clickable view carries its row position as a tag under the key R.string.app_name, so the
 * listeners find the user in the same list the caller passed in. The caller must notify the
 * adapter after changing that list so the position tags are refreshed.
 */
package drarotro.follow.unfollow.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import drarotro.follow.unfollow.R;
import drarotro.follow.unfollow.requests.payload.InstagramUserSummary;

/**
 * class for users list
 */
public class AdapterList extends RecyclerView.Adapter<AdapterList.ViewHolder> {

    /**
     * Looks up the row's child views once when the row is inflated, including the verified badge.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tvName, tvNameFull;
        public ImageView ivUser, ivUserVerified, btnRemove;

        public ViewHolder(View v) {
            super(v);
            tvName = (TextView) v.findViewById(R.id.text1);
            tvNameFull = (TextView) v.findViewById(R.id.text2);
            ivUser = (ImageView) v.findViewById(R.id.patient_picture);
            ivUserVerified = (ImageView) v.findViewById(R.id.is_verified_pic);
            btnRemove = (ImageView)v.findViewById(R.id.unfollow);

        }

    }

    private int selectedPos = 0;
    private ArrayList<InstagramUserSummary> mUsers;
    private View.OnClickListener onClickListener,onOpenProfileListener;
    private Context context;

    /**
     * The list is kept by reference, and both listeners serve all rows.
     */
    public AdapterList(Context context, ArrayList<InstagramUserSummary> mUsers, View.OnClickListener listener,View.OnClickListener profileListener) {
        this.context = context;
        this.mUsers = mUsers;
        this.onClickListener = listener;
        this.onOpenProfileListener = profileListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.util_unfollower_list_child,parent,false);

        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.tvNameFull.setText(mUsers.get(position).full_name);
        holder.tvName.setText(mUsers.get(position).username);

        // Tags hold the position from the last bind, and a string resource id serves as the tag
        // key.
        holder.ivUser.setTag(R.string.app_name, position);
        holder.ivUserVerified.setTag(R.string.app_name, position);
        holder.btnRemove.setTag(R.string.app_name,position);
        // The remove icon has its own listener, so a tap on it goes there and does not reach the
        // row's profile listener.
        holder.btnRemove.setOnClickListener(onClickListener);
        holder.itemView.setTag(R.string.app_name,position);
        holder.itemView.setOnClickListener(onOpenProfileListener);
        // Any exception thrown while building or starting the image request is logged, and the
        // rest of the row is still bound.
        try {
            Picasso.with(context)
                    .load(mUsers.get(position).profile_pic_url)
                    .resize(100, 100)
                    .placeholder(R.drawable.ic_placeholder)
                    .into(holder.ivUser);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both branches set the visibility because holders are recycled; without the else, a
        // reused row would keep the badge from an earlier verified user.
        if (mUsers.get(position).is_verified){
            holder.ivUserVerified.setVisibility(View.VISIBLE);
        }else {
            holder.ivUserVerified.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return mUsers.size();
    }

    /**
     * Ids equal positions, so they are not stable when items are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
