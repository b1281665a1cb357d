/*
 * Feeds an adapter-backed list from a list of CouponEntity. A row layout is inflated only when no
 * recycled row is given, and the row's text views are kept in a holder stored as the view's tag.
 * Each getView call rebinds all three texts, so a recycled row never keeps an earlier coupon's
 * values.
 */
package com.mivaria.operate.coupon.couppop.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivaria.operate.support.Res;

import java.util.List;

/**
 * The coupon panel's list: each coupon's title and code, and whether its code was copied.
 */
public class CouponListAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<CouponEntity> coupons;

    public CouponListAdapter(Activity activity, List<CouponEntity> coupons) {
        this.activity = activity;
        this.coupons = coupons;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are shown; getItem has no such check.
        return coupons == null ? 0 : coupons.size();
    }

    @Override
    public CouponEntity getItem(int position) {
        return coupons.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not follow a coupon when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CouponViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(Res.layout("thee_ope_coupon_float_item"), parent, false);
            holder = new CouponViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CouponViewHolder) convertView.getTag();
        }
        holder.bind(getItem(position));
        return convertView;
    }

    /** One coupon of the page's "coupons" list. */
    public static class CouponEntity {
        public String title;
        public String code;
        public boolean copied;
    }

    static class CouponViewHolder {
        final TextView title;
        final TextView code;
        final TextView copy;

        CouponViewHolder(View itemView) {
            title = itemView.findViewById(Res.id("thee_ope_coupon_float_item_title"));
            code = itemView.findViewById(Res.id("thee_ope_coupon_float_item_code"));
            copy = itemView.findViewById(Res.id("thee_ope_coupon_float_item_copy"));
        }

        void bind(CouponEntity entity) {
            title.setText(entity.title);
            code.setText(entity.code);
            // Res.string yields a resource id, which setText takes as a string resource; copied
            // picks the copied label over the copy label.
            copy.setText(Res.string(entity.copied ? "thee_ope_coupon_float_copied" : "thee_ope_coupon_float_copy"));
        }
    }
}
