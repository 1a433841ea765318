package com.pelleren.samsung.af;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelleren.samsung.af.activity.CampaignDetailActivity;
import com.pelleren.samsung.af.activity.CampaignListActivity;
import com.pelleren.samsung.af.activity.DashboardFragment;
import com.pelleren.samsung.af.activity.ProfileSettingActivity;
import com.pelleren.samsung.af.activity.RegisterActivity;
import com.pelleren.samsung.af.util.LocalFileHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HomeJobsTest extends AppTestCase {

    @Test
    public void pagerIsBuiltFromTheCategoryMenuAndOpensOnTheDashboard() throws Exception {
        final CampaignListActivity home = launch(CampaignListActivity.class, registeredHome(1));
        final ViewPager pager = (ViewPager) home.findViewById(R.id.pager_category);
        waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 9);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Restaurants", pager.getAdapter().getPageTitle(2));
        assertTrue(LocalFileHelper.readCatchFromSD("category_gift_" + AppSetting.APP_ID_FACEBOOK1 + "_1033", app).contains("nearby"));

        home.doMenu(home.findViewById(R.id.layoutMyPoint));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void dashboardShowsTheCountrysPromosAndTilesAndOpensThem() throws Exception {
        final CampaignListActivity home = launch(CampaignListActivity.class, registeredHome(1));
        final ViewPager pager = (ViewPager) home.findViewById(R.id.pager_category);
        final View board = fragmentView(home, DashboardFragment.class);
        waitUntil(() -> "Restaurants".contentEquals(text(board, R.id.tvCampaignCat1)));
        assertEquals("Lucky draw: win a Galaxy Tab", text(board, R.id.tvCampaignPromo1));
        assertEquals("Complete your profile", text(board, R.id.tvCampaignPromo2));
        assertEquals("More offers", text(board, R.id.tvCampaignCat5));

        board.findViewById(R.id.imgCampaignPromo1).performClick();
        Intent detail = nextStarted();
        assertEquals(CampaignDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(101, detail.getIntExtra("campaign_id", 0));

        board.findViewById(R.id.imgCampaignPromo2).performClick();
        assertEquals(ProfileSettingActivity.class.getName(), nextStarted().getComponent().getClassName());

        board.findViewById(R.id.imgCampaignCat1).performClick();
        settle(200);
        assertEquals("Restaurants", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        board.findViewById(R.id.imgCampaignCat5).performClick();
        settle(200);
        assertEquals("More offers", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
    }

    private static View fragmentView(FragmentActivity activity, Class<? extends Fragment> cls) throws Exception {
        final Fragment[] found = new Fragment[1];
        waitUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (cls.isInstance(f) && f.getView() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return found[0].getView();
    }

    private static CharSequence text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText();
    }

    /** Logs in with country n and completes the profile, as a first-run user; the home screen's intent. */
    private Intent registeredHome(int country) throws Exception {
        Intent next = chooseCountryAndLogin(country);
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        RegisterActivity register = launch(RegisterActivity.class, next);
        ((EditText) register.findViewById(R.id.edtFName)).setText("Ada");
        ((EditText) register.findViewById(R.id.edtLName)).setText("Obi");
        register.findViewById(R.id.btnMen).performClick();
        register.findViewById(R.id.btnRegister).performClick();
        Intent home = nextStarted();
        assertEquals(CampaignListActivity.class.getName(), home.getComponent().getClassName());
        return home;
    }
}
