/*
 * Drives the app's login flow against a freshly started StandIn server. It logs in as the seeded
 * administrator, then checks what the home screen stores and loads. It also checks that an empty
 * password and a wrong one are refused, and that logging out returns to the login screen. One
 * server serves the whole class, so tests share its data, while each test builds its own
 * activities.
 */
package com.valnevik.yifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.raizlabs.android.dbflow.sql.language.Select;
import com.valnevik.yifa.database.model.UnitModel;
import com.valnevik.yifa.ui.activity.LoginActivity;
import com.valnevik.yifa.ui.activity.MainActivity;
import com.valnevik.yifa.ui.activity.YifaSchoolActivity;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.PreferencesUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Log in, the home screen with its tabs, menu and common data, the school screen, log out. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void server() throws Exception {
        // StandIn.start first stops any earlier process, so a server left by another test class is
        // replaced.
        StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    @Test
    public void logsInAndLoadsTheHomeScreen() {
        MainActivity main = StandIn.login();
        // These preferences are written during login, so reading them right after StandIn.login
        // shows what the administrator's login stored.
        assertTrue(PreferencesUtil.getBoolean("billing_permission"));
        assertTrue(DataSaver.getAdministrator());
        assertEquals("admin", PreferencesUtil.getString("user_name"));

        GridView menu = (GridView) main.findViewById(R.id.gvMenu);
        // Builds the sixth menu cell (position 5) and clicks it; that cell must start
        // YifaSchoolActivity.
        menu.getAdapter().getView(5, null, menu).performClick();
        Intent school = shadowOf(main).getNextStartedActivity();
        assertEquals(YifaSchoolActivity.class.getName(), school.getComponent().getClassName());
        // Setting up the school screen only checks that it starts without throwing.
        Robolectric.buildActivity(YifaSchoolActivity.class, school).setup();

        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabLayout);
        assertEquals(5, tabs.getTabCount());
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        // Each of the five pager pages holds one of these views; setCurrentItem followed by idling
        // the main looper lets the page build before the view is looked up.
        int[] views = {R.id.gvMenu, R.id.ciCreate, R.id.ciReturned, R.id.ciBusiness, R.id.tvLogout};
        for (int i = 0; i < 5; i++) {
            pager.setCurrentItem(i);
            shadowOf(main.getMainLooper()).idle();
            assertNotNull(main.findViewById(views[i]));
        }

        // Common data arrives through asynchronous requests after login; only the pay-type list is
        // awaited, so the other lists and the unit table must be filled no later than it.
        StandIn.await(() -> DataSaver.getPhonePayTypeList() != null);
        assertNotNull(DataSaver.getReceiveMethodList());
        assertNotNull(DataSaver.getAgentListData());
        // Reads the local DBFlow table, so this checks that units were saved to the database and
        // not only held in memory.
        assertFalse(new Select().from(UnitModel.class).queryList().isEmpty());
    }

    @Test
    public void refusesAnEmptyFieldAndAWrongPassword() {
        // This test does not call login, so it points the app at the server itself, using the port
        // StandIn.start recorded.
        StandIn.pointApp();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        StandIn.type(login, R.id.etUserName, "admin");
        // With a user name but no password, tapping the trial entry is refused locally with a
        // toast, before any request is sent.
        StandIn.click(login, R.id.tvTrial);
        assertEquals(login.getString(R.string.login_user_password_empty), ShadowToast.getTextOfLatestToast());

        StandIn.type(login, R.id.etPassword, "wrong");
        StandIn.click(login, R.id.tvTrial);
        // The wrong password goes to the server, and its error text comes back on the main looper,
        // hence await rather than an immediate check.
        StandIn.await(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void logsOutBackToTheLoginScreen() {
        MainActivity main = StandIn.login();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        // Page 4 holds tvLogout; idling builds it before the click.
        pager.setCurrentItem(4);
        shadowOf(main.getMainLooper()).idle();
        StandIn.click(main, R.id.tvLogout);

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Logout starts LoginActivity and finishes the home screen; the success toast may follow a
        // request, so it is awaited.
        StandIn.await(() -> main.getString(R.string.logout_success).equals(ShadowToast.getTextOfLatestToast()));
    }
}
