/*
 * Checks that the packed resources of the com.zenravio.caui R class resolve: a string looked up by
 * name has the same id as its R field and reads "s80", and a layout inflates with its exit view
 * present.
 */
package com.zenravio.kb.s80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackedResourcesTest {
    @Test
    public void resourcesResolveByNameAndThroughRFields() {
        Context context = RuntimeEnvironment.getApplication();
        // getIdentifier returns 0 when no such resource exists, which fails the comparison.
        int id = context.getResources().getIdentifier("app_name_en", "string", context.getPackageName());
        assertEquals(com.zenravio.caui.R.string.app_name_en, id);
        assertEquals("s80", context.getString(com.zenravio.caui.R.string.app_name_en));
        // A null parent inflates the layout without attaching it anywhere.
        View title = LayoutInflater.from(context).inflate(com.zenravio.caui.R.layout.npc_sdk_webdialog_title, null);
        assertNotNull(title.findViewById(com.zenravio.caui.R.id.iamge_webdialog_exit));
    }
}
