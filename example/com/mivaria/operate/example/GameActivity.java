/*
 * Draws a one-view game screen, then builds the SDK options and starts init from onCreate, with
 * init's outcome going through record. The callbacks list is static and copy-on-write, so it
 * outlives the activity and can be scanned while callbacks are still being added.
 */
package com.mivaria.operate.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game's part: a plain game screen that builds its options and starts the SDK.
 */
public class GameActivity extends Activity {
    /** Every SDK callback the game received, in order. */
    public static final List<String> callbacks = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView screen = new TextView(this);
        screen.setText("游戏画面");
        screen.setTextSize(32);
        screen.setTextColor(Color.WHITE);
        screen.setBackgroundColor(Color.rgb(30, 60, 90));
        screen.setGravity(Gravity.CENTER);
        setContentView(screen);

        TheeOptions options = new TheeOptions.Builder(this)
                .setGameId("example-game")
                .setDebugEnabled(true)
                .addPassthrough(TheeOptions.KEY_OAID, "example-oaid")
                .build();
        TheeOperate.init(this, options, (isSuccess, code, msg) -> record("init", isSuccess + ", " + code + ", " + msg));
    }

    public static void record(String call, String result) {
        // The launcher matches on this "call: result" shape; for instance, told("login: true")
        // needs the call "login" and a result starting with true.
        String line = call + ": " + result;
        callbacks.add(line);
        System.out.println("[game] " + line);
    }
}
