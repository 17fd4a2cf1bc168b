/*
 * Binds a list of MyAccount entries to rows showing the user name, full name and a 100x100 picture
 * loaded by Picasso. The caller supplies one listener for every row's remove icon and one for
 * every row's select area. Each row stores its position as a tag under the key R.string.app_name,
 * so the listeners can look up the account in the list the caller passed in. The adapter keeps
 * that same list reference, so the caller must notify it after changing the list.
 */
package drarotro.follow.unfollow.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import drarotro.follow.unfollow.Pojo.MyAccount;
import drarotro.follow.unfollow.R;

/**
 * class for users list display
 */
public class AdapterAccount extends RecyclerView.Adapter<AdapterAccount.ViewHolder> {

    /**
     * Looks up the row's child views once when the row is inflated, so binding does not search the
     * layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tvName, tvNameFull;
        public ImageView ivUser,  btnRemove;
        public LinearLayout btnSelect;

        public ViewHolder(View v) {
            super(v);
            tvName = (TextView) v.findViewById(R.id.text1);
            tvNameFull = (TextView) v.findViewById(R.id.text2);
            ivUser = (ImageView) v.findViewById(R.id.patient_picture);
            btnRemove = (ImageView)v.findViewById(R.id.unfollow);
            btnSelect = (LinearLayout)v.findViewById(R.id.select);

        }

    }

    private int selectedPos = 0;
    private ArrayList<MyAccount> mUsers;
    private View.OnClickListener onClickListener,onSelectListener;
    private Context context;

    /**
     * Both listeners are shared by all rows; they tell rows apart only by the position tag set in
     * onBindViewHolder.
     */
    public AdapterAccount(Context context, ArrayList<MyAccount> mUsers, View.OnClickListener listener,View.OnClickListener selectListener) {
        this.context = context;
        this.mUsers = mUsers;
        this.onClickListener = listener;
        this.onSelectListener = selectListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_account_list_child,parent,false);

        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.tvNameFull.setText(mUsers.get(position).getMyFullName());
        holder.tvName.setText(mUsers.get(position).getMyUserName());

        // setTag with a key needs an app resource id, and a string resource id serves as that key.
        // The tags hold the position from the last bind, so rows must be rebound after the list
        // changes.
        holder.ivUser.setTag(R.string.app_name, position);
        holder.btnRemove.setTag(R.string.app_name,position);
        holder.btnRemove.setOnClickListener(onClickListener);
        holder.btnSelect.setOnClickListener(onSelectListener);
        holder.btnSelect.setTag(R.string.app_name,position);
        // The placeholder shows while Picasso fetches the picture and scales it to 100x100 pixels.
        Picasso.with(context)
                .load(mUsers.get(position).getMyPicUrl())
                .resize(100, 100)
                .placeholder(R.drawable.ic_placeholder)
                .into(holder.ivUser);
    }

    @Override
    public int getItemCount() {
        return mUsers.size();
    }

    /**
     * Ids equal positions, so they change whenever items are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
