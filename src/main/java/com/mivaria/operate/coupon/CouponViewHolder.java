/*
 * Binds one CouponModel.Coupon to a grid cell: onCreate looks up the two text views and keeps them
 * in fields, and onBind fills them, so onBind relies on onCreate having run for the same cell.
 */
package com.mivaria.operate.coupon;

import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.adapter.AlAdapter;

/**
 * Shows one coupon of the coupon popup's grid: its amount and its title.
 */
public class CouponViewHolder extends AlAdapter.ViewHolder<CouponModel.Coupon> {
    private TextView amount;
    private TextView title;

    public CouponViewHolder() {
    }

    @Override
    protected void onCreate(View itemView) {
        amount = itemView.findViewById(Res.id("thee_ope_id_tv_coupon_item_amount"));
        title = itemView.findViewById(Res.id("thee_ope_id_tv_coupon_item_title"));
    }

    @Override
    protected void onBind(CouponModel.Coupon item, int position) {
        // The amount is formatted into a string resource, so that resource must take one integer
        // argument.
        amount.setText(Res.getString(Res.string("thee_ope_coupon_item_amount"), item.amount));
        title.setText(item.title);
    }
}
