package net.bellelio.quran;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void packagedManifestAndResourcesLoad()
    {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("\u0627\u0644\u0648\u062a\u064a\u0646", app.getString(R.string.app_name));
        assertEquals(R.mipmap.ic_launcher, app.getApplicationInfo().icon);
    }
}
