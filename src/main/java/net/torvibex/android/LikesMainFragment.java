/*
 * Hosts two pages, the likes list and the mutuals list, in a ViewPager2 kept in step with a
 * TabLayout, and shows count badges on the two tabs. Both child fragments get this fragment's own
 * arguments, so they read the same "user_id". The account cached for that id provides the first
 * badge values, and setLikesCounters can be called again later to update them.
 */
package net.torvibex.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.tabs.TabLayout;

import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Account;
import net.torvibex.android.models.Counters;
import net.torvibex.android.views.LikesPagerAdapter;

public class LikesMainFragment extends Fragment {
    private FragmentActivity context;

    private TabLayout likesTabLayout;
    private ViewPager2 likesViewPager;
    private LikesPagerAdapter likesPagerAdapter;

    private Account account;
    private long userId;

    private final int REQUEST_PROFILE = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_likes_main, container, false);

        //Bundle processing
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            this.userId = bundle.getLong("user_id", 0);
            // The cached account supplies the counters used for the first badges at the end of
            // onCreateView.
            this.account = Cache.getInstance(this.context).getAccount(this.userId);
        }

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.setActionBarTitle(R.string.likes_title);
        }

        //Initialization
        LikesFragment likesFragment = new LikesFragment();
        // Both pages share one bundle, so they read the same user id; a null bundle leaves both
        // without one, and LikesFragment then requests nothing.
        likesFragment.setArguments(bundle);

        MutualsFragment mutualsFragment = new MutualsFragment();
        mutualsFragment.setArguments(bundle);

        likesPagerAdapter = new LikesPagerAdapter(getChildFragmentManager(), getLifecycle());
        likesPagerAdapter.addFragment(likesFragment);
        likesPagerAdapter.addFragment(mutualsFragment);

        likesViewPager = view.findViewById(R.id.view_pager);
        likesViewPager.setAdapter(likesPagerAdapter);

        likesTabLayout = view.findViewById(R.id.tab_layout);

        // The two listeners keep the tab strip and the pager on the same position; selecting the
        // tab that is already selected goes to onTabReselected, which does nothing, so the two
        // listeners do not keep calling each other.
        likesTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                likesViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });
        likesViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                likesTabLayout.selectTab(likesTabLayout.getTabAt(position));
            }
        });

        //Show counters
        if (account != null) {
            // Must come after likesTabLayout is assigned, because setLikesCounters does nothing
            // while it is null; with no cached account no badge is created.
            setLikesCounters(account.getCounters());
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            this.context = (FragmentActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.context = null;
    }

    /**
     * Tab 0 shows the likes count and tab 1 the mutuals count. A count of 0 or less hides the
     * badge instead of showing 0, so counters with 3 likes and 0 mutuals show "3" on the first tab
     * only. Nothing changes if counters is null, the view is not built yet or the fragment is
     * detached.
     */
    public void setLikesCounters(Counters counters) {
        if (counters != null && likesTabLayout != null && context != null) {
            //Likes
            TabLayout.Tab likesTab = likesTabLayout.getTabAt(0);
            if (likesTab != null) {
                BadgeDrawable badge = likesTab.getOrCreateBadge();
                badge.setBackgroundColor(getResources().getColor(R.color.likes_tabs_counter_background));
                badge.setBadgeTextColor(getResources().getColor(R.color.likes_tabs_counter_text));

                if (counters.getLikes() > 0) {
                    badge.setNumber(counters.getLikes());
                    badge.setVisible(true);
                } else {
                    badge.setVisible(false);
                }
            }

            //Mutuals
            TabLayout.Tab mutualsTab = likesTabLayout.getTabAt(1);
            if (mutualsTab != null) {
                BadgeDrawable badge = mutualsTab.getOrCreateBadge();
                badge.setBackgroundColor(getResources().getColor(R.color.likes_tabs_counter_background));
                badge.setBadgeTextColor(getResources().getColor(R.color.likes_tabs_counter_text));

                if (counters.getMutuals() > 0) {
                    badge.setNumber(counters.getMutuals());
                    badge.setVisible(true);
                } else {
                    badge.setVisible(false);
                }
            }

            if (likesPagerAdapter != null) {
                likesPagerAdapter.notifyDataSetChanged();

                likesPagerAdapter.notifyItemChanged(0);
                likesPagerAdapter.notifyItemChanged(1);
            }
        }
    }

}
