package com.dallatix.updater;

import android.view.Menu;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Not one of the tests: starts the app as a launcher does, with the update-server stand-in serving the
 * folder -Dupdates, prints the screen, taps "check for updates" and prints it again (README).
 */
public class ShowScreen extends UpdaterTestBase
{
    @Test
    public void show() throws Exception
    {
        startServer(new File(System.getProperty("updates", "updates")));
        launch();
        print();
        checkForUpdates();
        print();
    }

    void print()
    {
        StringBuilder items = new StringBuilder();
        Menu menu = ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++)
        {
            items.append(menu.getItem(i).isVisible() ? "[" + menu.getItem(i).getTitle() + "] " : "");
        }
        System.out.println("\ntitle:   " + text(R.id.toolbar_title) + "\nmessage: " + text(R.id.text_message)
                + "\nbutton:  " + text(R.id.button_action) + "\nversion: " + text(R.id.text_version)
                + "\nmenu:    " + items + "\ntoast:   " + ShadowToast.getTextOfLatestToast());
    }
}
