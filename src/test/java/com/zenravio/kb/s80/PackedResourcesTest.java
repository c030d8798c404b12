package com.zenravio.kb.s80;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PackedResourcesTest {
    @Test
    public void stringResolvesByNameAndById() {
        Context context = RuntimeEnvironment.getApplication();
        int id = context.getResources().getIdentifier("app_name_en", "string", context.getPackageName());
        assertEquals("s80", context.getString(id));
    }
}
