/*
 * Supplies the three pages of the main pager and keeps a reference to the page instance it created
 * most recently for each position, so the host can push data into them. setController,
 * updateHeartRate and updateImuActivity forward the controller or live readings to whichever pages
 * exist and skip the null ones. reloadPage applies the stored controller again and rebuilds the
 * ECG content GUI. isPageShown tells the caller whether a symptom or record form is on screen and
 * closes that form by popping its back stack. refreshPages asks the record category page to reload
 * its list.
 */
package app.diary.symptom;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import app.activity.PatchController;
import app.diary.symptom2.PatientRecordCategoryFragment;
import app.diary.symptom2.PatientRecordListFragment;
import app.storage.file.Logger;

public class PatchViewPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Each of these page fields is null until the pager first asks getItem for that position. A
     * later getItem call for the same position replaces the reference with the new instance.
     */
    public EcgMainFragment ecgPage = null;
    /**
     * Kept so that reloadPage can hand the controller to an ECG content fragment that was created
     * after setController ran.
     */
    public PatchController controller = null;
    public PatientRecordListFragment recordPage = null;
    public SettingsFragment settingsPage = null;
    public PatchViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // Must match the branches in getItem: positions 0 and 1 have their own pages, and every
        // other position falls through to settings.
        return 3;
    }

    /**
     * The pages in order: the live ECG, the symptom diary and the settings.
     */
    @Override
    public Fragment getItem(int position) {
        // Each call builds a fresh fragment and stores it in the page field at the same time. The
        // fields therefore follow the instances that FragmentStatePagerAdapter actually holds
        // after it recreates pages.
        if (position == 0) return ecgPage = new EcgMainFragment();
        if (position == 1) return recordPage = new PatientRecordListFragment();
        return settingsPage = new SettingsFragment();
    }

    @Override
    public int getItemPosition(Object object) {

        Logger.error("ViewPagerAdapter", "getItemPosition(" + object.getClass().getSimpleName() + ")");
        super.getItemPosition(object);
        // The result of the super call is discarded. The value -1 is
        // PagerAdapter.POSITION_UNCHANGED, so notifyDataSetChanged keeps every existing page where
        // it is.
        return -1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // No page has a title.
        return null;
    }

    public void setController(PatchController controller) {
        this.controller = controller;

        // The ECG content fragment may not exist yet. In that case only the field is set, and
        // reloadPage passes the controller on later.
        if (this.ecgPage != null && this.ecgPage.contentFragment != null) {
            this.ecgPage.contentFragment.setSupporter(this.controller);
        }

    }

    public void updateHeartRate(String value) {
        // Every page that has been created gets the value. A null page or a null content fragment
        // is skipped without error.
        if (this.ecgPage != null) {
            ECGMainTransitionFragment contentFragment = this.ecgPage.contentFragment;
            if (contentFragment != null) {
                contentFragment.setHeartRate(value);
            }
        }

        if (this.recordPage != null) {
            this.recordPage.setHeartRate(value);
        }

        if (this.settingsPage != null) {
            this.settingsPage.setHeartRate(value);
        }

    }

    public void updateImuActivity(String value) {
        // The record page receives this value through setActivityState, and the other two pages
        // receive it through setImuActivity.
        if (this.ecgPage != null) {
            ECGMainTransitionFragment contentFragment = this.ecgPage.contentFragment;
            if (contentFragment != null) {
                contentFragment.setImuActivity(value);
            }
        }

        if (this.recordPage != null) {
            this.recordPage.setActivityState(value);
        }

        if (this.settingsPage != null) {
            this.settingsPage.setImuActivity(value);
        }

    }

    /**
     * Reports whether a relevant fragment is both visible and resumed, checking the main content
     * fragment first and the record pages after. On every match it also calls getFragmentManager().popBackStack() on that
     * fragment.
     */
    public boolean isPageShown() {
        EcgMainFragment parent = this.ecgPage;
        ECGMainTransitionFragment contentFragment;
        Fragment symptomAddFragment;
        boolean shown;
        // Every link in the chain must be non-null. If any link is missing, the main page counts
        // as not shown and the record pages are checked next.
        if (parent != null && (contentFragment = parent.contentFragment) != null
                && (symptomAddFragment = contentFragment.symptomAddFragment) != null) {
            shown = symptomAddFragment.isVisible() && symptomAddFragment.isResumed();
            Logger.error(SymptomAddFragment.TAG, "isVisible()" + String.valueOf(symptomAddFragment.isVisible()));
            Logger.error(SymptomAddFragment.TAG, "isResumed()" + String.valueOf(symptomAddFragment.isResumed()));
            if (shown) {
                // The form is closed before the method returns true, so a caller such as a
                // back-press handler needs no further step.
                symptomAddFragment.getFragmentManager().popBackStack();
            }
        } else {
            shown = false;
        }

        // fall back to the record pages when the main page is not shown
        if (!shown) {
            // When recordPage is null, shown keeps its false value from above.
            if (this.recordPage != null) {
                PatientRecordCategoryFragment fragment = this.recordPage.categoryFragment;
                if (fragment != null) {
                    Fragment recordFragment = fragment.recordFragment;
                    if (recordFragment != null) {
                        shown = recordFragment.isVisible() && recordFragment.isResumed();

                        if (shown) {
                            recordFragment.getFragmentManager().popBackStack();
                        }
                    } else {
                        shown = false;
                    }

                    // The modify form is checked only when the new-record form is not shown.
                    Fragment modifyFragment = fragment.modifyFragment;
                    if (!shown && modifyFragment != null) {
                        shown = modifyFragment.isVisible() && modifyFragment.isResumed();

                        if (shown) {
                            modifyFragment.getFragmentManager().popBackStack();
                        }
                    }
                } else {
                    shown = false;
                }
            }
        }
        // The result is true only when one of the three forms was visible and resumed, and that
        // form has now been popped.
        return shown;
    }

    public void refreshPages() {
        // Only the record category list is refreshed. The ECG and settings pages are left as they
        // are.
        Logger.error("ViewPagerAdapter", "PatchViewPagerAdapter refresh");
        if (this.recordPage != null) {
            PatientRecordCategoryFragment categoryFragment = this.recordPage.categoryFragment;
            if (categoryFragment != null) {
                categoryFragment.refreshRecordList();
            }
        }

    }

    public void reloadPage() {
        // The controller is applied before setupGUI, so the GUI is rebuilt with the current
        // controller in place.
        if (this.ecgPage != null) {
            if (this.ecgPage.contentFragment != null) {
                this.ecgPage.contentFragment.setSupporter(this.controller);
                ECGMainTransitionFragment contentFragment = this.ecgPage.contentFragment;
                if (contentFragment != null) {
                    contentFragment.setupGUI();
                }
            }


        }

    }

}
