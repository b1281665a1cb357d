package com.mivaria.operate.support;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void resByName() {
        AlContext.init(RuntimeEnvironment.getApplication());
        assertEquals("网络异常，请检查网络后重试", Res.getString(Res.string("thee_network_error_normal")));
    }
}
