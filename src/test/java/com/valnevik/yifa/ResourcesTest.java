package com.valnevik.yifa;

import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.valnevik.yifa.ui.activity.SettingsActivity;

/** The app's layouts, as aapt compiled them, inflate with their custom views. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void settingsScreenInflatesItsLayout() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        View root = controller.get().findViewById(R.id.titleView);
        assertNotNull(root);
    }
}
