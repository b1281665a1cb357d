/*
 * Shows a dialog built from a server JSON response. PayAgaModel parses the response once in the
 * constructor, and initViews reads that model to fill the title, the content and an optional
 * detail link. Clicks on labels inside the title and content text reach onFinished, which opens
 * the clicked label's data. While the dialog exists it observes OperateProvider and dismisses
 * itself on any notification, and PayAgaDialogDismissListener removes that registration on
 * dismiss. A detail tap goes to the vending app when it is supported and a topic id exists,
 * otherwise to a full-screen web page, otherwise to an error toast.
 */
package com.mivaria.operate.recharge.aga;

import android.app.Activity;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.action.VendingAppAction;
import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.component.HtmlFullScreenFragment;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.app.HtmlFragment;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class PayAgaDialog extends ActionDialog implements AlListener<String>, Observer {

    public final PayAgaModel model;

    public PayAgaDialog(Activity activity, JSONObject response) {
        super(activity, new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_anti_aga_dialog"))
                .width(Res.dimen("thee_dialog_width_normal")));
        this.model = new PayAgaModel(response);
        // Each button gets its parsed HTML text only when the model's enabled flag is set, and
        // empty text otherwise; both buttons only dismiss the dialog.
        this.builder
                .negativeButton(this.model.negativeEnabled ? Html.fromHtml(this.model.negativeText) : "", (dialog, which) -> dialog.dismiss())
                .positiveButton(this.model.positiveEnabled ? Html.fromHtml(this.model.positiveText) : "", (dialog, which) -> dialog.dismiss());
        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);
        // The matching unregister happens in PayAgaDialogDismissListener, so a dismissed dialog
        // stops receiving provider updates.
        OperateProvider.getInstance().registerObserver(this);
        setOnDismissListener(new PayAgaDialogDismissListener(this));
    }

    @Override
    public void initViews() {
        Spanned negative_title = Html.fromHtml(this.model.negativeText);
        Spanned positive_title = Html.fromHtml(this.model.positiveText);
        String title = model.title;
        String content = model.content;
        // This tests the texts, not the enabled flags, so a disabled button that has text still
        // counts as present; only when both texts are empty does the parent get 20dp of bottom
        // padding.
        if (TextUtils.isEmpty(negative_title) && TextUtils.isEmpty(positive_title)) {
            findViewById(Res.id("thee_ope_aga_id_fll_parent")).setPadding(0, 0, 0, Res.dip2px(20));
        }

        AlignTextView atvTitle = findViewById(Res.id("thee_ope_aga_id_atv_title"));
        atvTitle.setAlignText(title, Res.color("thee_ope_color_666666"), 4, 15);
        AlignTextView atvContent = findViewById(Res.id("thee_ope_aga_id_atv_content"));
        atvContent.setAlignText(content, Res.color("thee_ope_color_888888"), 3, 12);
        LinearLayout llContent = findViewById(Res.id("thee_ope_aga_id_ll_atv_content"));
        // Empty content hides the whole gray content box rather than showing an empty frame.
        if (TextUtils.isEmpty(content)) {
            llContent.setVisibility(View.GONE);
        }
        llContent.setPadding(Res.dip2px(14), Res.dip2px(4), Res.dip2px(14), Res.dip2px(14));
        llContent.setBackgroundResource(Res.drawable("thee_ope_shape_r4_gray"));
        atvTitle.setOnALabelClick(this);
        atvContent.setOnALabelClick(this);

        TextView tvDetail = findViewById(Res.id("thee_ope_aga_id_tv_detail"));
        // The detail row appears only when it is enabled and at least one target exists: a
        // positive topic id or a non-empty URL. openDetail then chooses between the two.
        if (this.model.detailEnabled && (this.model.detailTopicId > 0 || !TextUtils.isEmpty(this.model.detailUrl))) {
            tvDetail.setText(Res.getString(Res.string("thee_ope_pay_aga_label_details")));
            View.OnClickListener listener = v -> openDetail(getOwnerActivity(), this.model.detailUrl, this.model.detailTopicId);
            View llDetail = findViewById(Res.id("thee_ope_aga_id_ll_detail"));
            llDetail.setVisibility(View.VISIBLE);
            llDetail.setOnClickListener(listener);
        }
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // Both AlignTextViews report label clicks here, and the clicked label's data is passed on
        // to ALabelSupport to open.
        ALabelSupport.open(getOwnerActivity(), result.data());
    }

    @Override
    public void update(Observable observable, Object arg) {
        // Any notification from OperateProvider closes the dialog, whatever the argument is.
        dismiss();
    }

    public final void openDetail(Activity activity, String url, int topicId) {
        // The vending route needs both a supported action and a positive topicId. For example,
        // topicId 0 with a URL falls through to the web page, while an empty URL and no usable
        // topic gives a toast.
        if (AlChecker.isActionSupported("com.ssbq.vending.action.ROUTE", "com.ssbq.vending")
                && topicId > 0) {
            // The shared report attribute is set to the same source string that the action uses as
            // its path before the launch.
            EventId.EventAttribute.vendingAppFrom = Res.getString(Res.string("thee_ope_vending_app_from_recharge_anti"));
            new VendingAppAction()
                    .setPathRes(Res.string("thee_ope_vending_app_from_recharge_anti"))
                    .setPostDetail(topicId)
                    .launchOnUiThread(activity);
        } else if (TextUtils.isEmpty(url)) {
            ActivityExt.toast(Res.string("thee_ope_vending_app_start_error_activity"));
        } else {
            HtmlFragment.Creator()
                    .clazz(HtmlFullScreenFragment.class)
                    .url(url)
                    .navigation(HtmlFragment.NAVIGATION_NONE)
                    .start(activity, OperateActivity.class);
        }
    }
}
