/*
 * Shows each stored Account as a list row with its full name and an icon chosen by whether the
 * account has a Facebook id. getView inflates a row only when there is no view to recycle. It
 * keeps the row's child views in a ViewHolder stored as the view's tag, then binds the item at
 * that position through the holder.
 */
package com.bramelia.android.accountlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelia.android.DrawableRes;
import com.bramelia.android.IdResources;
import com.bramelia.android.account.Account;

import java.util.ArrayList;

public class AccountAdapter extends ArrayAdapter<Account> {

    /**
     * The layout passed to the constructor, kept so getView can inflate rows itself instead of
     * relying on ArrayAdapter's default text binding.
     */
    private int itemLayout;

    public AccountAdapter(Context context, int resource, ArrayList<Account> objects) {
        super(context, resource, objects);
        itemLayout = resource;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(itemLayout, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            // A recycled row carries the holder that was set as its tag when it was first inflated
            // above.
            holder = (ViewHolder) view.getTag();
        }

        holder.bind(position);

        return view;
    }

    public class ViewHolder {
        private TextView nameView;
        private ImageView iconView;

        private ViewHolder(View itemView) {
            nameView = itemView.findViewById(IdResources.login_accounts_item_name);
            iconView = itemView.findViewById(IdResources.login_accounts_item_imageView);
        }

        void bind(int position) {
            final Account account = getItem(position);

            nameView.setText(account.fullName);

            // Only a null facebookId counts as a password account; any non-null value, even an
            // empty one, gets the Facebook icon.
            if (account.facebookId == null) {
                // regular user
                iconView.setImageResource(DrawableRes.ic_account_box_white_24dp);
            } else {
                // fb user
                iconView.setImageResource(DrawableRes.ic_facebook);
            }
        }
    }
}
