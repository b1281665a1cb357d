/*
 * Reads the accounts array into two parallel lists, holding an account-and-token entity and a
 * display nick at each index, and notes the first entry flagged as default. Entries that are not
 * objects are skipped and added to neither list, which keeps the indexes matched.
 */
package com.mivaria.operate.account.accountslector;

import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.support.network.toolbox.JSONModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The game accounts of a platform user: {"accounts":[{"account","token","nick","is_default"}]}.
 */
public class AccountsEntity extends JSONModel {
    private final List<UserInfoEntity> accounts = new ArrayList<>();
    private final List<String> nicks = new ArrayList<>();
    /**
     * -1 means no default was seen; only the first default entry counts, because later ones fail
     * the defaultIndex < 0 check.
     */
    private int defaultIndex = -1;

    @Override
    public void parse(JSONObject data) {
        super.parse(data);
        JSONArray list = data.optJSONArray("accounts");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) {
                continue;
            }
            accounts.add(new UserInfoEntity(item.optString("account"), item.optString("token")));
            // When an entry has no nick, its account string is shown instead.
            nicks.add(item.optString("nick", item.optString("account")));
            if (item.optBoolean("is_default") && defaultIndex < 0) {
                defaultIndex = accounts.size() - 1;
            }
        }
    }

    public List<UserInfoEntity> getAccounts() {
        return accounts;
    }

    /** The name to show for the account at this index. */
    public String nickAt(int index) {
        return nicks.get(index);
    }

    /** Whether one of the accounts is the platform user's default account. */
    public boolean containDefaultAccountEntity() {
        return defaultIndex >= 0;
    }
}
