package com.dallatix.updater;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** Starts UpdateActivity as a launcher does and drives it as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class UpdaterTestBase
{
    UpdateActivity activity;

    UpdateActivity launch(Intent intent)
    {
        activity = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    UpdateActivity launch()
    {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), UpdateActivity.class));
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    MenuItem menuItem(int id)
    {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    void selectMenuItem(int id)
    {
        activity.onOptionsItemSelected(menuItem(id));
        idle();
    }

    static AlertDialog dialog()
    {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(int button)
    {
        dialog().getButton(button).performClick();
        idle();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception
    {
        for (int i = 0; i < 200; i++)
        {
            idle();
            if (condition.call())
            {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }
}
