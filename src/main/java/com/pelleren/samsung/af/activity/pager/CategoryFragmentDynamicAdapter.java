package com.pelleren.samsung.af.activity.pager;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.pelleren.samsung.af.activity.CampaignListPullToRefresh;
import com.pelleren.samsung.af.activity.DashboardFragment;
import com.pelleren.samsung.af.activity.MainMenuFragment;
import com.pelleren.samsung.af.bean.CampaignCategoryDynamic;

import java.util.ArrayList;

/**
 * Pages of the home pager: 0 is the menu, 1 the dashboard, and page k >= 2 the campaign list of
 * category k - 2. A state adapter, so a new adapter built for changed categories never picks up
 * the old pages' fragments.
 */
public class CategoryFragmentDynamicAdapter extends FragmentStatePagerAdapter {

    /**
     * The categories in page order, the same list that was passed in.
     */
    public ArrayList<CampaignCategoryDynamic> mListCats;

    public CategoryFragmentDynamicAdapter(Context context, FragmentManager fm, ArrayList<CampaignCategoryDynamic> listCats) {
        super(fm);
        this.mListCats = listCats != null ? listCats : new ArrayList<CampaignCategoryDynamic>();
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new MainMenuFragment();
        } else if (position == 1) {
            return new DashboardFragment();
        }

        Bundle args = new Bundle();
        args.putString("category_code", getCategoryCode(mListCats.get(position - 2)));
        CampaignListPullToRefresh fragment = new CampaignListPullToRefresh();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The list page sends the code as "&cat=". The "nearby" entry, marked by its id like the
     * "all" and "hot" entries the activity skips, gives "nearby", which the list page turns into
     * a "center=" query.
     */
    private String getCategoryCode(CampaignCategoryDynamic cat) {
        if ("nearby".equals(cat.id)) {
            return "nearby";
        }
        return String.valueOf(cat.cat);
    }

    @Override
    public int getCount() {
        return mListCats.size() + 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0) {
            return "Menu";
        } else if (position == 1) {
            return "Dashboard";
        }
        return mListCats.get(position - 2).name;
    }
}
