/*
 * Supplies the main ViewPager's pages from MainModel's page list, building a settings fragment for
 * SETTINGS and a sticker fragment for every other type, each told its position and type through
 * arguments. It records the live fragment at each position as pages are created, restored and
 * destroyed, so getFragmentAsListener can route UI calls to the page on screen. setMainPageList
 * must be called before the pager asks for item positions.
 */
package com.linecorp.selfiecon.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.linecorp.selfiecon.main.MainModel.MainConst;
import com.linecorp.selfiecon.main.MainModel.MainPageType;
import com.linecorp.selfiecon.main.MainView.MainUIListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainPagerAdapter extends FragmentStatePagerAdapter {


    /**
     * Holds only fragments that are currently attached; an absent position means no fragment.
     */
    private Map<Integer,Fragment> fragmentHashMap = new HashMap<>();

    private final MainModel mainModel;

    List<MainPageType> mainPageTypeList;

    public MainPagerAdapter(FragmentManager fm, MainModel mainModel) {
        super(fm);
        this.mainModel = mainModel;
    }

    @Override
    public Fragment getItem(int position) {
        MainPageType pageType = mainModel.getPageType(position);
        Fragment fragment = null;

        if (pageType == MainPageType.SETTINGS){
            fragment = new MainSettingsFragment();
        } else {
            fragment = new MainStickerFragment();
        }

        Bundle bundle = new Bundle();
        bundle.putInt(MainConst.ARGUMENT_MAIN_PAGER_FRAGMENT_POSITION, position);
        bundle.putSerializable(MainConst.ARGUMENT_MAIN_PAGER_FRAGMENT_TYPE, pageType);
        fragment.setArguments(bundle);

        fragmentHashMap.put(position, fragment);
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        // The framework may return a fragment restored from state without calling getItem, so it
        // is recorded here too.
        fragmentHashMap.put(position, (Fragment) item);
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Fragment is not Cached Anymore...
        super.destroyItem(container, position, object);
        fragmentHashMap.remove(position);
    }


    @Override
    public int getCount() {
        return mainModel.getPageCount();
    }


    public void setMainPageList(List<MainPageType> mainPageList) {
        // Read only by getItemPosition, which compares its size with the number of tracked
        // fragments.
        mainPageTypeList = mainPageList;
    }

    /**
     * Returned when no fragment lives at the position, so callers need no null check.
     */
    private MainUIListener dummyListener = new MainUIListener() {

        @Override
        public void notifyDataSetChanged() {

        }

        @Override
        public void smoothScrollToTop(View toTopButton) {

        }

        @Override
        public View getFirstStickerView() {
            return null;
        }

        @Override
        public boolean needToShowTopButton() {
            return false;
        }

        @Override
        public void onUpdateList() {

        }
    };

    @Override
    public int getItemPosition(Object object) {

        if (object instanceof MainStickerFragment){
            // POSITION_NONE makes the pager drop and rebuild this sticker fragment on the next
            // data change; for example, nine pages with three tracked fragments differ, while
            // settings fragments keep their place.
            if (mainPageTypeList.size() != fragmentHashMap.size()){
                return POSITION_NONE;
            } else {
                return super.getItemPosition(object);
            }
        } else {
            return super.getItemPosition(object);
        }


    }

    public MainUIListener getFragmentAsListener(int uiPosition) {
        MainUIListener fragment = (MainUIListener) fragmentHashMap.get(uiPosition);

        if (fragment == null){
            return dummyListener;
        } else {
            return (MainUIListener) fragmentHashMap.get(uiPosition);
        }
    }
}
