package com.mivaria.operate.main.startup;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

import java.util.ArrayList;

class Startup$1 implements AlListener<Startup.StartupModel> {
    public Startup$1() {
    }

    @Override
    public void onFinished(AlResult<Startup.StartupModel> result) {
        // This is the same handling as the fetchAds callback. A failure empties the list, and
        // cacheImages runs on the resulting list even when it is empty.
        if (result.success() && result.code() == 0) {
            Startup.startupList = result.data().results;
        } else {
            Startup.startupList = new ArrayList<>();
        }
        Startup.cacheImages(Startup.startupList);
    }
}
