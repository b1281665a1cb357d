/*
 * Holds the app-login option read from a JSON object: title and type, logo, tips, help text, a
 * force_selection flag, and the names of the main and alternative buttons. Values are read with
 * opt accessors, so a missing string key gives an empty string and a missing flag gives false.
 */
package com.mivaria.operate.account.dialog;

import org.json.JSONObject;

class APPLoginEntity extends LoginTypeEntity {
    public String help;
    public String tips;
    public String logo;
    public String buttonName;
    public String otherButtonName;
    public boolean forceSelection;

    public APPLoginEntity(JSONObject jObj) {
        // A null object leaves every field unset, including the inherited title and type: strings
        // stay null and the flag stays false.
        if (jObj == null) {
            return;
        }
        this.title = jObj.optString("title");
        this.type = jObj.optString("type");
        this.logo = jObj.optString("logo");
        this.tips = jObj.optString("tips");
        this.help = jObj.optString("help");
        // Only the value 1 counts as true; 0, 2 or a missing key all give false.
        this.forceSelection = jObj.optInt("force_selection") == 1;
        JSONObject buttonJObj = jObj.optJSONObject("buttons");
        if (buttonJObj != null) {
            this.buttonName = buttonJObj.optString("name");
        }

        // When either nested object is absent, its button name stays null rather than empty.
        JSONObject otherButtonJObj = jObj.optJSONObject("other_btn");
        if (otherButtonJObj != null) {
            this.otherButtonName = otherButtonJObj.optString("name");
        }
    }

    public String getButtonName() {
        return buttonName;
    }

    public String getHelp() {
        return help;
    }

    public String getLogo() {
        return logo;
    }

    public String getOtherButtonName() {
        return otherButtonName;
    }

    public String getTips() {
        return tips;
    }

    public boolean isForceSelection() {
        return forceSelection;
    }
}
