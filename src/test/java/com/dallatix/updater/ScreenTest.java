package com.dallatix.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dallatix.updater.utils.Utils;

import org.junit.Test;

public class ScreenTest extends UpdaterTestBase
{
    @Test
    public void startShowsTitleLastCheckVersionButtonAndMenu()
    {
        launch();
        assertEquals("System up to date", text(R.id.toolbar_title));
        assertEquals("Last update check: never", text(R.id.text_message));
        assertEquals("Current version: " + Utils.getIncremental(), text(R.id.text_version));
        assertEquals("Check for updates", text(R.id.button_action));
        for (int id : new int[]{R.id.action_local_update, R.id.action_clear_cache, R.id.action_about})
        {
            assertNotNull(menuItem(id));
        }
    }
}
