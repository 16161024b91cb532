/*
 * Stand-in for io.kimo.konamicode (served on JitPack only, not to be had here), written from the app's
 * calls: new KonamiCode.Installer(context).on(activity).callback(callback).install().
 */
package io.kimo.konamicode;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class KonamiCode
{
    public static class Installer
    {
        private final Context mContext;
        private Activity mActivity;
        private KonamiCodeLayout.Callback mCallback;

        public Installer(Context context)
        {
            mContext = context;
        }

        public Installer on(Activity activity)
        {
            mActivity = activity;
            return this;
        }

        public Installer callback(KonamiCodeLayout.Callback callback)
        {
            mCallback = callback;
            return this;
        }

        /**
         * Wraps the activity's content in a KonamiCodeLayout that watches the swipes over it.
         */
        public void install()
        {
            ViewGroup content = mActivity.findViewById(android.R.id.content);
            KonamiCodeLayout layout = new KonamiCodeLayout(mContext, mCallback);
            while (content.getChildCount() > 0)
            {
                View child = content.getChildAt(0);
                content.removeViewAt(0);
                layout.addView(child, child.getLayoutParams());
            }
            content.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
