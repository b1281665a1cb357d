/*
 * Callback for a red-dot fetch that records the result in RedDotProvider and updates the ball
 * view. Without refresh the result only replaces the badge content. With refresh it also chooses
 * between the extra text, the normal text or dismissing the dot, based on the counts and tags.
 */
package com.mivaria.operate.extension.fab;

import android.text.TextUtils;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

import java.util.Objects;

/**
 * Applies a red-dot fetch result to the provider and the view. refresh selects between two paths.
 */
class RedDotResultListener implements AlListener<RedDotProvider.RedDotModel> {


    private final RedDotProvider provider;
    private final AssistScrollerView view;
    private final boolean refresh;


    public RedDotResultListener(RedDotProvider provider, AssistScrollerView view, boolean refresh) {
        this.provider = provider;
        this.view = view;
        this.refresh = refresh;
    }

    @Override
    public void onFinished(AlResult<RedDotProvider.RedDotModel> result) {
        // A failed result changes no state but still reaches onRedDotFinished. A successful result
        // on the non-refresh path returns early and skips it.
        if (result.success()) {
            // Request time is stored in seconds, not milliseconds.
            provider.lastRequestTime = System.currentTimeMillis() / 1000;
            provider.scrollerView = view;
            if (!refresh) {
                if (TextUtils.isEmpty(result.data().content)) {
                    // An empty result is taken only when the model held before it has type
                    // "activity"; otherwise the previous model and badge are kept.
                    if(provider.redDotModel==null||TextUtils.isEmpty(provider.redDotModel.type)||!provider.redDotModel.type.equals("activity")){
                        return;
                    }
                    provider.redDotModel=result.data();
                    provider.lastTag= provider.redDotModel.tag;
                    view.setRedDot(true, provider.redDotModel.content);
                } else {
                    provider.redDotModel=result.data();
                    provider.lastTag= provider.redDotModel.tag;
                    view.setRedDot(false, provider.redDotModel.content);
                }
                view.invalidateRedDot();
                return;
            } else {
                // On the refresh path the result always replaces the model, and lastTag is taken
                // from it before the tag and type are compared below.
                provider.redDotModel=result.data();
                provider.lastTag= provider.redDotModel.tag;
                if (provider.redDotModel.enabled) {
                    EventId.EventAttribute.redDotText = provider.redDotModel.content;
                    // While count is below total, the extra text is shown if the provider allows
                    // it. When total is exactly 100, neither branch below runs and the badge is
                    // left as it was.
                    if (provider.redDotModel.count < provider.redDotModel.total) {
                        if (provider.shouldShowExtra()) {
                            view.setRedDot(false, provider.redDotModel.extraContent);
                            EventId.EventAttribute.redDotText = provider.redDotModel.extraContent;
                        } else if (provider.redDotModel.total != 100) {
                            if (Objects.equals(provider.lastTag, provider.redDotModel.type)) {
                                provider.dismissRedDot();
                            } else {
                                view.setRedDot(false, provider.redDotModel.content);
                            }
                        }
                    } else {
                        if (Objects.equals(provider.lastTag, provider.redDotModel.type)) {
                            provider.dismissRedDot();
                        } else {
                            view.setRedDot(false, provider.redDotModel.content);
                        }
                    }
                } else {
                    // A disabled model removes the provider's callback task from the dispatcher
                    // and does not touch the view.
                    OperateProvider.getInstance().getDispatcher().removeTask(provider.getCallback());
                }


            }
        }
        EventReport.onRedDotFinished();
    }
}
