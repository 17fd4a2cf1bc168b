/*
 * Binds a list of InstagramUserSummary items to fan rows showing the user name, full name, a
 * 100x100 picture and a badge shown only for verified users. Two caller-supplied listeners are
 * shared by every row: one on the remove icon and one on the whole row for opening the profile.
 * The picture and clickable views carry their row position as a tag under the key
 * R.string.app_name, which is how the listeners find the user in the caller's list. Because the
 * list is held by reference, the caller must notify the adapter after changing it.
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
 * class for fans list
 */
public class AdapterListFans extends RecyclerView.Adapter<AdapterListFans.ViewHolder> {

    /**
     * Looks up the row's child views once when the fan row is inflated.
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
     * The list is kept by reference, and each listener is attached to every row.
     */
    public AdapterListFans(Context context, ArrayList<InstagramUserSummary> mUsers, View.OnClickListener listener,View.OnClickListener profileListener) {
        this.context = context;
        this.mUsers = mUsers;
        this.onClickListener = listener;
        this.onOpenProfileListener = profileListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.util_fan_list_child,parent,false);

        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.tvNameFull.setText(mUsers.get(position).full_name);
        holder.tvName.setText(mUsers.get(position).username);

        // The badge view gets no position tag here; the picture, the remove icon and the row
        // itself do. Tags hold the position from the last bind.
        holder.ivUser.setTag(R.string.app_name, position);
        holder.btnRemove.setTag(R.string.app_name,position);
        // A tap on the remove icon is handled by its own listener rather than the row's profile
        // listener.
        holder.btnRemove.setOnClickListener(onClickListener);
        holder.itemView.setTag(R.string.app_name,position);
        holder.itemView.setOnClickListener(onOpenProfileListener);
        // Any exception thrown while building the image request is logged instead of stopping the
        // row from binding.
        try {
            Picasso.with(context)
                    .load(mUsers.get(position).profile_pic_url)
                    .resize(100, 100)
                    .placeholder(R.drawable.ic_placeholder)
                    .into(holder.ivUser);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both branches set the visibility because recycled holders would otherwise keep the badge
        // state of the user shown before.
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
     * Ids equal positions, so they change when items are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
