/*
 * Fetches popup messages from the server, wraps each supported entry in a MessageModel subclass,
 * and shows them one at a time in list order once each entry's popup delay has passed. reset()
 * refreshes the account state, clears the queue and calls loadMessages(). The response is fed
 * through parseMessage() into messages, then startConsuming() registers one timer task per
 * message. Each task marks its message ready and calls consume(), which starts a message only when
 * its index equals consumeIndex. A finished message advances consumeIndex and tries the next one,
 * so messages, observers and consumeIndex are shared by these callbacks.
 */
package com.mivaria.operate.impl.message;

import com.mivaria.operate.impl.message.multiapp.MultiAppMessage;
import com.mivaria.operate.impl.message.recall.RecallMessage;
import com.mivaria.operate.impl.message.welfare.WelfareMessage;
import com.mivaria.operate.impl.provider.ImplApiProvider;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.provider.ImplTimeMachine;
import com.mivaria.operate.impl.provider.ImplUserModel;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONModel;
import com.mivaria.operate.support.persist.SdkPreference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageController {
    /**
     * CopyOnWriteArrayList iterators walk a snapshot, which lets discard() remove entries while
     * looping over the list.
     */
    public final List<MessageModel> messages = new CopyOnWriteArrayList<>();
    /**
     * Index of the message allowed to show next; consume() compares it with MessageModel.index,
     * and each finished message raises it by one.
     */
    public int consumeIndex;
    /**
     * Keeps each message's timer task so discard() can unregister it from the shared time machine.
     */
    public final Map<MessageModel, ImplTimeMachine.TimeObserver> observers = new HashMap<>();
    public final LastAccount lastAccount = new LastAccount();
    public void reset() {
        // Must run before loadMessages(), which reads accountChanged to decide whether to send
        // fixed_type.
        lastAccount.updateAccountState();
        messages.clear();
        observers.clear();
        consumeIndex = 0;
        loadMessages();
    }
    public void discard() {
        AlLog.v("[MSG] message discard");
        for (MessageModel m: messages) {
            m.discard();
            messages.remove(m);
            ImplTimeMachine.TimeObserver observer = observers.get(m);
            ImplOpeProvider.getInstance().getTimeMachine().removeObserver(observer);
        }
    }
    /**
     * Stores the last seen uid and account in SdkPreference to spot an account switch under the
     * same uid.
     */
    public static class LastAccount {
        public boolean accountChanged = false;
        public final static String KEY_UID = "LastAccount.key_uid";
        public final static String KEY_ACCOUNT = "LastAccount.key_account";
        private LastAccount() {}
        public void updateAccountState() {
            ImplUserModel userModel = ImplOpeProvider.getInstance().getUserModel();
            String account = userModel.account, uid = userModel.uid;
            String lastUid = SdkPreference.get(KEY_UID, ""), lastAccount = SdkPreference.get(KEY_ACCOUNT, "");
            // True only when the uid matches the stored one and the account differs: stored u1/a
            // and current u1/b gives true, while current u2/b gives false whatever the account.
            accountChanged = uid.equals(lastUid) && !account.equals(lastAccount);
            AlLog.v("[MSG] uid: %s, lastUid: %s, account: %s, lastAccount: %s, account changed: %s", uid, lastUid, account, lastAccount, accountChanged);
            // Saved after the comparison, so the next call compares against the current values.
            SdkPreference.set(KEY_UID, uid);
            SdkPreference.set(KEY_ACCOUNT, account);
        }
    }
    public final void loadMessages() {
        Map params = ImplOpeProvider.getInstance().getCommonParams().toMap();
        params.put("token", ImplOpeProvider.getInstance().getUserModel().token);
        // Only a same-uid account switch adds fixed_type=dual_open to the request.
        if (lastAccount.accountChanged) params.put("fixed_type", "dual_open");
        Request.post().api(ImplApiProvider.getUrl("ad-layerPopup")).body(params).execute(JSONModel.class, result -> {
            if (result.success()) {
                JSONArray messages = result.data().json().optJSONArray("list");
                if (messages != null) {
                    for (int i = 0; i < messages.length(); i++) {
                        parseMessage(this.messages.size(), messages.optJSONObject(i));
                    }
                }
                // Runs on every successful response, even without a list, so each parsed message
                // gets its timer task; a failed request only logs and leaves the queue empty.
                startConsuming();
                return;
            }
            AlLog.wtf("[MSG] no message provided now...");
        });
    }
    /**
     * The id picks the subclass: "1" multi-app, "3" recall, "4" welfare; any other id is dropped.
     * index is the position in messages, the list that consumeIndex walks.
     */
    public final void parseMessage(int index, JSONObject data) {
        final MessageModel model;
        switch (data.optString("id")) {
            case "1":
                model = new MultiAppMessage(index, data);
                break;
            case "3":
                model = new RecallMessage(index, data);
                break;
            case "4":
                model = new WelfareMessage(index, data);
                break;
            default:
                return;
        }
        messages.add(model);
    }

    public final void startConsuming() {
        AlLog.v("[MSG] start consume %s messages: %s", messages.size(), System.currentTimeMillis());
        for (final MessageModel model: messages) {
            ImplTimeMachine.RelativeConditionTask observer = new ImplTimeMachine.RelativeConditionTask(model.getPopupTime()) {
                @Override
                public void onTick(boolean isUiThread, long curTime, long totalTime, long delta) {
                    // Only UI-thread ticks count, so elapsed grows from those ticks alone and
                    // consume() is always reached on the UI thread.
                    if (!isUiThread) return;
                    this.elapsed += delta;
                    if (this.elapsed >= this.duration) {
                        model.setStatus(MessageModel.STATUS_READY);
                        consume(model);
                        // the task's own no-arg call, made once the popup time has passed
                        cancel();
                    }
                }
            };
            observers.put(model, observer);
            ImplOpeProvider.getInstance().getTimeMachine().addObserver(observer);
        }
    }

    private int consumeIndex() {
        // Post-increment returns the old value, which the caller ignores; only the side effect
        // matters.
        return consumeIndex++;
    }
    public final void consume(final MessageModel model) {
        // A message that becomes ready before its turn returns here and waits. Example: message 1
        // is ready at its popup time while message 0 is still showing, so it is skipped; when
        // message 0 finishes, consumeIndex becomes 1 and consume(messages.get(1)) starts it. If it
        // is not ready yet at that point, its own timer's later call starts it.
        if (model.status == MessageModel.STATUS_READY && consumeIndex == model.index) {
            AlLog.v("[MSG] consumable: %s, %s", model, consumeIndex);
            ImplOpeProvider.getInstance().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The callback runs when the message calls finish(), so the next message never
                    // overlaps the current one.
                    model.start(() -> {
                        consumeIndex();
                        if (consumeIndex < messages.size()) {
                            consume(messages.get(consumeIndex));
                        } else {
                            AlLog.v("[MSG] all message consumed...");
                        }
                    });
                }
            });
        }
    }
}
